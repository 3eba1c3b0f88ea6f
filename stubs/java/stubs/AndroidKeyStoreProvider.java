// Stand-in for the device's Android keystore, which Robolectric lacks: an in-memory JCA provider
// named "AndroidKeyStore" with a KeyStore and an "AES" KeyGenerator that takes a
// KeyGenParameterSpec. Registered by -Djava.security.properties=stubs/security.properties on the
// class path of the app's runs and tests, never inside the app.
package stubs;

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

public final class AndroidKeyStoreProvider extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      // KeyGenParameterSpec lives in Robolectric's own class loader, so its alias is read by reflection.
      try { alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec); }
      catch (Exception error) { throw new IllegalArgumentException("KeyGenParameterSpec attendu", error); }
    }
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec attendu"); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec attendu"); }
    /**
     * Always makes a 256-bit key with SunJCE, ignores every spec setting except the alias, and
     * leaves the key's bytes readable. The Android keystore honours the spec's size and purposes
     * and keeps its keys inside, so their getEncoded gives null.
     */
    @Override protected SecretKey engineGenerateKey() {
      try {
        javax.crypto.KeyGenerator plain = javax.crypto.KeyGenerator.getInstance("AES", "SunJCE");
        plain.init(256);
        SecretKey key = plain.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception error) { throw new IllegalStateException(error); }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Gives null, unlike the Android keystore, which reports when the entry was made.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
  }
}
