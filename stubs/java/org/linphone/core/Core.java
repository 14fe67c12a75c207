/* Stand-in for the Linphone SDK's Core: keeps its settings; registrations and calls (whose far end it
   plays, without network or audio) advance one step per iterate(), which calls the listeners. */
package org.linphone.core;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Core {
    static long pointers = 0x1000; // shared source of distinct native pointers for cores, accounts and calls
    final long ptr = ++pointers;
    final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    final List<Account> accounts = new CopyOnWriteArrayList<>();
    final List<Call> calls = new CopyOnWriteArrayList<>();
    final AudioDevice[] devices = { new AudioDevice(AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
        new AudioDevice(AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
        new AudioDevice(AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay) };
    AudioDevice output = devices[1], announced = output;
    PayloadType[] audio = { new PayloadType("opus", 48000, 2, 32000), new PayloadType("G722", 8000, 1, 64000),
        new PayloadType("PCMU", 8000, 1, 64000), new PayloadType("PCMA", 8000, 1, 64000),
        new PayloadType("L16", 44100, 1, 705600), new PayloadType("L16", 44100, 2, 1411200),
        new PayloadType("MPA", 90000, 1, 128000), new PayloadType("mpeg4-generic", 48000, 1, 64000) },
        video = { new PayloadType("H264", 90000, 1, 256000), new PayloadType("VP8", 90000, 1, 256000) };
    VideoDefinition definition = new VideoDefinition(0, 0);
    final Config config = new Config();
    boolean on, devicesListed, mic = true, capture; int maxCalls = Integer.MAX_VALUE, jittcomp = 60; float gain, micGain, fps;

    public long getNativePointer() { return ptr; }
    public Config getConfig() { return config; }
    public void addListener(CoreListenerStub l) { listeners.add(l); }
    public void removeListener(CoreListenerStub l) { listeners.remove(l); }
    void fire(Consumer<CoreListenerStub> event) { if (on) listeners.forEach(event); }
    public void start() { on = true; devicesListed = false; }
    public void stop() { on = false; calls.clear(); accounts.clear(); }

    public void iterate() {
        if (!on) return;
        if (!devicesListed) { devicesListed = true; fire(l -> l.onAudioDevicesListUpdated(this)); }
        if (announced != output) { AudioDevice d = announced = output; fire(l -> l.onAudioDeviceChanged(this, d)); }
        for (Account a : accounts) if (a.pending > 0) {
            RegistrationState s = a.state = --a.pending > 0 ? RegistrationState.Progress
                : resolves(a.params.server) ? RegistrationState.Ok : RegistrationState.Failed;
            a.error = s == RegistrationState.Failed ? new ErrorInfo(Reason.IOError) : null;
            fire(l -> l.onAccountRegistrationStateChanged(this, a, s, s.name()));
        }
        for (Call c : calls) if (on) c.step();
    }
    static boolean resolves(Address server) {
        try { InetAddress.getByName(server.host); return true; } catch (Exception e) { return false; }
    }
    PayloadType first(PayloadType[] list, String mime) {
        for (PayloadType p : list) if (p.enabled && (mime == null || p.mime.equals(mime))) return p;
        return null;
    }

    /**
     * This setter and the other empty ones are ignored here, whereas the SDK applies them.
     */
    public void setAutoIterateEnabled(boolean on) {}
    public void setUserAgent(String name, String version) {}
    public void setMaxCalls(int n) { maxCalls = n; }
    public void setPushNotificationEnabled(boolean on) {}
    public void setVideoCaptureEnabled(boolean on) { capture = on; }
    public boolean isVideoCaptureEnabled() { return capture; }
    public void setVideoDisplayEnabled(boolean on) {}
    public void setVideoPreviewEnabled(boolean on) {}
    public void setNativeRingingEnabled(boolean on) {}
    public void setNativeVideoWindowId(Object window) {}
    public void setNativePreviewWindowId(Object window) {}
    public void setVideoActivationPolicy(VideoActivationPolicy p) {}
    public void setMediaEncryption(MediaEncryption e) {}
    public void setEchoCancellationEnabled(boolean on) {}
    public void setAudioJittcomp(int ms) { jittcomp = ms; }
    public void setAudioAdaptiveJittcompEnabled(boolean on) {}
    public void setAudioDscp(int dscp) {}
    public void setUploadPtime(int ms) {}
    public void setMicEnabled(boolean on) { mic = on; }
    public void setPlaybackGainDb(float db) { gain = db; }
    public void setMicGainDb(float db) { micGain = db; }
    public float getMicGainDb() { return micGain; }

    public PayloadType[] getAudioPayloadTypes() { return audio.clone(); }
    public void setAudioPayloadTypes(PayloadType[] list) { audio = list.clone(); }
    public PayloadType[] getVideoPayloadTypes() { return video.clone(); }
    public void setVideoPayloadTypes(PayloadType[] list) { video = list.clone(); }
    /**
     * Only the name cif is known here, giving 352x288; any other name yields 0x0, unlike the SDK's
     * list of named sizes.
     */
    public void setPreferredVideoDefinitionByName(String name) { definition = "cif".equals(name) ? new VideoDefinition(352, 288) : new VideoDefinition(0, 0); }
    public void setPreferredFramerate(float f) { fps = f; }

    public AudioDevice[] getAudioDevices() { return devices.clone(); }
    public AudioDevice getOutputAudioDevice() { return output; }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }
    public void setDefaultOutputAudioDevice(AudioDevice d) { output = d; }

    public void addAuthInfo(AuthInfo a) {}
    public AccountParams createAccountParams() { return new AccountParams(); }
    public NatPolicy createNatPolicy() { return new NatPolicy(); }
    public Account createAccount(AccountParams p) { return new Account(p); }
    public void addAccount(Account a) { accounts.add(a); if (a.params.register) a.pending = 2; }
    public void setDefaultAccount(Account a) {}
    /**
     * Always true here; the SDK follows the device's network state.
     */
    public boolean isNetworkReachable() { return true; }

    public Call[] getCalls() { return calls.toArray(new Call[0]); }
    public CallParams createCallParams(Call c) { return c == null ? new CallParams() : new CallParams(c.asked); }
    public Call inviteAddressWithParams(Address to, CallParams p) {
        // A call beyond maxCalls gives null. Otherwise it moves through its five queued states on
        // five iterates, with no signalling to a real far end.
        return calls.size() >= maxCalls ? null : new Call(this, to, new CallParams(p), null, Call.State.OutgoingInit,
            Call.State.OutgoingProgress, Call.State.OutgoingRinging, Call.State.Connected, Call.State.StreamsRunning);
    }
    /* Stand-in only: a call arrives from `from`, offering video or not; IncomingReceived comes on the next iterate(). */
    public Call receiveCall(String from, boolean video) {
        Address a = Factory.instance().createAddress(from);
        if (a == null || !calls.isEmpty()) return null;
        CallParams offer = new CallParams(); offer.video = video;
        return new Call(this, a, new CallParams(), offer, Call.State.IncomingReceived);
    }
}
