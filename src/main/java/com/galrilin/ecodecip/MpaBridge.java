package com.galrilin.ecodecip;

final class MpaBridge {
    static {
        // Loaded once at class initialisation, before any native method can be called.
        System.loadLibrary("ecodecip_mpa");
    }

    private MpaBridge() {
    }

    static native String install(long core);

    static native String error();

    static native long[] counters();
}
