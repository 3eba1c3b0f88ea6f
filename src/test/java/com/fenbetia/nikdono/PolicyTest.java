/*
 * Plain JUnit checks of two update rules. Policy.release decides whether a described release is
 * acceptable, and Policy.apkUrl decides whether its download URL is. SignedRelease.verify returns
 * the release bytes only when their RSA signature checks out under the given public key, and
 * throws SecurityException otherwise.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class PolicyTest {
  /**
   * Sixty-four lower-case hex characters, the length of a SHA-256 digest in hex; the upper-case
   * form is refused.
   */
  private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  private static final String APK = "https://music.example/android/nikdono-1.4.7.apk";

  @Test public void releaseNeedsANewerCompatibleWellFormedApk() {
    // Each refused call below changes one argument of this accepted call: equal version codes, 36
    // above 35, zero, size 0, size 104 857 601 (100 MiB plus one byte), another package, or an
    // upper-case hash.
    assertTrue(Policy.release(13, 14, 26, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 13, 26, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 36, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 0, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 0, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 100L * 1024 * 1024 + 1, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 1000, "com.other", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 1000, "com.fenbetia.nikdono", APK, SHA.toUpperCase()));
    // Refused: a query, a fragment, another port, another host, a path outside /android/, a
    // non-.apk name and plain http.
    for (String url : new String[]{APK + "?x", APK + "#x", "https://music.example:444/android/a.apk", "https://site.example/android/a.apk",
        "https://music.example/other/a.apk", "https://music.example/android/a.zip", "http://music.example/android/a.apk"})
      assertFalse(url, Policy.apkUrl(url));
  }

  @Test public void signedReleaseReturnsOnlyBytesSignedByTheGivenKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    // pair signs the payload; other supplies a foreign key that must be refused.
    KeyPair pair = generator.generateKeyPair(), other = generator.generateKeyPair();
    byte[] payload = "{\"versionCode\":14}".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(pair.getPrivate());
    signer.update(payload);
    Base64.Encoder b64 = Base64.getEncoder();
    // Payload and signature are passed as Base64 text, and the key as Base64 of its X.509
    // encoding.
    String data = b64.encodeToString(payload), signature = b64.encodeToString(signer.sign());
    String key = b64.encodeToString(pair.getPublic().getEncoded());
    assertEquals("{\"versionCode\":14}", new String(SignedRelease.verify(data, signature, key), StandardCharsets.UTF_8));
    // Refused: a foreign key, changed data under the old signature, a signature that is not
    // Base64, a key too short to parse, null data, and BuildInfo.UPDATE_KEY, which did not sign
    // this payload.
    String[][] refused = {{data, signature, b64.encodeToString(other.getPublic().getEncoded())},
        {b64.encodeToString("{\"versionCode\":99}".getBytes(StandardCharsets.UTF_8)), signature, key},
        {data, "not base64!", key}, {data, signature, "AAAA"}, {null, signature, key}, {data, signature, BuildInfo.UPDATE_KEY}};
    for (String[] values : refused) {
      // Reaching the throw means verify accepted the input; only SecurityException counts as a
      // refusal, so any other exception fails the test.
      try { SignedRelease.verify(values[0], values[1], values[2]); throw new AssertionError("accepted"); }
      catch (SecurityException expected) { }
    }
  }
}
