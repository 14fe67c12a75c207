/* Stand-in for the Linphone SDK's PayloadType: a codec entry that keeps its switch, bitrate and fmtp. */
package org.linphone.core;

public class PayloadType {
    final String mime; final int rate, channels; int bitrate; boolean enabled = true; String recvFmtp, sendFmtp;
    PayloadType(String m, int r, int c, int b) { mime = m; rate = r; channels = c; bitrate = b; }
    public String getMimeType() { return mime; }
    public int getClockRate() { return rate; }
    public int getChannels() { return channels; }
    public boolean isUsable() { return true; }
    public void enable(boolean on) { enabled = on; }
    public boolean isEnabled() { return enabled; }
    public void setNormalBitrate(int b) { bitrate = b; }
    public void setRecvFmtp(String f) { recvFmtp = f; }
    public void setSendFmtp(String f) { sendFmtp = f; }
}
