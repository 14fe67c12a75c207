package com.galrilin.ecodecip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AudioDevice;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: settings, destinations, call presentation, meters, routing, video size. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static SipSettings valid() {
        SipSettings s = new SipSettings(); s.host = "pbx.example"; s.user = "studio"; s.password = "secret"; return s;
    }

    static void refused(String message, Consumer<SipSettings> change) {
        SipSettings s = valid(); change.accept(s);
        assertEquals(message, assertThrows(IllegalArgumentException.class, s::validate).getMessage());
    }

    @Test public void validateRefusesEachBadField() {
        valid().validate();
        refused("Codage audio incorrect.", s -> s.audioCodec = "mp3");
        refused("Registrar : nom DNS ou IPv4, sans sip: ni numéro de port.", s -> s.host = "sip:pbx.example");
        refused("Utilisateur SIP incorrect.", s -> s.user = "");
        refused("Utilisateur d’authentification incorrect.", s -> s.authUser = "a b");
        refused("Saisir le mot de passe SIP (256 caractères maximum).", s -> s.password = "a\r\nb");
        refused("Port SIP : 1 à 65535.", s -> s.port = 65536);
        refused("Débit audio incorrect.", s -> s.bitrate = 48_000);
        refused("Tampon incorrect.", s -> s.jitter = 50);
        refused("Serveur STUN incorrect (nom:port).", s -> s.stun = "stun.example:port");
        refused("Proxy incorrect (nom:port).", s -> s.proxy = "sip:proxy.example");
    }

    @Test public void destinationRoutesNumbersAndKeepsAddresses() {
        SipSettings s = valid();
        assertEquals("sip:1001@pbx.example:5060", s.destination(" 1001 "));
        assertEquals("sip:regie@studio.example", s.destination("sip:regie@studio.example"));
        assertEquals("sip:regie@studio.example:5080", s.destination("regie@studio.example:5080"));
        assertEquals("sip:studio@pbx.example", s.identity());
        assertEquals("sip:pbx.example:5060;transport=udp", s.registrar());
        for (String bad : new String[] {"1001\n", "", "<sip:a@b>", "sip:pbx.example"})
            assertThrows(bad, IllegalArgumentException.class, () -> s.destination(bad));
    }

    @Test public void callPresentationFollowsTheCallState() {
        assertEquals("answer", CallPresentation.action("IncomingReceived"));
        assertEquals("dial", CallPresentation.action("Idle"));
        assertEquals("dial", CallPresentation.action("Released"));
        assertEquals("hangup", CallPresentation.action("OutgoingRinging"));
        assertEquals("Connecté", CallPresentation.status(false, "Paused"));
        assertEquals("Enregistré", CallPresentation.status(true, "OutgoingInit"));
        assertEquals("Non enregistré", CallPresentation.status(false, "End"));
        assertEquals(0xff27b752, CallPresentation.statusColor(false, "StreamsRunning"));
        assertEquals(0xff1679dc, CallPresentation.statusColor(true, "Idle"));
    }

    @Test public void metersAddGainAndVolumeAndFallSilentWhenMuted() {
        assertEquals(-14f, MeterLevel.microphone(-20f, 6f, false), 0f);
        assertEquals(-120f, MeterLevel.microphone(-20f, 6f, true), 0f);
        assertTrue(Float.isNaN(MeterLevel.microphone(Float.NaN, 6f, false)));
        assertEquals(-26.02f, MeterLevel.listen(-20f, .5f, false), .01f);
        assertEquals(-20f, MeterLevel.listen(-20f, 2f, false), 0f);
        assertEquals(-120f, MeterLevel.listen(-20f, 0f, false), 0f);
        assertEquals(-120f, MeterLevel.listen(-20f, 1f, true), 0f);
    }

    @Test public void routeRankPrefersUsbThenHeadsetsThenSpeakerAndVideoSizeNeedsAPicture() {
        assertTrue(SipService.routeRank(AudioDevice.Type.GenericUsb) < SipService.routeRank(AudioDevice.Type.Headset));
        assertTrue(SipService.routeRank(AudioDevice.Type.Headphones) < SipService.routeRank(AudioDevice.Type.Speaker));
        assertTrue(SipService.routeRank(AudioDevice.Type.Speaker) < SipService.routeRank(AudioDevice.Type.Earpiece));
        assertEquals(100, SipService.routeRank(AudioDevice.Type.Microphone));
        assertEquals("—", SipService.videoSize(null));
    }
}
