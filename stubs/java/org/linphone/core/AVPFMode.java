/* Stand-in for the Linphone SDK's AVPFMode (only what eCodecIP uses). */
package org.linphone.core;

public enum AVPFMode { Disabled }
