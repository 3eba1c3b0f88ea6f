/*
 * Tests four parts of ChatGPTAccount: reading the final text from server-sent response events,
 * checking ID tokens, converting ECDSA signatures to DER, and refreshing access tokens. tokens()
 * performs an authorization-code sign-in with a PKCE verifier against ChatGPTAccount.ISSUER and
 * exchanges the code for tokens. The verify and access tests therefore depend on that sign-in host
 * answering.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatGPTAccountTest {
  /**
   * One server-sent event: an event line, a data line, and the blank line that ends the event.
   */
  static String event(String json) { return "event: x\ndata: " + json + "\n\n"; }

  /**
   * A message output item whose only content part is output_text carrying the given text.
   */
  static String message(String text) { return "{\"type\":\"message\",\"content\":[{\"type\":\"output_text\",\"text\":\"" + text + "\"}]}"; }

  /**
   * Passes only if the call throws and the exception's message equals the expected text exactly.
   */
  static void refused(String message, Callable<?> call) {
    try { call.call(); fail("accepted"); } catch (Exception error) { assertEquals(message, error.getMessage()); }
  }

  /** Tokens from the sign-in host for a dynamic client, as NativeAssistant's login gets them. */
  static JSONObject tokens(String nonce) throws Exception {
    // The code challenge is the SHA-256 of the verifier's bytes, encoded with ChatGPTAccount.b64,
    // so the exchange below must send this same verifier.
    String verifier = ChatGPTAccount.random(48), redirect = "http://127.0.0.1:9/auth/callback";
    Map<String, String> query = new LinkedHashMap<>();
    query.put("client_id", "dynamic_agent_client");
    query.put("redirect_uri", redirect);
    query.put("scope", "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct");
    query.put("state", "state");
    query.put("nonce", nonce);
    query.put("code_challenge", ChatGPTAccount.b64(MessageDigest.getInstance("SHA-256").digest(ChatGPTAccount.bytes(verifier))));
    HttpsURLConnection authorize = (HttpsURLConnection) new URL(ChatGPTAccount.ISSUER + "/api/accounts/authorize?" + ChatGPTAccount.form(query)).openConnection();
    // The redirect is not followed. The callback's code and client id are read from the Location
    // header instead of loading the loopback redirect URI.
    authorize.setInstanceFollowRedirects(false);
    Uri callback = Uri.parse(authorize.getHeaderField("Location"));
    Map<String, String> exchange = new LinkedHashMap<>();
    exchange.put("grant_type", "authorization_code");
    exchange.put("client_id", callback.getQueryParameter("client_id"));
    exchange.put("code", callback.getQueryParameter("code"));
    exchange.put("code_verifier", verifier);
    exchange.put("redirect_uri", redirect);
    // The issued client id is added to the token JSON, so tests can pass it to verify as the
    // expected audience.
    return ChatGPTAccount.token(exchange).put("client", callback.getQueryParameter("client_id"));
  }

  /**
   * Output text in the completed event wins over the done item and the delta. An empty output
   * falls back on the done item, and a missing output on the delta. A status other than completed
   * is refused, and so is a stream ending in [DONE] or simply stopping with no completed event. A
   * failed event throws an AssistantFailure of kind context.
   */
  @Test public void completedTextPrefersFullOutputThenDoneItemsThenDeltasAndRefusesFailures() throws Exception {
    String delta = event("{\"type\":\"response.output_text.delta\",\"delta\":\"A — B\"}");
    String done = event("{\"type\":\"response.output_item.done\",\"output_index\":0,\"item\":" + message("C — D") + "}");
    assertEquals("E — F", ChatGPTAccount.completedText(delta + done + event("{\"type\":\"response.completed\",\"response\":{\"status\":\"completed\",\"output\":[" + message("E — F") + "]}}")));
    assertEquals("C — D", ChatGPTAccount.completedText(delta + done + event("{\"type\":\"response.completed\",\"response\":{\"status\":\"completed\",\"output\":[]}}")));
    assertEquals("A — B", ChatGPTAccount.completedText(delta + event("{\"type\":\"response.completed\",\"response\":{\"status\":\"completed\"}}")));
    refused("Sélection incomplète.", () -> ChatGPTAccount.completedText(delta + event("{\"type\":\"response.completed\",\"response\":{\"status\":\"in_progress\"}}")));
    refused("Réponse interrompue. Aucun titre ajouté.", () -> ChatGPTAccount.completedText(delta + "data: [DONE]\n\n"));
    refused("Réponse interrompue. Aucun titre ajouté.", () -> ChatGPTAccount.completedText(delta));
    try {
      ChatGPTAccount.completedText(delta + event("{\"type\":\"response.failed\",\"response\":{\"error\":{\"code\":\"context_length_exceeded\"}}}"));
      fail("accepted");
    } catch (AssistantFailure failure) { assertEquals("context", failure.kind); }
  }

  /**
   * The ID token is accepted only for its own client id and its own nonce. A payload changed
   * without re-signing fails the signature check, a header naming another key id fails key lookup,
   * and a two-part token is rejected as invalid.
   */
  @Test public void verifyChecksSignatureKeyAudienceAndNonce() throws Exception {
    ChatGPTAccount account = new ChatGPTAccount(RuntimeEnvironment.getApplication());
    JSONObject tokens = tokens("nonce-1");
    String id = tokens.getString("id_token"), client = tokens.getString("client");
    assertEquals("user-stand-in", account.verify(id, client, "nonce-1").getString("sub"));
    refused("L’identité ne correspond pas à cette connexion.", () -> account.verify(id, "other-client", "nonce-1"));
    refused("L’identité ne correspond pas à cette connexion.", () -> account.verify(id, client, "nonce-2"));
    String[] parts = id.split("\\.");
    // Decodes the payload, replaces its subject and encodes it again, keeping the original header
    // and signature.
    String forged = ChatGPTAccount.b64(ChatGPTAccount.bytes(new String(ChatGPTAccount.decode(parts[1]), "UTF-8").replace("user-stand-in", "someone-else")));
    refused("Signature d’identité invalide.", () -> account.verify(parts[0] + "." + forged + "." + parts[2], client, "nonce-1"));
    String otherKey = ChatGPTAccount.b64(ChatGPTAccount.bytes("{\"alg\":\"RS256\",\"kid\":\"other\"}"));
    refused("Clé d’identité inconnue.", () -> account.verify(otherKey + "." + parts[1] + "." + parts[2], client, "nonce-1"));
    refused("Identité invalide.", () -> account.verify("a.b", client, null));
  }

  /**
   * Signs in P1363 form, where r and s are joined at fixed width, 64 bytes for P-256. der must
   * turn that into the DER form that SHA256withECDSA verifies. Eight inputs make values of r or s
   * that need sign padding or leading-zero trimming in DER likely to come up. A 63-byte input, an
   * odd length that cannot split into two equal halves, is refused.
   */
  @Test public void es256SignaturesVerifyThroughDer() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    java.security.KeyPair pair = generator.generateKeyPair();
    for (int i = 0; i < 8; i++) {
      Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC");
      signer.initSign(pair.getPrivate());
      signer.update(new byte[]{(byte) i});
      Signature check = Signature.getInstance("SHA256withECDSA");
      check.initVerify(pair.getPublic());
      check.update(new byte[]{(byte) i});
      assertTrue(check.verify(ChatGPTAccount.der(signer.sign())));
    }
    refused("Signature ECDSA invalide.", () -> ChatGPTAccount.der(new byte[63]));
  }

  /**
   * selection refuses blank text, counts of 0 or 51, and text of 1001 characters. Without stored
   * tokens, access asks the user to reconnect.
   */
  @Test public void selectionBoundsAndAccessRefresh() throws Exception {
    ChatGPTAccount account = new ChatGPTAccount(RuntimeEnvironment.getApplication());
    String bounds = "Choisis une envie musicale et de 1 à 50 titres.";
    refused(bounds, () -> account.selection("  ", 3, false));
    refused(bounds, () -> account.selection("rock", 0, false));
    refused(bounds, () -> account.selection("rock", 51, false));
    // 1001 NUL characters replaced with 'a', giving a 1001-character string.
    refused(bounds, () -> account.selection(new String(new char[1001]).replace('\0', 'a'), 3, false));
    refused("Reconnecte ton compte ChatGPT.", account::access);
    JSONObject tokens = tokens("nonce-3");
    // The client and the subject are stored before the tokens, so the refresh has an identity to
    // compare the renewed one against.
    account.config.put("client", tokens.getString("client")).put("subject", "user-stand-in");
    account.setTokens(tokens);
    String first = account.access();
    // An expiry of 0 forces the next access to refresh. It returns a different token and stores an
    // expiry in the future.
    account.config.put("expires", 0);
    String renewed = account.access();
    assertNotEquals(first, renewed);
    assertTrue(account.config.getLong("expires") > System.currentTimeMillis());
    // The stored subject no longer matches the refreshed identity's subject, so access refuses.
    account.config.put("expires", 0).put("subject", "someone-else");
    refused("Identité renouvelée incohérente.", account::access);
  }
}
