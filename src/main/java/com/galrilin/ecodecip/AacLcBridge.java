/*
 * Loads the ecodecip_aac native library and exposes its install, error and counter calls as static
 * methods.
 */
package com.galrilin.ecodecip;

final class AacLcBridge {
    static {
        System.loadLibrary("ecodecip_aac");
    }

    private AacLcBridge() {
    }

    static native String install(long core, int bitrate);

    static native String error();

    static native long[] counters();
}
