/* Stand-in for the Linphone SDK's MediaEncryption (only what eCodecIP uses). */
package org.linphone.core;

public enum MediaEncryption { None }
