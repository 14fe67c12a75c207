package com.galrilin.ecodecip;

final class MeterLevel {
    private MeterLevel() {
    }

    static float microphone(float capturedDb, float inputGainDb, boolean muted) {
        if (muted) return -120f;
        return Float.isNaN(capturedDb) ? Float.NaN : capturedDb + inputGainDb;
    }

    static float listen(float playedDb, float volume, boolean muted) {
        if (muted || volume <= 0f) return -120f;
        return Float.isNaN(playedDb) ? Float.NaN
                : playedDb + (float) (20.0 * Math.log10(Math.min(1f, volume)));
    }
}
