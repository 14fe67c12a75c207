/* Stand-in for the Linphone SDK's Reason (only what eCodecIP uses). */
package org.linphone.core;

public enum Reason { IOError }
