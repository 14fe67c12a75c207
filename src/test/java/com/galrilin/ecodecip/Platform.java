package com.galrilin.ecodecip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the platform's part that Robolectric leaves out, for the tests and the start: it opens
 * MainActivity as a new process would, creates SipService for each start intent that the app sends,
 * destroys it after stopSelf and grants the permissions asked, while the main looper runs.
 */
final class Platform {
    final MainActivity activity;
    ServiceController<SipService> service;
    int starts;

    Platform() {
        SipService.instance = null; SipService.lastError = ""; SipService.sessionMessage = "Session SIP fermée";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets ms of time pass in 100 ms steps, serving starts, stops and permission requests between them. */
    void idle(long ms) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (long t = 0; t < ms; t += 100) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) app.grantPermissions(asked.requestedPermissions);
            for (Intent i; (i = app.getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(SipService.class, i).create();
                service.withIntent(i).startCommand(0, ++starts);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void close() { if (service != null) service.destroy(); }

    /** Taps the view that shows this text, then lets half a second pass. */
    void tap(String label) {
        View v = find(activity.page, label);
        if (v == null) throw new AssertionError("Aucune vue « " + label + " »");
        v.performClick(); idle(500);
    }

    static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Fills the form with an account on this machine and the given codec. */
    void fill(String codec) {
        activity.host.setText("localhost"); activity.user.setText("studio"); activity.password.setText("secret");
        activity.codec.setSelection(java.util.Arrays.asList(MainActivity.CODECS).indexOf(codec));
    }

    void connect(String codec) { fill(codec); tap("Connecter"); idle(1000); }
}
