/* Stand-in for the Linphone SDK's Call: the far end is played here (it always answers and accepts what
   is asked); each queued state is reached on one Core.iterate(). A new call is Idle until then. */
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.List;

public class Call {
    public enum State { Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Pausing, Paused, Resuming, Updating, End, Error, Released }
    final Core core; final Address remote; final CallParams offer; final long ptr = ++Core.pointers;
    final ArrayDeque<State> steps = new ArrayDeque<>();
    CallParams asked, next; State state = State.Idle; boolean camera; int running;

    Call(Core c, Address r, CallParams a, CallParams o, State... s) { core = c; remote = r; asked = a; offer = o; steps.addAll(List.of(s)); c.calls.add(this); }
    public long getNativePointer() { return ptr; }
    public State getState() { return state; }
    public Address getRemoteAddress() { return remote; }
    public ErrorInfo getErrorInfo() { return null; } // the far end never fails, so Error is never reached
    public CallParams getRemoteParams() { return offer == null ? asked : offer; }
    public void setCameraEnabled(boolean on) { camera = on; }
    public boolean isCameraEnabled() { return camera; }
    public void setOutputAudioDevice(AudioDevice d) { core.setOutputAudioDevice(d); }
    /**
     * These are fixed levels, not measured ones: -20 with the mic on and -120 with it off, and
     * play volume is -20 plus the playback gain. The SDK measures the streams instead.
     */
    public float getRecordVolume() { return core.mic ? -20 : -120; }
    public float getPlayVolume() { return -20 + core.gain; }

    int go(State from, CallParams p, State... to) {
        if (state != from || !steps.isEmpty()) return -1;
        if (p != null) next = new CallParams(p);
        steps.addAll(List.of(to)); return 0;
    }
    public int acceptWithParams(CallParams p) { return go(State.IncomingReceived, p, State.Connected, State.StreamsRunning); }
    public int pause() { return go(State.StreamsRunning, null, State.Pausing, State.Paused); }
    public int resume() { return go(State.Paused, null, State.Resuming, State.StreamsRunning); }
    public int update(CallParams p) { return go(State.StreamsRunning, p, State.Updating, State.StreamsRunning); }
    public int terminate() {
        if (state == State.End || state == State.Released || steps.contains(State.End)) return -1;
        steps.clear(); steps.add(State.End); steps.add(State.Released); return 0;
    }

    void step() {
        // Audio stats fire on every 50th iterate while streams run with nothing queued. Their
        // bandwidth is the first enabled codec's bitrate, not measured traffic as in the SDK.
        if (state == State.StreamsRunning && steps.isEmpty() && ++running % 50 == 0) {
            PayloadType p = core.first(core.audio, null); float kbit = p == null ? 0 : p.bitrate / 1000f;
            CallStats s = new CallStats(StreamType.Audio, kbit, kbit, core.jittcomp, running);
            core.fire(l -> l.onCallStatsUpdated(core, this, s));
        }
        State s = steps.poll(); if (s == null) return;
        state = s;
        if (s == State.StreamsRunning && next != null) { asked = next; next = null; }
        if (s == State.Released) core.calls.remove(this);
        core.fire(l -> l.onCallStateChanged(core, this, s, s.name()));
    }

    public CallParams getCurrentParams() {
        CallParams c = new CallParams(asked);
        c.usedAudio = core.first(core.audio, null);
        c.usedVideo = asked.video ? core.first(core.video, "H264") : null;
        c.video = c.usedVideo != null;
        boolean send = c.video && camera && asked.dir == MediaDirection.SendRecv;
        c.sent = send ? core.definition : new VideoDefinition(0, 0);
        // The received video is always 352x288 here, whatever the far end would send.
        c.received = c.video ? new VideoDefinition(352, 288) : new VideoDefinition(0, 0);
        c.sentFps = send ? core.fps : 0; c.receivedFps = c.video ? core.fps : 0;
        return c;
    }

    public CallStats getVideoStats() {
        CallParams c = getCurrentParams(); if (!c.video) return null;
        float kbit = c.usedVideo.bitrate / 1000f;
        return new CallStats(StreamType.Video, c.sentFps > 0 ? kbit : 0, kbit, core.jittcomp, (long) (c.receivedFps * running / 50));
    }
}
