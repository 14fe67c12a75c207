/*
 * Maps a call state name and a registration flag to the call button action, the status label and
 * the status colour, by matching exact, case-sensitive state strings.
 */
package com.galrilin.ecodecip;

final class CallPresentation {
    static boolean established(String state) {
        return state.equals("Connected") || state.equals("StreamsRunning")
                || state.equals("Pausing") || state.equals("Paused")
                || state.equals("PausedByRemote") || state.equals("Resuming")
                || state.equals("Updating") || state.equals("UpdatedByRemote");
    }

    static String action(String state) {
        if (state.equals("IncomingReceived")) return "answer";
        // Any other state, including every established one, maps to hangup.
        return state.equals("Idle") || state.equals("End")
                || state.equals("Error") || state.equals("Released") ? "dial" : "hangup";
    }

    static String status(boolean registered, String state) {
        // An established call takes precedence over registration, so a connected but unregistered
        // account still shows the connected label.
        return established(state) ? "Connecté"
                : registered ? "Enregistré" : "Non enregistré";
    }

    static int statusColor(boolean registered, String state) {
        return established(state) ? 0xff27b752
                : registered ? 0xff1679dc : 0xffd63c3c;
    }
}
