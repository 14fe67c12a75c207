/*
 * Holds one SIP account's settings with defaults, checks them against fixed formats and allowed
 * values, and builds the identity, registrar and dial URIs from them.
 */
package com.galrilin.ecodecip;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class SipSettings {
    public String host = "", user = "", authUser = "", password = "", stun = "";
    public String proxy = "", audioCodec = "auto";
    public int port = 5060, bitrate = 64_000, jitter = 100;
    public boolean fallback = true, muteHold = false;

    public void validate() {
        if (!Arrays.asList(
                "auto", "opus", "g722", "pcma", "pcmu",
                "l16", "aac_lc", "mpa")
                .contains(audioCodec))
            throw new IllegalArgumentException("Codage audio incorrect.");
        // The host must start and end with a letter or digit, with only letters, digits, dots and
        // hyphens between, up to 253 chars. So "sip:host" or "host:5060" fails.
        if (!host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?") || host.length() > 253)
            throw new IllegalArgumentException("Registrar : nom DNS ou IPv4, sans sip: ni numéro de port.");
        if (!user.matches("[A-Za-z0-9_.+~-]{1,80}"))
            throw new IllegalArgumentException("Utilisateur SIP incorrect.");
        if (!authUser.isEmpty() && !authUser.matches("[A-Za-z0-9_.+~-]{1,80}"))
            throw new IllegalArgumentException("Utilisateur d’authentification incorrect.");
        // CR or LF in the password is rejected.
        if (password.isEmpty() || password.length() > 256
                || password.indexOf('\n') >= 0 || password.indexOf('\r') >= 0)
            throw new IllegalArgumentException("Saisir le mot de passe SIP (256 caractères maximum).");
        if (port < 1 || port > 65535)
            throw new IllegalArgumentException("Port SIP : 1 à 65535.");
        // Only these four bitrates and, below, six buffer sizes pass; for example, 48000 throws.
        if (bitrate != 32_000 && bitrate != 64_000 && bitrate != 96_000 && bitrate != 128_000)
            throw new IllegalArgumentException("Débit audio incorrect.");
        if (jitter != 40 && jitter != 60 && jitter != 100 && jitter != 160 && jitter != 200 && jitter != 300)
            throw new IllegalArgumentException("Tampon incorrect.");
        if (!stun.isEmpty() && !stun.matches("[A-Za-z0-9.-]+(?::[0-9]{1,5})?"))
            throw new IllegalArgumentException("Serveur STUN incorrect (nom:port).");
        if (!proxy.isEmpty() && !proxy.matches("[A-Za-z0-9.-]+(?::[0-9]{1,5})?"))
            throw new IllegalArgumentException("Proxy incorrect (nom:port).");
    }

    public String identity() {
        return "sip:" + user + "@" + host;
    }

    public String registrar() {
        // The registrar is always UDP, for example sip:pbx:5060;transport=udp.
        return "sip:" + host + ":" + port + ";transport=udp";
    }

    /**
     * Tried in order: a bare name such as 1001 becomes sip:1001@host:port; a value starting with
     * sip: and holding an @ after it is kept as is; user@server gets sip: prepended; anything else
     * throws.
     */
    public String destination(String input) {
        // CR and LF are checked before trim, which would strip them only at the ends.
        if (input.indexOf('\r') >= 0 || input.indexOf('\n') >= 0)
            throw new IllegalArgumentException("Adresse SIP incorrecte");
        String value = input.trim();
        // Whitespace, angle brackets and ? are refused anywhere in the trimmed value.
        if (value.isEmpty() || value.length() > 240
                || Pattern.compile("[\\s<>?]").matcher(value).find())
            throw new IllegalArgumentException("Numéro ou adresse SIP incorrect.");
        if (value.matches("[A-Za-z0-9_.+~-]+"))
            return "sip:" + value + "@" + host + ":" + port;
        if (value.startsWith("sip:") && value.substring(4).contains("@"))
            return value;
        if (value.matches("[A-Za-z0-9_.+~-]+@[A-Za-z0-9.:-]+"))
            return "sip:" + value;
        throw new IllegalArgumentException(
                "Utiliser un numéro ou sip:utilisateur@serveur.");
    }

}
