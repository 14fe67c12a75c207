/* Stand-in for the Linphone SDK's MediaDirection (only what eCodecIP uses). */
package org.linphone.core;

public enum MediaDirection { RecvOnly, SendRecv }
