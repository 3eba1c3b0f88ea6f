package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class PolicyTest {
  private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  private static final String APK = "https://music.example/android/nikdono-1.4.7.apk";

  @Test public void internalPagesAreTheSiteAndTheUpdateServerOverPlainHttps() {
    assertTrue(Policy.internal("https://site.example/s/AB12"));
    assertTrue(Policy.internal("https://music.example/android/latest.json"));
    for (String refused : new String[]{null, "", "http://site.example/", "https://site.example:8443/",
        "https://user@site.example/", "https://evil.example/", "https://site.example.evil/", "javascript:alert(1)", "https://"})
      assertFalse(refused, Policy.internal(refused));
  }

  @Test public void externalLinksAreHttpsMailAndPhoneOnly() {
    for (String allowed : new String[]{"https://www.youtube.com/watch?v=x", "https://site.example/", "https://shop.example:8443/", "mailto:a@b.example", "tel:+33123456789"})
      assertTrue(allowed, Policy.external(allowed));
    for (String refused : new String[]{null, "http://site.example/", "javascript:alert(1)", "intent://x#Intent;end", "file:///sdcard/a",
        "content://x/y", "data:text/html,x", "https://a:b@site.example/"})
      assertFalse(refused, Policy.external(refused));
  }

  @Test public void youtubeConnectIsOnlyGoogleSignIn() {
    assertTrue(Policy.youtubeConnect("https://accounts.google.com/o/oauth2/v2/auth?client_id=x"));
    assertFalse(Policy.youtubeConnect("https://accounts.google.com/signin"));
    assertFalse(Policy.youtubeConnect("http://accounts.google.com/o/oauth2/auth"));
    assertFalse(Policy.youtubeConnect("https://accounts.google.com.evil/o/oauth2/auth"));
  }

  @Test public void invitationKeepsRememberedPathsAndTheGamesFragment() {
    assertEquals("https://site.example/s/AB12#jeux", Policy.invitation("https://music.party.example/s/AB12#jeux"));
    assertEquals("https://site.example/profil", Policy.invitation("https://site.example/profil?x=1"));
    assertEquals("https://site.example/", Policy.invitation("https://site.example"));
    assertNull(Policy.invitation("https://site.example/admin"));
    assertNull(Policy.invitation("https://site.example/s/ab12"));
    assertNull(Policy.invitation("https://other.example/s/AB12"));
    assertNull(Policy.invitation("http://site.example/s/AB12"));
    assertNull(Policy.invitation(null));
  }

  @Test public void releaseNeedsANewerCompatibleWellFormedApk() {
    assertTrue(Policy.release(13, 14, 26, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 13, 26, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 36, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 0, 35, 1000, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 0, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 100L * 1024 * 1024 + 1, "com.fenbetia.nikdono", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 1000, "com.other", APK, SHA));
    assertFalse(Policy.release(13, 14, 26, 35, 1000, "com.fenbetia.nikdono", APK, SHA.toUpperCase()));
    for (String url : new String[]{APK + "?x", APK + "#x", "https://music.example:444/android/a.apk", "https://site.example/android/a.apk",
        "https://music.example/other/a.apk", "https://music.example/android/a.zip", "http://music.example/android/a.apk"})
      assertFalse(url, Policy.apkUrl(url));
  }

  @Test public void signedReleaseReturnsOnlyBytesSignedByTheGivenKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair(), other = generator.generateKeyPair();
    byte[] payload = "{\"versionCode\":14}".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(pair.getPrivate());
    signer.update(payload);
    Base64.Encoder b64 = Base64.getEncoder();
    String data = b64.encodeToString(payload), signature = b64.encodeToString(signer.sign());
    String key = b64.encodeToString(pair.getPublic().getEncoded());
    assertEquals("{\"versionCode\":14}", new String(SignedRelease.verify(data, signature, key), StandardCharsets.UTF_8));
    String[][] refused = {{data, signature, b64.encodeToString(other.getPublic().getEncoded())},
        {b64.encodeToString("{\"versionCode\":99}".getBytes(StandardCharsets.UTF_8)), signature, key},
        {data, "not base64!", key}, {data, signature, "AAAA"}, {null, signature, key}, {data, signature, BuildInfo.UPDATE_KEY}};
    for (String[] values : refused) {
      try { SignedRelease.verify(values[0], values[1], values[2]); throw new AssertionError("accepted"); }
      catch (SecurityException expected) { }
    }
  }
}
