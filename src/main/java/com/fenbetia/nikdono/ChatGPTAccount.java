/*
 * Keeps one account's sign-in state and settings as a JSON object, encrypts it with an AES-GCM key
 * from the Android keystore, and stores it in private shared preferences. It also calls the fixed
 * auth and API hosts on the account's behalf. The constructor loads the config and upgrades it,
 * and each change made by setTokens, disconnect or models is written back through save(). access()
 * returns a bearer token, refreshing it through token() and checking any new ID token with
 * verify(). models() and selection() then use that token with http(), and completedText() turns
 * the streamed reply into plain song lines.
 */
package com.fenbetia.nikdono;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatGPTAccount {
  static final String ISSUER = "https://auth.openai.com";
  static final String RESOURCE = "https://api.openai.com/v1";
  static final String SCOPE = "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct";
  /**
   * Used to build the shared-preferences name in the constructor and to read and write preferences
   * in load() and save().
   */
  final Context context;
  final String preference;
  /**
   * A separate monitor from the one used by the synchronized methods. access() holds it around the
   * whole refresh, then calls setTokens, which also locks this, so the lock order is always lock
   * first, then this.
   */
  final Object lock = new Object();
  /**
   * Plaintext account state. It is decrypted once in the constructor and re-encrypted in full by
   * every save().
   */
  JSONObject config;

  ChatGPTAccount(Context value, String scope) throws Exception {
    context = value;
    // An empty scope gives the base preference name, and any other scope gets its own suffixed
    // file. All of these files share one keystore key, because key() uses a constant alias.
    preference = scope.isEmpty() ? "nikdono-chatgpt-private"
        : "nikdono-chatgpt-private-" + scope;
    config = load();
    // This runs once per stored config. It forces direct to true and records the flag, so later
    // constructions skip the block and keep whatever value was saved afterwards.
    if (!config.optBoolean("directDefaultV2", false)) {
      config.put("direct", true).put("directDefaultV2", true);
      save();
    }
    // The random URN host id is created on first use and then persisted, so it stays stable across
    // restarts.
    if (!config.has("host")) {
      config.put("host", "urn:uuid:" + UUID.randomUUID());
      save();
    }
  }

  ChatGPTAccount(Context value) throws Exception { this(value, ""); }

  static String b64(byte[] b) {
    return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING
        | Base64.NO_WRAP);
  }

  static byte[] bytes(String t) { return t.getBytes(StandardCharsets.UTF_8); }
  static byte[] decode(String t) {
    return Base64.decode(t, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
  static String random(int n) {
    byte[] b = new byte[n];
    new SecureRandom().nextBytes(b);
    return b64(b);
  }

  /**
   * Returns the AES key under a fixed alias and creates it on first call. load(null) is needed
   * before the AndroidKeyStore can be queried.
   */
  SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias("nikdono-chatgpt-account")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore");
      // The key is limited to GCM with no padding, which matches the "AES/GCM/NoPadding" cipher
      // used by load() and save().
      generator.init(new KeyGenParameterSpec.Builder("nikdono-chatgpt-account", KeyProperties.PURPOSE_ENCRYPT
          | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      return generator.generateKey();
    }
    return (SecretKey) store.getKey("nikdono-chatgpt-account", null);
  }

  JSONObject load() throws Exception {
    String raw = context.getSharedPreferences(preference, Context.MODE_PRIVATE)
        .getString("account", "");
    // With nothing stored, defaults are returned in memory only. They reach storage only when
    // something calls save().
    if (raw.isEmpty()) {
      return new JSONObject().put("provider", "ChatGPT").put("share", true).put(
          "direct", true);
    }
    JSONObject stored = new JSONObject(raw);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit GCM tag is checked by doFinal, so a changed iv or data value makes the load
    // throw instead of returning altered JSON.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        decode(stored.getString("iv"))));
    return new JSONObject(new String(cipher.doFinal(decode(stored.getString("data"))),
        StandardCharsets.UTF_8));
  }

  synchronized void save() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed here, so the cipher picks a fresh one for each save. That IV is read back
    // with getIV() and stored next to the ciphertext for load().
    cipher.init(Cipher.ENCRYPT_MODE, key());
    JSONObject sealed = new JSONObject()
        .put("iv", b64(cipher.getIV()))
        .put("data", b64(cipher.doFinal(bytes(config.toString()))));
    // commit() writes synchronously and returns false on failure, which is turned into an
    // IOException so callers never think an unsaved change was stored.
    if (!context.getSharedPreferences(preference, Context.MODE_PRIVATE)
        .edit().putString("account", sealed.toString()).commit())
      throw new IOException("Échec de sauvegarde du compte.");
  }

  synchronized JSONObject settings() throws Exception {
    boolean chatgpt = config.optString("provider", "ChatGPT").equals("ChatGPT");
    // Readiness depends on the provider. For "ChatGPT" it needs an access token plus the
    // direct-use scope, and for any other provider it needs a non-empty key. connected
    // additionally needs a selected model.
    boolean ready = chatgpt
        ? config.optString("access", "").length() > 0
        && config.optString("scope", "").contains("chatgpt.tokens.use.direct")
        : config.optString("key", "").length() > 0;
    return new JSONObject()
        .put("provider", chatgpt ? "ChatGPT" : "API")
        .put("model", config.optString("model", ""))
        .put("connected", ready && !config.optString("model", "").isEmpty())
        .put("models", config.optJSONArray("models") == null ? new JSONArray()
            : config.getJSONArray("models"))
        .put("share", config.optBoolean("share", true))
        .put("direct", config.optBoolean("direct", true));
  }

  synchronized void disconnect() throws Exception {
    // Removes credentials, identity and the model list or choice. It keeps provider, share,
    // direct, host and expires, so a later access() with no refresh token asks the user to
    // reconnect.
    for (String name : new String[]{"access", "refresh", "scope", "subject",
        "email", "key", "models", "model", "id_token", "client"})
      config.remove(name);
    save();
  }

  static String http(String location, String method, String body, String bearer,
      String type, int limit) throws Exception {
    URL url = new URL(location);
    // Only https to the two fixed hosts on the default port (-1) with no user info is accepted.
    // Redirects are turned off so a response cannot move the request to another host.
    if (!url.getProtocol().equals("https") || !(url.getHost().equals("auth.openai.com")
        || url.getHost().equals("api.openai.com")) || url.getPort() != -1
        || url.getUserInfo() != null) throw new IOException("Adresse non autorisée.");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(90000);
    if (url.getPath().endsWith("/responses"))
      connection.setRequestProperty("Connection", "close");
    try {
      connection.setRequestMethod(method);
      if (bearer != null) connection.setRequestProperty("Authorization",
          "Bearer " + bearer);
      if (body != null) {
        byte[] payload = bytes(body);
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      }
      // On a non-2xx response, up to 64000 bytes of the error body are read. Any failure while
      // reading is ignored and leaves details empty. The status, details and Retry-After header go
      // to AssistantFailure.parse, and its result is thrown.
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        String details = "";
        try (InputStream error = connection.getErrorStream()) {
          if (error != null) details = new String(read(error, 64000), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        throw AssistantFailure.parse(code, details,
            connection.getHeaderField("Retry-After"));
      }
      try (InputStream input = connection.getInputStream()) {
        return new String(read(input, limit), StandardCharsets.UTF_8);
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Reads the whole stream but checks the size before each write. With limit 20000, chunks of
   * 16384 and 4000 pass (20384 would not), so the exception comes before the limit is exceeded.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    while (true) {
      int count = input.read(buffer);
      if (count == -1) break;
      if (output.size() + count > limit) throw new IOException(
          "Contenu trop volumineux.");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * Builds an application/x-www-form-urlencoded body in the map's iteration order. URLEncoder
   * turns spaces into '+', and a null value would make encode throw.
   */
  static String form(Map<String, String> values) throws Exception {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<String, String> value : values.entrySet()) {
      if (result.length() > 0) result.append('&');
      result.append(URLEncoder.encode(value.getKey(), "UTF-8"))
          .append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
    }
    return result.toString();
  }

  /**
   * POSTs the form to the token endpoint and parses the reply, capped at 256000 bytes, as JSON. It
   * sends no bearer token.
   */
  static JSONObject token(Map<String, String> values) throws Exception {
    return new JSONObject(http(ISSUER + "/api/accounts/oauth/token", "POST",
        form(values), null, "application/x-www-form-urlencoded", 256000));
  }

  synchronized void setTokens(JSONObject tokens) throws Exception {
    // The reply must be a Bearer token with a non-empty access_token. The id, refresh and scope
    // values are replaced only when present, so a refresh reply without refresh_token keeps the
    // old one.
    if (!tokens.optString("token_type").equalsIgnoreCase("Bearer")
        || tokens.optString("access_token").isEmpty())
      throw new IOException("Session OpenAI invalide.");
    config.put("access", tokens.getString("access_token"));
    if (tokens.has("id_token")) config.put("id_token", tokens.getString("id_token"));
    if (tokens.has("refresh_token")) config.put("refresh", tokens.getString("refresh_token"));
    if (tokens.has("scope")) config.put("scope", tokens.getString("scope"));
    // expires_in is in seconds and defaults to 3600. For example, a reply with expires_in 1800
    // gives now + 1800000 ms.
    config.put("expires", System.currentTimeMillis()
        + tokens.optLong("expires_in", 3600) * 1000);
    save();
  }

  String access() throws Exception {
    synchronized (lock) {
      // Refreshes when the token expires within the next 60 seconds. A missing expires reads as 0,
      // so a config that has never held a token always tries to refresh.
      if (config.optLong("expires") < System.currentTimeMillis() + 60000) {
        if (config.optString("refresh").isEmpty())
          throw new IOException("Reconnecte ton compte ChatGPT.");
        Map<String, String> request = new LinkedHashMap<>();
        request.put("grant_type", "refresh_token");
        // Assumes a client id was stored at sign-in. getString throws if it is missing.
        request.put("client_id", config.getString("client"));
        request.put("refresh_token", config.getString("refresh"));
        request.put("resource", RESOURCE);
        JSONObject tokens = token(request);
        // A refreshed ID token is verified with no nonce, and its sub must equal the stored
        // subject. This stops a refresh from quietly switching to another identity.
        if (tokens.has("id_token") && !verify(tokens.getString("id_token"),
            config.getString("client"), null).getString("sub").equals(config.getString("subject")))
          throw new IOException("Identité renouvelée incohérente.");
        setTokens(tokens);
      }
      // The scope check happens even when no refresh took place, so a token granted without direct
      // use is rejected on every call.
      if (!config.optString("scope").contains("chatgpt.tokens.use.direct"))
        throw new IOException("Le forfait n’a pas autorisé nikdono.");
      return config.getString("access");
    }
  }

  void models() throws Exception {
    JSONObject response = new JSONObject(http(RESOURCE + "/models", "GET", null,
        access(), null, 1000000));
    JSONArray visible = new JSONArray();
    JSONArray available = response.getJSONArray("models");
    for (int i = 0; i < available.length(); i++) {
      JSONObject model = available.getJSONObject(i);
      // Only models with visibility "list" are kept, reduced to slug and display_name. The first
      // kept model replaces any earlier selection. If none are kept, it throws before saving.
      if (model.optString("visibility").equals("list"))
        visible.put(new JSONObject().put("slug", model.getString("slug"))
            .put("display_name", model.getString("display_name")));
    }
    if (visible.length() == 0) throw new IOException("Aucun modèle disponible pour ce forfait.");
    config.put("models", visible).put("model", visible.getJSONObject(0).getString("slug"));
    save();
  }

  // Converts a raw R||S ECDSA signature into ASN.1 DER form.
  static byte[] der(byte[] signature) throws Exception {
    // JWS ES256 signatures are two raw 32-byte integers, but SHA256withECDSA expects DER.
    // toByteArray drops leading zeros and adds a 0x00 when the top bit is set, so each INTEGER is
    // 1 to 33 bytes. The total, at most 33+33+4=70, always fits in a single-byte length.
    if (signature.length != 64) throw new IOException("Signature ECDSA invalide.");
    byte[] r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)).toByteArray();
    byte[] s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)).toByteArray();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(0x30);
    output.write(r.length + s.length + 4);
    output.write(0x02);
    output.write(r.length);
    output.write(r);
    output.write(0x02);
    output.write(s.length);
    output.write(s);
    return output.toByteArray();
  }

  JSONObject verify(String token, String audience, String nonce) throws Exception {
    String[] parts = token.split("\\.");
    // The size cap and the check for exactly three parts run before any decoding or network call.
    if (parts.length != 3 || token.length() > 64000) throw new IOException("Identité invalide.");
    JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
    JSONObject claims = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
    // Any critical header extension is refused, because none is understood here.
    if (header.has("crit")) throw new IOException("Identité non prise en charge.");
    // The key set is fetched again on every call. If several keys share the kid, the last match
    // wins.
    JSONArray keys = new JSONObject(http(ISSUER + "/.well-known/jwks.json", "GET",
        null, null, null, 256000)).getJSONArray("keys");
    JSONObject selected = null;
    for (int i = 0; i < keys.length(); i++)
      if (keys.getJSONObject(i).getString("kid").equals(header.getString("kid")))
        selected = keys.getJSONObject(i);
    if (selected == null) throw new IOException("Clé d’identité inconnue.");
    String algorithm = header.getString("alg");
    // A key that declares a use other than "sig", or an alg other than the header's, is refused.
    // Keys that declare neither are accepted.
    if ((selected.has("use") && !selected.getString("use").equals("sig"))
        || (selected.has("alg") && !selected.getString("alg").equals(algorithm)))
      throw new IOException("Clé de signature incohérente.");
    PublicKey key;
    // Only RS256 with an RSA key and ES256 with a P-256 EC key are accepted. Any other header alg,
    // including "none", reaches the final else and throws.
    if (algorithm.equals("RS256") && selected.getString("kty").equals("RSA")) {
      RSAPublicKeySpec specification = new RSAPublicKeySpec(
          new BigInteger(1, decode(selected.getString("n"))),
          new BigInteger(1, decode(selected.getString("e"))));
      key = KeyFactory.getInstance("RSA").generatePublic(specification);
    } else if (algorithm.equals("ES256") && selected.getString("kty").equals("EC")
        && selected.getString("crv").equals("P-256")) {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec("secp256r1"));
      ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
      ECPoint point = new ECPoint(new BigInteger(1, decode(selected.getString("x"))),
          new BigInteger(1, decode(selected.getString("y"))));
      key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve));
    } else throw new IOException("Algorithme d’identité non pris en charge.");
    Signature signature = Signature.getInstance(algorithm.equals("ES256")
        ? "SHA256withECDSA" : "SHA256withRSA");
    signature.initVerify(key);
    // The signature covers the header and payload exactly as they appear in the token, not the
    // re-serialized JSON.
    signature.update(bytes(parts[0] + "." + parts[1]));
    if (!signature.verify(algorithm.equals("ES256") ? der(decode(parts[2])) : decode(parts[2])))
      throw new IOException("Signature d’identité invalide.");
    // aud may be a single string or an array. It matches if it equals the audience or any array
    // element does.
    Object value = claims.get("aud");
    boolean matches = value instanceof String && value.equals(audience);
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) matches |= array.getString(i).equals(audience);
    }
    long now = System.currentTimeMillis() / 1000;
    // Allows 60 seconds of clock skew for exp and iat. A missing exp reads as 0 and fails. When a
    // nonce is given, it is compared in constant time with MessageDigest.isEqual.
    if (!claims.getString("iss").equals(ISSUER) || !matches || claims.optLong("exp") < now - 60
        || claims.optLong("iat") > now + 60 || claims.optString("sub").isEmpty()
        || nonce != null && !MessageDigest.isEqual(bytes(nonce), bytes(claims.optString("nonce"))))
      throw new IOException("L’identité ne correspond pas à cette connexion.");
    return claims;
  }

  String selection(String request, int count, boolean kids) throws Exception {
    // The request must be non-blank text of at most 1000 characters, and count must be in 1..50,
    // checked before any network call.
    if (request == null || request.trim().isEmpty() || request.length() > 1000 || count < 1 || count > 50)
      throw new IOException("Choisis une envie musicale et de 1 à 50 titres.");
    String instructions = "Tu prépares une sélection musicale pour nikdono. Propose "
        + count + " chansons réelles adaptées à la demande. Réponds uniquement avec une chanson par ligne au format Artiste — Titre, sans numérotation ni commentaire. Pas de doublons."
        + (kids ? " Exclure tout titre ou paroles explicites : soirée avec enfants." : "");
    // Sends one user message that combines the instructions and the request. store is false and
    // stream is true, so the reply comes as server-sent events and is read with a 2000000-byte
    // cap.
    String body = new JSONObject().put("model", config.getString("model")).put("store", false).put("stream", true)
        .put("input", new JSONArray().put(new JSONObject().put("role", "user")
        .put("content", instructions + "\nDemande : " + request))).toString();
    return completedText(http(RESOURCE + "/responses", "POST", body, access(),
        "application/json", 2000000));
  }

  // Extracts the final text from a server-sent event stream of the Responses API.
  static String completedText(String stream) throws Exception {
    StringBuilder line = new StringBuilder();
    StringBuilder aggregate = new StringBuilder();
    TreeMap<Integer, JSONObject> items = new TreeMap<>();
    // The -1 limit keeps trailing empty strings, so a blank line at the very end still dispatches
    // the last event.
    for (String chunk : stream.split("\\r?\\n", -1)) {
      // Several data: lines are joined without a separator into one pending payload.
      if (chunk.startsWith("data:")) line.append(chunk.substring(5).trim());
      // An event is dispatched only on a blank line that has pending data. For example, "data:
      // {...}" is followed by "", while blank lines without pending data are skipped.
      if (!chunk.isEmpty() || line.length() == 0) continue;
      String payload = line.toString();
      line.setLength(0);
      // [DONE] ends the loop. Without an earlier response.completed event, the method then throws
      // the interrupted-reply error.
      if (payload.equals("[DONE]")) break;
      JSONObject event = new JSONObject(payload);
      String type = event.optString("type");
      if (type.equals("response.output_text.delta")) aggregate.append(event.optString("delta"));
      // Finished output items are keyed by output_index in a TreeMap, so the fallback below
      // rebuilds them in index order whatever order they arrived in.
      if (type.equals("response.output_item.done")) items.put(event.getInt("output_index"), event.getJSONObject("item"));
      if (type.equals("response.failed") || type.equals("response.incomplete") || type.equals("error"))
        throw AssistantFailure.parse(400, event.toString(), null);
      if (type.equals("response.completed")) {
        JSONObject response = event.getJSONObject("response");
        if (!response.optString("status").equals("completed"))
          throw new IOException("Sélection incomplète.");
        JSONArray output = response.optJSONArray("output");
        // If the completed response has no output array, or an empty one, the items collected
        // during streaming are used instead.
        if (output == null || output.length() == 0) {
          output = new JSONArray();
          for (JSONObject item : items.values()) output.put(item);
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < output.length(); i++) {
          JSONArray content = output.getJSONObject(i).optJSONArray("content");
          if (content == null) continue;
          // Only content parts of type output_text are kept, and each is followed by a newline.
          for (int j = 0; j < content.length(); j++)
            if (content.getJSONObject(j).optString("type").equals("output_text"))
              result.append(content.getJSONObject(j).optString("text")).append('\n');
        }
        // Text from the final output is preferred over the concatenated deltas. The trimmed result
        // must be non-empty and at most 20000 characters.
        String completed = (result.length() > 0 ? result : aggregate).toString().trim();
        if (completed.isEmpty() || completed.length() > 20000)
          throw new IOException("Aucune liste musicale exploitable reçue.");
        return completed;
      }
    }
    throw new IOException("Réponse interrompue. Aucun titre ajouté.");
  }

}
