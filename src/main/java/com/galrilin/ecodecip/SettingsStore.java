/*
 * Persists SIP settings and named account presets in a private SharedPreferences file, sealing
 * secrets with an AES-GCM key kept in the Android keystore under ALIAS. The current settings are
 * stored as separate entries, with only the password sealed, into secret. Presets form one JSON
 * object under accounts, mapping each name to the whole settings JSON sealed by protect. Every
 * sealed value is Base64 of the IV followed by the ciphertext and tag, and load or reveal opens it
 * by reading a 12-byte IV. Failed commits are turned into exceptions.
 */
package com.galrilin.ecodecip;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SettingsStore {
    /**
     * Changing this alias makes key() create a new key, so values sealed under the old alias can
     * no longer be opened.
     */
    static final String ALIAS = "eCodecIP-SIP-v1";
    final SharedPreferences prefs;

    SettingsStore(Context c) {
        prefs = c.getSharedPreferences("ecodecip", Context.MODE_PRIVATE);
    }

    /**
     * Creates the key on first use and returns the same keystore entry afterwards.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the AndroidKeyStore can be queried.
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    /**
     * Missing entries fall back to the same defaults as the SipSettings fields. An empty secret
     * leaves the password empty, and the result is not validated here.
     */
    SipSettings load() throws Exception {
        SipSettings s = new SipSettings();
        s.host = prefs.getString("host", "");
        s.user = prefs.getString("user", "");
        s.authUser = prefs.getString("auth", "");
        s.port = prefs.getInt("port", 5060);
        s.stun = prefs.getString("stun", "");
        s.proxy = prefs.getString("proxy", "");
        s.bitrate = prefs.getInt("bitrate", 64000);
        s.jitter = prefs.getInt("jitter", 100);
        s.audioCodec = prefs.getString("audioCodec", "auto");
        s.fallback = prefs.getBoolean("fallback", true);
        s.muteHold = prefs.getBoolean("muteHold", false);
        String encrypted = prefs.getString("secret", "");
        if (!encrypted.isEmpty()) {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Stored as 12-byte IV followed by the ciphertext
            byte[] raw = Base64.decode(encrypted, Base64.NO_WRAP);
            // Uses a 128-bit tag; a wrong key or altered bytes make doFinal throw.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, 12));
            s.password = new String(c.doFinal(raw, 12, raw.length - 12), "UTF-8");
        }
        return s;
    }

    void save(SipSettings s) throws Exception {
        // Validation runs before any encryption or write, so invalid settings leave the stored
        // values untouched.
        s.validate();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh one on each call, read back afterwards with
        // getIV.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = c.doFinal(s.password.getBytes("UTF-8"));
        byte[] iv = c.getIV(), raw = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, raw, 0, iv.length);
        System.arraycopy(sealed, 0, raw, iv.length, sealed.length);
        // All fields go through one editor and one commit, so the stored settings change together.
        boolean ok = prefs.edit().putString("host", s.host).putString("user", s.user)
                .putString("auth", s.authUser).putInt("port", s.port).putString("stun", s.stun)
                .putString("proxy", s.proxy).putInt("bitrate", s.bitrate).putInt("jitter", s.jitter)
                .putString("audioCodec", s.audioCodec)
                .putBoolean("muteHold", s.muteHold)
                .putBoolean("fallback", s.fallback)
                .putString("secret", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        if (!ok) throw new Exception("Impossible d’enregistrer les réglages.");
    }

    /**
     * Same sealing as in save, applied to arbitrary text such as preset JSON; the output is Base64
     * without line breaks.
     */
    String protect(String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = c.doFinal(text.getBytes("UTF-8"));
        byte[] iv = c.getIV(), raw = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, raw, 0, iv.length);
        System.arraycopy(sealed, 0, raw, iv.length, sealed.length);
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    /**
     * Inverse of protect: the first 12 bytes are the IV, and the rest is ciphertext plus tag.
     */
    String reveal(String encoded) throws Exception {
        byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, 12));
        return new String(c.doFinal(raw, 12, raw.length - 12), "UTF-8");
    }

    /**
     * A missing accounts entry yields an empty object; malformed JSON throws.
     */
    JSONObject presets() throws Exception {
        return new JSONObject(prefs.getString("accounts", "{}"));
    }

    String[] presetNames() throws Exception {
        JSONObject o = presets();
        ArrayList<String> names = new ArrayList<String>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) names.add(it.next());
        // Case-insensitive order, so alpha, Beta and gamma list in that order rather than capitals
        // first.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toArray(new String[0]);
    }

    void savePreset(String name, SipSettings s) throws Exception {
        s.validate();
        // The name needs a non-blank character, at most 60 chars and no newline. Surrounding
        // spaces are kept, so " a" and "a" are separate presets.
        if (name.trim().isEmpty() || name.length() > 60 || name.indexOf('\n') >= 0)
            throw new Exception("Nom de compte incorrect (60 caractères maximum).");
        JSONObject all = presets();
        // The cap of 20 applies only to new names, so an existing preset can still be overwritten
        // at the limit.
        if (all.length() >= 20 && !all.has(name))
            throw new Exception("20 comptes maximum.");
        JSONObject item = new JSONObject();
        // The password goes into the JSON in plain form, and the whole object is then sealed by
        // protect.
        item.put("host", s.host).put("user", s.user).put("auth", s.authUser)
                .put("password", s.password).put("port", s.port).put("stun", s.stun)
                .put("proxy", s.proxy).put("bitrate", s.bitrate).put("jitter", s.jitter)
                .put("fallback", s.fallback).put("muteHold", s.muteHold)
                .put("audioCodec", s.audioCodec);
        // put replaces any preset with the same name.
        all.put(name, protect(item.toString()));
        if (!prefs.edit().putString("accounts", all.toString()).commit())
            throw new Exception("Enregistrement impossible.");
    }

    SipSettings loadPreset(String name) throws Exception {
        // getString throws if the name is absent. Only audioCodec and muteHold use opt lookups
        // with defaults; every other key is required.
        JSONObject item = new JSONObject(reveal(presets().getString(name)));
        SipSettings s = new SipSettings();
        s.host = item.getString("host");
        s.user = item.getString("user");
        s.authUser = item.getString("auth");
        s.password = item.getString("password");
        s.port = item.getInt("port");
        s.stun = item.getString("stun");
        s.proxy = item.getString("proxy");
        s.bitrate = item.getInt("bitrate");
        s.jitter = item.getInt("jitter");
        s.fallback = item.getBoolean("fallback");
        s.audioCodec = item.optString("audioCodec", "auto");
        s.muteHold = item.optBoolean("muteHold", false);
        // A stored preset that no longer passes the current rules is rejected here.
        s.validate();
        return s;
    }

    void deletePreset(String name) throws Exception {
        JSONObject all = presets();
        // Removing an unknown name changes nothing, but the entry is still rewritten.
        all.remove(name);
        if (!prefs.edit().putString("accounts", all.toString()).commit())
            throw new Exception("Suppression impossible.");
    }
}
