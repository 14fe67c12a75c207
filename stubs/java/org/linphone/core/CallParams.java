/* Stand-in for the Linphone SDK's CallParams: what a call asks for, or (from Call.getCurrentParams) what runs. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class CallParams {
    boolean audio = true, video, camera = true; MediaDirection dir = MediaDirection.SendRecv; MediaEncryption encryption = MediaEncryption.None;
    final Map<String, String> sdp = new HashMap<>();
    PayloadType usedAudio, usedVideo; VideoDefinition sent, received; float sentFps, receivedFps;
    CallParams() {}
    CallParams(CallParams p) { audio = p.audio; video = p.video; camera = p.camera; dir = p.dir; encryption = p.encryption; sdp.putAll(p.sdp); }
    public void setAudioEnabled(boolean on) { audio = on; }
    public void setVideoEnabled(boolean on) { video = on; }
    public boolean isVideoEnabled() { return video; }
    public void setVideoDirection(MediaDirection d) { dir = d; }
    public MediaDirection getVideoDirection() { return dir; }
    public void setCameraEnabled(boolean on) { camera = on; }
    public void setMediaEncryption(MediaEncryption e) { encryption = e; }
    /**
     * Attributes only sit in this map, keyed as stream type, a space and the name; the SDK writes
     * them into the SDP it sends.
     */
    public void addCustomSdpMediaAttribute(StreamType t, String name, String value) { sdp.put(t + " " + name, value); }
    public String getCustomSdpMediaAttribute(StreamType t, String name) { return sdp.get(t + " " + name); }
    public PayloadType getUsedAudioPayloadType() { return usedAudio; }
    public PayloadType getUsedVideoPayloadType() { return usedVideo; }
    public VideoDefinition getSentVideoDefinition() { return sent; }
    public VideoDefinition getReceivedVideoDefinition() { return received; }
    public float getSentFramerate() { return sentFps; }
    public float getReceivedFramerate() { return receivedFps; }
}
