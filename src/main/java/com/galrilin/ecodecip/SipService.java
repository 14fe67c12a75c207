/*
 * Runs a SIP session as a foreground Android service that owns one Linphone Core and at most one
 * call. onStartCommand loads and validates the settings, builds and starts the core, installs an
 * optional native codec bridge, filters the audio and video codecs, registers one account, and
 * starts the tick loop. Because auto-iteration is off, the core only moves forward while tick runs
 * on the main looper every 20 ms. The listener and tick write the shared status fields, which the
 * static instance exposes to other code. Every call-control method checks for a null core, so it
 * does nothing or fails before a start has succeeded.
 */
package com.galrilin.ecodecip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.AVPFMode;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ErrorInfo;
import org.linphone.core.Factory;
import org.linphone.core.MediaDirection;
import org.linphone.core.MediaEncryption;
import org.linphone.core.NatPolicy;
import org.linphone.core.PayloadType;
import org.linphone.core.RegistrationState;
import org.linphone.core.StreamType;
import org.linphone.core.VideoActivationPolicy;
import org.linphone.core.VideoDefinition;
import org.linphone.core.tools.AndroidPlatformHelper;

public final class SipService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
     */
    static SipService instance;
    /**
     * An empty string means no error. It is cleared on each start and before each dial, and a call
     * Error only writes it if it is still empty.
     */
    static String lastError = "";
    static String sessionMessage = "Session SIP fermée";
    Core core;
    Account account;
    SipSettings settings;
    /**
     * These display strings are rewritten by the listener and by refreshRegistration, and
     * buildNotification reads them.
     */
    String registration = "Non enregistré", callStatus = "Au repos", detail = "", peer = "";
    /**
     * autoRoute starts true and becomes false after a manual output choice, until automaticOutput
     * sets it back.
     */
    boolean registered, micMuted, listenMuted, autoRoute = true, videoAvailable, cameraOn;
    /**
     * True only while the microphone mute is carried out as a call pause. It is cleared when
     * streams run again, when the call ends, and in closeCore.
     */
    boolean localHold;
    /**
     * tx and rx hold the record and play volumes sampled each tick. They are NaN whenever no call
     * is in StreamsRunning.
     */
    float micGainDb, tx = Float.NaN, rx = Float.NaN;
    String registrationDetail = "", statistics = "Aucune mesure réseau";
    /**
     * A main-looper handler that runs both tick and the delayed route update, so listener
     * callbacks and polling never run at the same time.
     */
    final Handler loop = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // With no core the runnable returns without posting itself again, which ends the loop.
            if (core == null) return;
            try {
                core.iterate();
                // The selected bridge is polled on every tick. A non-empty error string becomes
                // the error shown and ends the current call.
                if (settings != null && settings.audioCodec.equals("mpa")) {
                    String bridgeError = MpaBridge.error();
                    if (!bridgeError.isEmpty()) {
                        lastError = bridgeError; detail = bridgeError;
                        Call c = call(); if (c != null) c.terminate();
                    }
                }
                if (settings != null && settings.audioCodec.equals("aac_lc")) {
                    String bridgeError = AacLcBridge.error();
                    if (!bridgeError.isEmpty()) {
                        lastError = bridgeError; detail = bridgeError;
                        Call c = call(); if (c != null) c.terminate();
                    }
                }
                refreshRegistration();
                // Turns the camera back off whenever it is found on while cameraOn is false.
                Call c=call(); enforceCameraOff();
                if (c != null && c.getState() == Call.State.StreamsRunning) {
                    tx = c.getRecordVolume(); rx = c.getPlayVolume();
                } else rx = tx = Float.NaN;
            } catch (RuntimeException e) { lastError = "Erreur du moteur SIP"; }
            // The loop reposts itself here, giving a 20 ms period for as long as the core exists.
            loop.postDelayed(this, 20);
        }
    };
    final Runnable routeUpdate = () -> applyAutoRoute();
    /**
     * Debounces device events: each new event cancels the pending update, so a burst within 250 ms
     * leads to a single applyAutoRoute.
     */
    void scheduleRoute() { loop.removeCallbacks(routeUpdate); loop.postDelayed(routeUpdate, 250); }

    final CoreListenerStub listener = new CoreListenerStub() {
        // A change in the device list always schedules routing, and applyAutoRoute itself does
        // nothing when autoRoute is off.
        @Override public void onAudioDevicesListUpdated(Core c) { if (c == core) scheduleRoute(); }
        @Override public void onAudioDeviceChanged(Core c, AudioDevice d) { if (c == core && autoRoute) scheduleRoute(); }
        @Override public void onAccountRegistrationStateChanged(Core c, Account a, RegistrationState s, String m) {
            // Matches the account by native pointer rather than by Java object identity.
            if (c == core && account != null && a.getNativePointer() == account.getNativePointer()) refreshRegistration();
        }
        @Override public void onCallStateChanged(Core c, Call a, Call.State s, String m) {
            // peer is updated on every state change and cleared only on Released.
            if (c != core) return; peer = a.getRemoteAddress().asStringUriOnly();
            switch (s) {
                case IncomingReceived: callStatus = "Appel entrant"; break;
                case OutgoingInit: case OutgoingProgress: callStatus = "Appel en cours…"; break;
                case OutgoingRinging: callStatus = "Sonnerie distante"; break;
                case Connected: callStatus = "Connecté"; break;
                case Pausing: callStatus = "Mise en attente…"; break;
                case Paused: callStatus = "Correspondant en attente"; break;
                case Resuming: callStatus = "Reprise de l’appel…"; break;
                case StreamsRunning:
                    // Reaching StreamsRunning after a local hold means the call was resumed, so
                    // the hold and the mute it implied are both cleared.
                    if (localHold) { localHold = false; micMuted = false; }
                    if (!cameraOn) a.setCameraEnabled(false);
                    callStatus = a.getCurrentParams().isVideoEnabled()
                        ? "Liaison audio et vidéo établie"
                        : "Liaison audio établie";
                    // Reapplies the mute and playback gain to the new streams and schedules
                    // routing, since devices may change when media starts.
                    statistics = "Mesures en attente…"; applyMute(); scheduleRoute(); break;
                case End: callStatus = "Appel terminé"; resetAudioState(); break;
                case Error:
                    callStatus = "Échec de l’appel";
                    ErrorInfo e = a.getErrorInfo();
                    // With protocol code 486 and phrase "Busy Here" this gives "SIP 486 · Busy
                    // Here". With code 0 only the phrase is kept, or the reason when the phrase is
                    // null.
                    detail = e == null ? "Échec de l’appel" :
                        ((e.getProtocolCode() > 0 ? "SIP " + e.getProtocolCode() + " · " : "")
                        + (e.getPhrase() == null ? e.getReason().toString() : e.getPhrase()));
                    // Keeps an earlier error, such as one from a codec bridge, instead of
                    // overwriting it.
                    if (lastError.isEmpty()) lastError = detail;
                    resetAudioState(); break;
                case Released: peer = ""; break;
                default: callStatus = s.toString(); break;
            } notification();
        }

        @Override public void onCallStatsUpdated(Core c, Call a, CallStats stats) {
            Call active=call();
            // Ignores stats from other cores, from calls other than the current one, and from
            // non-audio streams.
            if (c != core || active==null || a.getNativePointer()!=active.getNativePointer()||stats.getType()!=StreamType.Audio) return;
            // The round-trip delay is in seconds and is scaled to ms, so 0.042 prints as 42.
            // Locale.FRANCE gives a comma as the decimal separator.
            statistics = String.format(Locale.FRANCE,
                "TX %.1f · RX %.1f kbit/s\nPertes RX %.1f %% · tampon %.0f ms\nRTT %.0f ms",
                stats.getUploadBandwidth(), stats.getDownloadBandwidth(),
                stats.getLocalLossRate(), stats.getJitterBufferSizeMs(),
                stats.getRoundTripDelay() * 1000);
        }
    };

    @Override public void onCreate() {
        super.onCreate(); instance = this; sessionMessage = "Ouverture de la session SIP…";
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int s) {
        // The disconnect action only stops the service. onDestroy then tears the core down.
        if (i != null && "disconnect".equals(i.getAction())) {
            stopSelf(); return START_NOT_STICKY;
        }
        // A new start is refused during a call, so a reconnect never drops a live call.
        if (core != null && call() != null) {
            lastError = "Terminer l’appel avant de reconnecter."; return START_NOT_STICKY;
        }
        try {
            // Settings are loaded and validated before anything else changes. A failure jumps to
            // the catch, which reports the message and stops the service.
            SipSettings parsed = new SettingsStore(this).load(); parsed.validate();
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("sip", "Session SIP eCodecIP",
                NotificationManager.IMPORTANCE_LOW));
            Notification n = buildNotification();
            // The service enters the foreground before the core is built. From API 30 it declares
            // the microphone type, and toggleCamera later widens it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(20, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(20, n);
            // Any previous core is dropped first, so a restart rebuilds everything from the new
            // settings.
            closeCore();
            settings = parsed; registered = false;
            registration = "Enregistrement…"; sessionMessage = "Initialisation de la session SIP…"; detail = ""; lastError = "";
            Factory factory = Factory.instance();
            factory.setDebugMode(false, "eCodecIP");
            core = factory.createCore(null, null, getApplicationContext());
            // Auto-iteration is disabled so that the tick runnable drives the core. Without tick,
            // no events or media progress would happen.
            core.setAutoIterateEnabled(false); core.addListener(listener);
            core.setUserAgent("eCodecIP", "1.4.9"); core.setMaxCalls(1);
            core.setPushNotificationEnabled(false); core.setVideoCaptureEnabled(false);
            core.setVideoDisplayEnabled(true); core.setNativeRingingEnabled(false);
            VideoActivationPolicy policy = Factory.instance().createVideoActivationPolicy();
            policy.setAutomaticallyInitiate(false); policy.setAutomaticallyAccept(true);
            policy.setAutomaticallyAcceptDirection(MediaDirection.RecvOnly);
            core.setVideoActivationPolicy(policy);
            core.setMediaEncryption(MediaEncryption.None); core.setEchoCancellationEnabled(true);
            core.setAudioJittcomp(parsed.jitter); core.setAudioAdaptiveJittcompEnabled(true); core.setAudioDscp(46);
            core.getConfig().setInt("rtp", "rtp_no_xmit_on_audio_mute", 0);
            core.getConfig().setInt("net", "download_bw", 0);
            core.getConfig().setInt("net", "upload_bw", 0);
            // The core must be started before a bridge is installed, because the bridge takes its
            // native pointer. An empty returned string means success.
            core.start(); micGainDb = 0f;
            if (parsed.audioCodec.equals("mpa")) {
                try {
                    String error = MpaBridge.install(core.getNativePointer());
                    if (!error.isEmpty()) throw new IllegalStateException(error);
                } catch (LinkageError ex) {
                    throw new IllegalStateException("Module MPEG Layer II indisponible sur cet appareil", ex);
                }
            }
            if (parsed.audioCodec.equals("aac_lc")) {
                try {
                    String error = AacLcBridge.install(core.getNativePointer(), parsed.bitrate);
                    if (!error.isEmpty()) throw new IllegalStateException(error);
                } catch (LinkageError ex) {
                    throw new IllegalStateException("Module AAC-LC indisponible sur cet appareil", ex);
                }
            }
            // Keep media running with the Activity paused; the service
            // already holds the foreground call notification.
            AndroidPlatformHelper.instance().setServiceRunning(true);
            AndroidPlatformHelper.instance().setServiceRunningAsForeground(true);
            ArrayList<PayloadType> audio = new ArrayList<>();
            for (PayloadType payload : core.getAudioPayloadTypes()) {
                String codec = payload.getMimeType().toLowerCase(Locale.ROOT);
                boolean opus = codec.equals("opus");
                boolean fallback = parsed.fallback && (codec.equals("g722") || codec.equals("pcma") || codec.equals("pcmu"));
                // In auto mode Opus is wanted, plus G.722, PCMA and PCMU when fallback is set.
                // aac_lc wants only mpeg4-generic at 48000 Hz mono. Any other setting needs the
                // MIME type to equal the setting.
                boolean wanted = parsed.audioCodec.equals("auto") ? (opus || fallback)
                    : parsed.audioCodec.equals("aac_lc")
                        ? codec.equals("mpeg4-generic") && payload.getClockRate() == 48000 && payload.getChannels() == 1
                        : codec.equals(parsed.audioCodec);
                // L16 is further limited to 44100 Hz mono.
                if (parsed.audioCodec.equals("l16")) wanted &= payload.getClockRate() == 44100 && payload.getChannels() == 1;
                // Every payload is explicitly enabled or disabled, so nothing outside the
                // selection stays on.
                wanted &= payload.isUsable(); payload.enable(wanted);
                if (wanted) {
                    if (parsed.audioCodec.equals("mpa")) payload.setNormalBitrate(128000);
                    if (parsed.audioCodec.equals("aac_lc")) payload.setNormalBitrate(parsed.bitrate);
                    // Opus gets the configured bitrate in both fmtp lines and goes to the front of
                    // the list, making it the first offer. With a bitrate of 64000 the fmtp
                    // contains maxaveragebitrate=64000.
                    if (opus) {
                        payload.setNormalBitrate(parsed.bitrate);
                        payload.setRecvFmtp("stereo=0;sprop-stereo=0;maxaveragebitrate=" +
                            parsed.bitrate + ";useinbandfec=1");
                        payload.setSendFmtp("stereo=0;sprop-stereo=0;maxaveragebitrate=" +
                            parsed.bitrate + ";useinbandfec=1");
                        audio.add(0, payload);
                    } else audio.add(payload);
                }
            }
            // If no payload is left, the start fails through the catch, which closes the core
            // again.
            if (audio.isEmpty()) {
                throw new IllegalStateException("Codage " + parsed.audioCodec + " indisponible sur cet appareil");
            }
            core.setAudioPayloadTypes(audio.toArray(new PayloadType[0]));
            // The packet time is set per codec, and auto mode keeps the core default.
            if (parsed.audioCodec.equals("l16")) core.setUploadPtime(10);
            if (parsed.audioCodec.equals("aac_lc")) core.setUploadPtime(20);
            if (parsed.audioCodec.equals("mpa")) core.setUploadPtime(24);
            ArrayList<PayloadType> video = new ArrayList<>();
            for (PayloadType payload : core.getVideoPayloadTypes()) {
                // Only usable H264 stays enabled for video. If there is none, videoAvailable stays
                // false and calls remain audio-only.
                boolean use264 = payload.getMimeType().equalsIgnoreCase("H264") && payload.isUsable();
                payload.enable(use264); if (use264) video.add(payload);
            }
            core.setVideoPayloadTypes(video.toArray(new PayloadType[0]));
            videoAvailable = !video.isEmpty();
            core.setPreferredVideoDefinitionByName("cif"); core.setPreferredFramerate(15);
            AuthInfo auth = factory.createAuthInfo(parsed.user,
                parsed.authUser.isEmpty() ? parsed.user : parsed.authUser, parsed.password, null, null, parsed.host);
            core.addAuthInfo(auth);
            AccountParams params = core.createAccountParams();
            params.setIdentityAddress(factory.createAddress(parsed.identity()));
            params.setServerAddress(factory.createAddress(parsed.registrar()));
            params.setRegisterEnabled(true); params.setExpires(300);
            params.setPushNotificationAllowed(false); params.setAvpfMode(AVPFMode.Disabled);
            // A configured proxy becomes the single route, always over UDP.
            if (!parsed.proxy.isEmpty()) params.setRoutesAddresses(new Address[] {
                factory.createAddress("sip:" + parsed.proxy + ";transport=udp")});
            // A NAT policy is attached only when a STUN server is set, and then STUN is on and ICE
            // off.
            if (!parsed.stun.isEmpty()) {
                NatPolicy nat = core.createNatPolicy(); nat.setStunServer(parsed.stun);
                nat.setStunEnabled(true); nat.setIceEnabled(false); params.setNatPolicy(nat);
            }
            account = core.createAccount(params); core.addAccount(account); core.setDefaultAccount(account);
            sessionMessage = "Demande d’enregistrement SIP en cours…";
            // Removing tick before posting it guarantees that only one loop runs after a restart.
            loop.removeCallbacks(tick); loop.post(tick); scheduleRoute(); notification();
        } catch (Exception e) {
            // The exception message becomes the user-visible error, with a generic text when the
            // message is null.
            lastError = e.getMessage() == null ? "Démarrage SIP impossible" : e.getMessage();
            detail = lastError; sessionMessage = "Échec d’ouverture : " + lastError; closeCore(); stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Maps the account state to the display fields. Since tick calls this every 20 ms, the
     * notification is reposted only when the shown state actually changes.
     */
    void refreshRegistration() {
        RegistrationState state = core != null && account != null ? account.getState() : RegistrationState.None;
        boolean register = state == RegistrationState.Ok; String visible;
        switch (state) {
            case Progress: visible = "Enregistrement…"; registrationDetail = "Enregistrement en cours"; break;
            case Ok: visible = "Enregistré"; registrationDetail = "Compte SIP prêt"; break;
            case Failed:
                visible = "Échec d’enregistrement";
                ErrorInfo e = account == null ? null : account.getErrorInfo();
                registrationDetail = e == null ? "Vérifier le compte et le réseau" :
                    ((e.getProtocolCode() > 0 ? "SIP " + e.getProtocolCode() + " · " : "Motif : ") + e.getReason()); break;
            default:
                visible = "Non enregistré";
                registrationDetail = core != null && account != null
                    ? (core.isNetworkReachable() ? "En attente de l’enregistrement SIP" : "En attente du réseau")
                    : ""; break;
        }
        boolean changed = registered != register || !registration.equals(visible);
        registered = register; registration = visible;
        if (changed && core != null) notification();
    }

    /**
     * Returns only the first call, which matches setMaxCalls(1). It is null with no core or no
     * call.
     */
    Call call() { return core == null ? null : (core.getCalls().length == 0 ? null : core.getCalls()[0]); }

    void dial(String number) { dial(number, false); }

    void dial(String number, boolean wantsVideo) {
        refreshRegistration();
        // Registration is refreshed first, so a stale registered flag cannot let a call go out.
        if (!registered || core == null) {
            throw new IllegalStateException("Connecter le compte SIP avant d’appeler.");
        }
        if (call() != null) throw new IllegalStateException("Un appel est déjà en cours.");
        lastError = "";
        detail = "";
        // settings.destination builds the URI from the dialled text, and an address that cannot be
        // parsed is rejected.
        Address to = Factory.instance().createAddress(settings.destination(number));
        if (to == null) throw new IllegalArgumentException("Adresse SIP incorrecte");
        CallParams params = core.createCallParams(null); params.setAudioEnabled(true);
        // Video is offered only when it is requested and H264 is usable.
        params.setVideoEnabled(wantsVideo && videoAvailable);
        // The phone receives video but never transmits the camera on its own.
        params.setVideoDirection(MediaDirection.RecvOnly);
        params.setCameraEnabled(false);
        params.setMediaEncryption(MediaEncryption.None);
        if (settings.audioCodec.equals("mpa")) {
            // For the mpa codec, an explicit rtpmap line is added to the audio media of the offer.
            params.addCustomSdpMediaAttribute(StreamType.Audio, "rtpmap", "14 MPA/90000");
        }
        if (core.inviteAddressWithParams(to, params) == null) {
            throw new IllegalStateException("Appel impossible");
        }
    }

    void answer() {
        Call c = call();
        // Does nothing silently unless the current call is ringing in.
        if (c == null || c.getState() != Call.State.IncomingReceived) return;
        c.setCameraEnabled(false);
        CallParams params = core.createCallParams(c); params.setAudioEnabled(true);
        // Video is accepted only if the remote offered it and H264 is usable locally.
        params.setVideoEnabled(videoAvailable && c.getRemoteParams() != null
            && c.getRemoteParams().isVideoEnabled());
        params.setVideoDirection(MediaDirection.RecvOnly); params.setCameraEnabled(false);
        if (c.acceptWithParams(params) != 0) throw new IllegalStateException("Réponse impossible");
    }

    void enforceCameraOff() {
        // While cameraOn is true the user has enabled sending, so nothing is forced off.
        if (core == null || cameraOn) return;
        Call c=call(); if (c!=null && c.isCameraEnabled()) c.setCameraEnabled(false);
        if (core.isVideoCaptureEnabled()) core.setVideoCaptureEnabled(false);
    }

    /**
     * The window objects are passed to the core unchanged. They are ignored when no core exists.
     */
    void attachVideo(Object remote, Object preview) {
        if (core != null) {
            core.setNativeVideoWindowId(remote);
            core.setNativePreviewWindowId(preview);
        }
    }

    boolean videoActive() {
        Call c = call();
        return c != null && c.getCurrentParams().isVideoEnabled();
    }

    /**
     * The camera can only be switched on during a running video call. Then the order is permission
     * check, foreground type widened to include camera, capture on, and a renegotiation to
     * SendRecv.
     */
    void toggleCamera() {
        Call c = call();
        if (c == null || c.getState() != Call.State.StreamsRunning || !videoActive())
            throw new IllegalStateException("Établir un appel vidéo avant d’activer la caméra.");
        if (cameraOn) { stopCamera(); return; }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Autoriser la caméra pour envoyer la vidéo.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(20, buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        core.setVideoCaptureEnabled(true); c.setCameraEnabled(true);
        CallParams p = core.createCallParams(c); p.setVideoDirection(MediaDirection.SendRecv); p.setCameraEnabled(true);
        // If the update is rejected, capture is rolled back so cameraOn never claims a camera that
        // is not sending.
        if (c.update(p) != 0) {
            c.setCameraEnabled(false); core.setVideoCaptureEnabled(false);
            throw new IllegalStateException("Activation de la caméra impossible.");
        }
        cameraOn = true;
    }

    void stopCamera() { stopCamera(true); }
    /**
     * With renegotiate false, used on call end and before a hold, capture is stopped without
     * sending an update. The wasOn check skips the update and the foreground change when the
     * camera was already off.
     */
    void stopCamera(boolean renegotiate) {
        if (core == null) return;
        boolean wasOn=cameraOn; cameraOn = false; Call c=call();
        if (c != null) c.setCameraEnabled(false);
        core.setVideoCaptureEnabled(false); core.setVideoPreviewEnabled(false);
        if (!wasOn) return;
        if (renegotiate && c != null && c.getState() == Call.State.StreamsRunning) {
            CallParams p = core.createCallParams(c); p.setVideoDirection(MediaDirection.RecvOnly); p.setCameraEnabled(false);
            c.update(p);
        }
        // Narrows the foreground type back to microphone only after the camera stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(20, buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /**
     * Builds a multi-line video summary: codec and camera state, then sent and received size and
     * frame rate, optional bandwidth and packet counts, then both directions.
     */
    String videoDescription() {
        if (!videoAvailable) return "H.264 indisponible sur cet appareil · audio disponible";
        Call c = call(); if (c == null || !videoActive()) return "H.264 · caméra coupée par défaut";
        PayloadType p = c.getCurrentParams().getUsedVideoPayloadType();
        CallParams current = c.getCurrentParams(), remote = c.getRemoteParams();
        VideoDefinition sent = current.getSentVideoDefinition(), received = current.getReceivedVideoDefinition();
        CallStats stats = c.getVideoStats();
        return (p == null ? "Négociation vidéo" : p.getMimeType()) + " · " + (cameraOn ? "caméra activée" : "caméra coupée") +
            "\nTX " + videoSize(sent) + " · " + Math.round(current.getSentFramerate()) + " i/s" +
            "\nRX " + videoSize(received) + " · " + Math.round(current.getReceivedFramerate()) + " i/s" +
            (stats == null ? "" : "\nVidéo TX " + Math.round(stats.getUploadBandwidth()) +
                " / RX " + Math.round(stats.getDownloadBandwidth()) + " kbit/s · paquets RX " + stats.getRtpPacketRecv()) +
            "\nDirection locale : " + current.getVideoDirection() + " · distante : " +
            (remote == null ? "inconnue" : remote.getVideoDirection());
    }
    /**
     * A null definition or zero width shows as a dash. Otherwise 352 and 288 give "352 × 288".
     */
    static String videoSize(VideoDefinition d) { return d == null || d.getWidth() == 0 ? "—" : d.getWidth() + " × " + d.getHeight(); }

    void hangup() { Call c = call(); if (c != null) c.terminate(); }
    /**
     * Returns every per-call flag and gain to its idle value after End or Error, so the next call
     * starts unmuted with the camera off.
     */
    void resetAudioState() {
        localHold = false;
        stopCamera(false);
        rx = tx = Float.NaN;
        statistics = "Aucune mesure réseau";
        micMuted = false; listenMuted = false;
        if (core != null) { core.setMicEnabled(true); core.setPlaybackGainDb(0f); }
    }

    /**
     * When the call is on local hold, this same control resumes it. Otherwise, if muteHold is set,
     * muting is done by pausing the call, and the flags are rolled back if the pause fails.
     */
    void toggleMic() {
        Call c = call();
        if (c == null) throw new IllegalStateException("Aucun appel en cours.");
        if (localHold && c.getState() == Call.State.Paused) {
            if (c.resume() != 0) throw new IllegalStateException("Reprise impossible.");
            return;
        }
        if (c.getState() != Call.State.StreamsRunning)
            throw new IllegalStateException("Attendre l’établissement de l’appel.");
        if (settings.muteHold && !micMuted) {
            stopCamera(false);
            localHold = true; micMuted = true; applyMute();
            if (c.pause() != 0) {
                localHold = false; micMuted = false; applyMute();
                throw new IllegalStateException("Mise en attente impossible.");
            }
        } else { micMuted = !micMuted; applyMute(); }
    }
    /**
     * Listening is silenced by a -100 dB playback gain instead of by stopping playback.
     */
    void applyMute() { if (core != null) { core.setMicEnabled(!micMuted); core.setPlaybackGainDb(listenMuted ? -100f : 0f); } }
    void setMicGain(float db) { micGainDb = db; if (core != null) core.setMicGainDb(db); }
    /**
     * Lists only devices that can play audio, and returns an empty list when no core exists.
     */
    List<AudioDevice> outputs() {
        List<AudioDevice> devices = new ArrayList<>();
        if (core != null) for (AudioDevice device : core.getAudioDevices())
            if (device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) devices.add(device);
        return devices;
    }
    /**
     * A manual choice turns off automatic routing until automaticOutput is called.
     */
    void output(AudioDevice d) { autoRoute = false; setOutput(d); }
    void automaticOutput() { autoRoute = true; applyAutoRoute(); }

    /**
     * Chooses the lowest-ranked output, and on a tie the first one listed wins. It switches only
     * when the type or id differs from the current output, which avoids needless re-routing.
     */
    void applyAutoRoute() {
        if (core == null || !autoRoute) return;
        AudioDevice best = null; int bestRank = 100;
        for (AudioDevice device : outputs()) {
            int rank = routeRank(device.getType());
            if (rank < bestRank) { bestRank = rank; best = device; }
        }
        AudioDevice current = core.getOutputAudioDevice();
        if (best != null && (current == null
                || best.getType() != current.getType()
                || !best.getId().equals(current.getId())))
            setOutput(best);
    }

    /**
     * USB is preferred over headset, headphones, speaker and earpiece. Other types get 100, which
     * the strict comparison above never picks.
     */
    static int routeRank(AudioDevice.Type type) {
        switch (type) {
            case GenericUsb: return 0; case Headset: return 1;
            case Headphones: return 2; case Speaker: return 3;
            case Earpiece: return 4; default: return 100;
        }
    }

    void setOutput(AudioDevice d) {
        if (core == null) return;
        // The device is applied as the core default, the core output and the current call output,
        // so both existing and future streams use it.
        core.setDefaultOutputAudioDevice(d); core.setOutputAudioDevice(d);
        Call c = call(); if (c != null) c.setOutputAudioDevice(d);
    }

    String codec() {
        Call c = call();
        if (c != null && c.getState() == Call.State.StreamsRunning) {
            PayloadType p = c.getCurrentParams().getUsedAudioPayloadType();
            return p == null ? "Négociation audio" : p.getMimeType() + " · " + p.getClockRate() + " Hz";
        }
        // Outside a running stream this shows the configured codec: Opus (the first offer in auto
        // mode) and AAC-LC with the configured bitrate in kbit/s, so 96000 gives 96, MPA with its
        // fixed 128, the others without a target. Without settings it shows Opus at 64.
        String configured = settings == null ? "auto" : settings.audioCodec;
        int kbit = settings == null ? 64 : configured.equals("mpa") ? 128 : settings.bitrate / 1000;
        if (configured.equals("auto") || configured.equals("opus")) return "Opus mono · cible " + kbit + " kbit/s";
        return "Codage " + configured + (configured.equals("mpa") || configured.equals("aac_lc") ? " · cible " + kbit + " kbit/s" : "");
    }

    Notification buildNotification() {
        // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT lets each rebuild reuse
        // the same PendingIntent.
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "sip")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("eCodecIP · " + registration)
            .setContentText(call() == null ? "Session SIP ouverte - toucher pour revenir" : callStatus)
            .setContentIntent(pending).setOngoing(true).setCategory(Notification.CATEGORY_CALL).build();
    }

    /**
     * Uses id 20, the same id as startForeground, so each update replaces the ongoing foreground
     * notification.
     */
    void notification() {
        getSystemService(NotificationManager.class).notify(20, buildNotification());
    }

    /**
     * Removes the listener and the pending runnables before stopping the core, so no callback or
     * tick runs against a core that is being dropped.
     */
    void closeCore() {
        localHold = false;
        cameraOn = false;
        videoAvailable = false;
        loop.removeCallbacks(tick); loop.removeCallbacks(routeUpdate);
        if (core != null) {
            core.removeListener(listener);
            if (AndroidPlatformHelper.isReady()) {
                AndroidPlatformHelper.instance().setServiceRunning(false);
                AndroidPlatformHelper.instance().setServiceRunningAsForeground(false);
            }
            core.stop(); core = null;
        }
        account = null;
    }

    @Override public void onDestroy() {
        // Keeps a failure message when lastError is set. Otherwise it shows the closed-session
        // text.
        closeCore(); if (lastError.isEmpty()) sessionMessage = "Session SIP fermée";
        registered = false; instance = null; stopForeground(true); super.onDestroy();
    }
}
