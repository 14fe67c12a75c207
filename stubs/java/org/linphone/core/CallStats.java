/* Stand-in for the Linphone SDK's CallStats: figures computed by Call from the core's settings. */
package org.linphone.core;

public class CallStats {
    final StreamType type; final float up, down, jitter; final long packets;
    CallStats(StreamType t, float u, float d, float j, long p) { type = t; up = u; down = d; jitter = j; packets = p; }
    public StreamType getType() { return type; }
    public float getUploadBandwidth() { return up; }
    public float getDownloadBandwidth() { return down; }
    public float getLocalLossRate() { return 0; }
    public float getJitterBufferSizeMs() { return jitter; }
    public float getRoundTripDelay() { return 0.02f; }
    public long getRtpPacketRecv() { return packets; }
}
