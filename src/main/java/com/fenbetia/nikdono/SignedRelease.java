package com.fenbetia.nikdono;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Checks the update manifest's SHA256withRSA signature against the embedded public key. */
final class SignedRelease {
  private SignedRelease() {}

  /** Returns the decoded payload bytes once the signature over them holds; else throws. */
  static byte[] verify(String payload, String signature, String key) {
    try {
      byte[] data = Base64.getDecoder().decode(payload);
      PublicKey publicKey = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
      Signature check = Signature.getInstance("SHA256withRSA");
      check.initVerify(publicKey);
      check.update(data);
      if (!check.verify(Base64.getDecoder().decode(signature))) throw new SecurityException("Signature invalide");
      return data;
    } catch (SecurityException refused) {
      throw refused;
    } catch (Exception malformed) {
      throw new SecurityException("Manifeste illisible", malformed);
    }
  }
}
