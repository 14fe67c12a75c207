package com.galrilin.ecodecip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.PayloadType;
import org.linphone.core.StreamType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job, run from MainActivity as a user taps it, through SipService and the engine. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Platform p;

    @After public void close() { p.close(); }

    MainActivity a() { return p.activity; }

    String info() { return a().info.getText().toString(); }

    String status() { return a().status.getText().toString(); }

    void dial(String number, boolean video) {
        a().number.setText(number); a().video.setChecked(video); p.tap("Appeler"); p.idle(500);
    }

    /** The audio payloads that the running engine offers, in its order. */
    static List<String> offered() {
        List<String> offered = new ArrayList<>();
        for (PayloadType t : SipService.instance.core.getAudioPayloadTypes()) if (t.isEnabled()) offered.add(t.getMimeType());
        return offered;
    }

    @Test public void openShowsLogoPanelStatusAndTheSavedForm() throws Exception {
        SipSettings saved = new SipSettings();
        saved.host = "registrar.example"; saved.user = "studio"; saved.password = "secret"; saved.audioCodec = "l16";
        new SettingsStore(RuntimeEnvironment.getApplication()).save(saved);
        p = new Platform();
        assertTrue(a().page.getBackground() instanceof MetalControls.AluminiumPanel);
        assertNotNull(((ImageView) a().page.getChildAt(0)).getDrawable());
        assertEquals("Non enregistré", status());
        assertEquals(0xffd63c3c, a().status.getCurrentTextColor());
        assertEquals("Session SIP fermée", info());
        assertEquals("registrar.example", a().host.getText().toString());
        assertEquals("secret", a().password.getText().toString());
        assertEquals("l16", a().codec.getSelectedItem());
    }

    @Test public void connectSavesTheFormSealedAndTheNextOpeningFindsIt() {
        p = new Platform(); p.fill("g722"); a().bitrate.setSelection(3); a().muteHold.setChecked(true);
        p.tap("Connecter");
        assertEquals("Réglages enregistrés", a().message.getText().toString());
        String sealed = RuntimeEnvironment.getApplication().getSharedPreferences("ecodecip", Context.MODE_PRIVATE).getString("secret", "");
        assertFalse(sealed.isEmpty()); assertNotEquals("secret", sealed);
        p.close(); p = new Platform();
        assertEquals("localhost", a().host.getText().toString());
        assertEquals("secret", a().password.getText().toString());
        assertEquals("128 kbit/s", a().bitrate.getSelectedItem());
        assertEquals("g722", a().codec.getSelectedItem());
        assertTrue(a().muteHold.isChecked());
    }

    @Test public void presetsSaveListLoadAndDelete() {
        p = new Platform(); p.fill("pcmu"); a().presetName.setText("Studio A");
        p.tap("Enregistrer");
        assertEquals("Compte enregistré", a().message.getText().toString());
        assertEquals("Studio A", a().presets.getSelectedItem());
        a().host.setText(""); a().codec.setSelection(0);
        p.tap("Charger");
        assertEquals("localhost", a().host.getText().toString());
        assertEquals("pcmu", a().codec.getSelectedItem());
        p.tap("Supprimer");
        assertEquals(0, a().presets.getCount());
        p.tap("Charger");
        assertEquals("Aucun compte enregistré.", a().message.getText().toString());
    }

    @Test public void connectStartsTheForegroundServiceAndRegisters() {
        p = new Platform(); p.connect("auto");
        SipService s = SipService.instance;
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertTrue(Arrays.asList(shadowOf(a()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertEquals("Enregistré", status());
        assertTrue(info().startsWith("Enregistré · Compte SIP prêt"));
        assertEquals(Arrays.asList("opus", "G722", "PCMU", "PCMA"), offered());
    }

    @Test public void badSettingsGiveTheirMessageAndNoSession() {
        p = new Platform(); p.fill("auto"); a().user.setText("studio b");
        p.tap("Connecter");
        assertEquals("Utilisateur SIP incorrect.", a().message.getText().toString());
        assertNull(SipService.instance);
        a().user.setText("studio"); a().host.setText("nowhere.invalid");
        p.tap("Connecter"); p.idle(1000);
        assertEquals("Échec d’enregistrement · Motif : IOError", info().split("\n")[0]);
    }

    @Test public void disconnectStopsTheServiceAndShowsTheClosedSession() {
        p = new Platform(); p.connect("auto");
        p.tap("Déconnecter");
        assertNull(SipService.instance);
        assertEquals("Non enregistré", status());
        assertEquals("Session SIP fermée", info());
    }

    @Test public void dialPlacesAnAudioCallWithCodecAndStatistics() {
        p = new Platform(); p.connect("auto");
        dial("1001", false); p.idle(1000);
        assertEquals("Connecté", status());
        assertEquals("Raccrocher", a().callButton.getText().toString());
        assertTrue(info(), info().contains("Liaison audio établie · sip:1001@localhost:5060\nopus · 48000 Hz\nTX 64,0 · RX 64,0 kbit/s\nPertes RX 0,0 % · tampon 100 ms\nRTT 20 ms"));
    }

    @Test public void videoCallTurnsTheCameraOnAndOff() {
        p = new Platform(); p.connect("auto");
        dial("sip:studio@localhost", true);
        assertTrue(info(), info().contains("H264 · caméra coupée\nTX — · 0 i/s\nRX 352 × 288 · 15 i/s"));
        p.tap("Caméra");
        assertEquals("Autoriser la caméra pour envoyer la vidéo.", a().message.getText().toString());
        p.tap("Caméra"); p.idle(200);
        assertTrue(info(), info().contains("H264 · caméra activée\nTX 352 × 288 · 15 i/s"));
        assertTrue(info(), info().contains("Direction locale : SendRecv"));
        p.tap("Caméra"); p.idle(200);
        assertTrue(info(), info().contains("H264 · caméra coupée\nTX — · 0 i/s"));
    }

    @Test public void answerAcceptsAnIncomingVideoOfferReceiveOnly() {
        p = new Platform(); p.connect("auto");
        SipService.instance.core.receiveCall("sip:regie@localhost", true); p.idle(500);
        assertEquals("Répondre", a().callButton.getText().toString());
        assertTrue(info().contains("Appel entrant · sip:regie@localhost"));
        p.tap("Répondre");
        assertTrue(info(), info().contains("Liaison audio et vidéo établie"));
        assertTrue(info(), info().contains("Direction locale : RecvOnly · distante : SendRecv"));
    }

    @Test public void hangupEndsTheCall() {
        p = new Platform(); p.connect("auto"); dial("1001", false);
        p.tap("Raccrocher");
        assertNull(SipService.instance.call());
        assertEquals("Appeler", a().callButton.getText().toString());
        assertTrue(info().contains("Appel terminé"));
    }

    @Test public void micMutesAndMuteHoldPausesThenResumes() {
        p = new Platform(); p.connect("auto"); dial("1001", false);
        p.tap("Micro");
        assertEquals("Micro coupé", a().micButton.getText().toString());
        assertEquals(-120f, a().micFader.level, 0f);
        p.tap("Micro coupé");
        assertEquals(-20f, a().micFader.level, 0f);
        p.tap("Raccrocher"); a().muteHold.setChecked(true); p.tap("Connecter"); p.idle(1000); dial("1001", false);
        p.tap("Micro");
        assertEquals(Call.State.Paused, SipService.instance.call().getState());
        assertTrue(info().contains("Correspondant en attente"));
        p.tap("Reprendre");
        assertEquals(Call.State.StreamsRunning, SipService.instance.call().getState());
        assertEquals("Micro", a().micButton.getText().toString());
    }

    @Test public void listenMuteSilencesThePlayback() {
        p = new Platform(); p.connect("auto"); dial("1001", false); a().audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, a().audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        p.tap("Écoute");
        assertEquals(-120f, SipService.instance.call().getPlayVolume(), 0f);
        assertEquals(-120f, a().listenFader.level, 0f);
        p.tap("Écoute coupée");
        assertEquals(-20f, a().listenFader.level, 0f);
    }

    void slide(MainActivity.Fader f, float y) {
        long now = SystemClock.uptimeMillis();
        f.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        f.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0)); p.idle(300);
    }

    @Test public void fadersSetMicGainAndListenVolumeWithTheirMeters() {
        p = new Platform(); p.connect("auto"); dial("1001", false);
        slide(a().micFader, 0);
        assertEquals(20f, SipService.instance.core.getMicGainDb(), 0f);
        assertEquals(0f, a().micFader.level, 0f);
        slide(a().listenFader, a().listenFader.getHeight());
        assertEquals(0, a().audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(-120f, a().listenFader.level, 0f);
        slide(a().listenFader, 0);
        assertEquals(-20f, a().listenFader.level, 0f);
    }

    @Test public void outputChoiceIsManualUntilAutomatic() {
        p = new Platform(); p.connect("auto");
        assertEquals("Speaker", SipService.instance.core.getOutputAudioDevice().getDeviceName());
        p.tap("Earpiece");
        assertFalse(SipService.instance.autoRoute);
        assertEquals("Earpiece", SipService.instance.core.getOutputAudioDevice().getDeviceName());
        p.tap("Automatique");
        assertTrue(SipService.instance.autoRoute);
        assertEquals("Speaker", SipService.instance.core.getOutputAudioDevice().getDeviceName());
    }

    @Test public void codecChoiceReachesTheModulesAndTheOffer() {
        p = new Platform(); p.connect("mpa");
        assertEquals(Arrays.asList("MPA"), offered());
        dial("1001", false);
        assertTrue(info(), info().contains("MPA · 90000 Hz"));
        assertEquals("14 MPA/90000", SipService.instance.call().getCurrentParams().getCustomSdpMediaAttribute(StreamType.Audio, "rtpmap"));
        p.tap("Raccrocher"); a().codec.setSelection(6); p.tap("Connecter"); p.idle(500); dial("1001", false);
        assertTrue(info(), info().contains("mpeg4-generic · 48000 Hz"));
    }

    @Test public void notificationFollowsTheSessionAndOpensTheScreen() {
        p = new Platform(); p.connect("auto");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(20);
        assertEquals("eCodecIP · Enregistré", n.extras.getString(Notification.EXTRA_TITLE));
        dial("1001", false);
        assertEquals("Liaison audio établie", shadowOf(nm).getNotification(20).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(shadowOf(nm).getNotification(20).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
