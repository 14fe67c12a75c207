/* Stand-in for the Linphone SDK's StreamType (only what eCodecIP uses). */
package org.linphone.core;

public enum StreamType { Audio, Video }
