/*
 * Stand-in for the Android Keystore, a device service that Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps its AES keys in memory. stubs/java.security registers it; the app
 * never does.
 */
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this static map for the JVM's lifetime and are shared by every Store; the
     * Android Keystore keeps them on the device across runs.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /**
     * Takes the app's KeyGenParameterSpec, read through reflection since the app's Android classes
     * come from another class loader, and keeps the new 256-bit key under the spec's alias.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private final SecureRandom random = new SecureRandom();
        private String alias;

        /**
         * Only the spec's alias is read, and its key size and other settings are ignored, so every
         * key is 256-bit.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec attendu", e);
            }
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new UnsupportedOperationException(); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[32]; random.nextBytes(raw);
            // The raw bytes stay readable through getEncoded, whereas Android Keystore keys do not
            // expose their key material.
            SecretKey key = new SecretKeySpec(raw, "AES"); KEYS.put(alias, key); return key;
        }
    }
}
