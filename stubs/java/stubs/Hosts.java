// Stand-in for the hosts that nikdono talks to and that can't be had here: one HTTPS server on
// 127.0.0.1:443 that answers by Host header for music.party.example (the party rooms),
// music.example (update files), auth.openai.com (ChatGPT sign-in), api.openai.com (models and
// a music selection from a short list) and www.youtube.com (watch pages). Started by stubs/run.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Hosts {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final Path data, rooms;
  private final KeyPair signing;
  /** Authorization codes, refresh tokens and access tokens handed out, with what they stand for. */
  private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>(), refreshes = new ConcurrentHashMap<>();
  private final Map<String, Boolean> access = new ConcurrentHashMap<>();

  private Hosts(Path data, Path work) throws Exception {
    this.data = data;
    rooms = work.resolve("rooms.json");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    signing = generator.generateKeyPair();
  }

  /** Arguments: the stubs folder, the work folder (rooms.json, hosts.p12). */
  public static void main(String[] args) throws Exception {
    Hosts hosts = new Hosts(Path.of(args[0]), Path.of(args[1]));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(args[1] + "/hosts.p12")) { keys.load(input, "nikdono".toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "nikdono".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        hosts.handle(exchange);
      } catch (Exception error) {
        error.printStackTrace();
        send(exchange, 500, "application/json", "{\"error\":\"server_error\"}");
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("stand-in hosts ready on 127.0.0.1:443");
  }

  private void handle(HttpExchange exchange) throws Exception {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    switch (host) {
      case "music.party.example": party(exchange, path, body); break;
      case "music.example": files(exchange, path); break;
      case "auth.openai.com": auth(exchange, path, body); break;
      case "api.openai.com": api(exchange, path, body); break;
      case "www.youtube.com": youtube(exchange, path); break;
      default: send(exchange, 404, "text/plain", "unknown host");
    }
  }

  static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  // music.party.example: rooms live in the working copy, read on every request. A room keeps its
  // position as "position" seconds at "positionAt" (epoch ms); while it plays, the clock runs on
  // from there. A room with no "positionAt" yet starts its clock at its first allowed request.
  private synchronized void party(HttpExchange exchange, String path, String body) throws Exception {
    Matcher match = Pattern.compile("/api/rooms/([A-Z0-9]{4})(/action|/notifications)?").matcher(path);
    JSONObject all = new JSONObject(Files.readString(rooms));
    JSONObject room = match.matches() ? all.optJSONObject(match.group(1)) : null;
    if (room == null) { send(exchange, 404, "application/json", "{\"error\":\"not_found\"}"); return; }
    if (!("Bearer " + room.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
      return;
    }
    if (!room.has("positionAt")) {
      room.put("positionAt", System.currentTimeMillis());
      Files.writeString(rooms, all.toString(2));
    }
    String code = match.group(1), kind = match.group(2) == null ? "" : match.group(2);
    if (kind.equals("/notifications")) {
      send(exchange, 200, "application/json", new JSONObject().put("code", code).put("name", room.getString("name"))
          .put("current", current(room)).put("paused", room.optBoolean("paused")).put("game", room.opt("game")).toString());
      return;
    }
    if (kind.equals("/action")) {
      JSONObject command = new JSONObject(body);
      JSONObject playing = current(room);
      boolean expected = playing != null && playing.getString("id").equals(command.optString("expected"));
      String action = command.optString("action");
      if (action.equals("pause") && expected) {
        position(room, position(room)).put("paused", command.getBoolean("paused")).put("version", room.optLong("version") + 1);
      } else if (action.equals("ended") && expected) {
        position(room, 0).put("index", room.optInt("index") + 1).put("version", room.optLong("version") + 1);
      } else if (action.equals("music_activity")) {
        boolean control = room.optBoolean("isHost", true) || room.optJSONObject("capabilities") != null
            && room.optJSONObject("capabilities").optBoolean("playback");
        if (expected && control && Double.isFinite(command.optDouble("position"))) position(room, command.getDouble("position"));
      } else if (!action.equals("pause") && !action.equals("ended")) {
        send(exchange, 400, "application/json", "{\"error\":\"unknown_action\"}");
        return;
      }
      Files.writeString(rooms, all.toString(2));
      send(exchange, 200, "application/json", new JSONObject().put("room", snapshot(code, room)).toString());
      return;
    }
    send(exchange, 200, "application/json", snapshot(code, room).toString());
  }

  private static JSONObject current(JSONObject room) throws Exception {
    JSONArray queue = room.getJSONArray("queue");
    int index = room.optInt("index");
    return index < queue.length() ? queue.getJSONObject(index) : null;
  }

  /** Where the room is now: the stored position, plus the time since it was stored while playing. */
  private static double position(JSONObject room) {
    return room.optDouble("position", 0) + (room.optBoolean("paused")
        ? 0 : Math.max(0, System.currentTimeMillis() - room.optLong("positionAt")) / 1000.0);
  }

  private static JSONObject position(JSONObject room, double seconds) throws Exception {
    return room.put("position", seconds).put("positionAt", System.currentTimeMillis());
  }

  private static JSONObject snapshot(String code, JSONObject room) throws Exception {
    return new JSONObject().put("code", code).put("version", room.optLong("version")).put("current", current(room))
        .put("paused", room.optBoolean("paused")).put("position", position(room)).put("volume", room.optInt("volume", 100))
        .put("isHost", room.optBoolean("isHost", true));
  }

  // music.example: the files of stubs/music.example.
  private void files(HttpExchange exchange, String path) throws Exception {
    Path root = data.resolve("music.example").toAbsolutePath().normalize(), file = root.resolve(path.substring(1)).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", "not found"); return; }
    byte[] bytes = Files.readAllBytes(file);
    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  // auth.openai.com: authorization code with PKCE, refresh, and the key that signs the id_token.
  private void auth(HttpExchange exchange, String path, String body) throws Exception {
    if (path.equals("/api/accounts/authorize")) {
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      String client = query.getOrDefault("client_id", "");
      if (client.equals("dynamic_agent_client")) client = "app_" + token(12);
      String code = token(24);
      Map<String, String> grant = new HashMap<>(query);
      grant.put("client_id", client);
      codes.put(code, grant);
      // Hands out a code at once, with no sign-in or consent page, and redirects to whatever
      // redirect_uri the query names; an OAuth server signs the user in first.
      exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code + "&state="
          + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8") + "&client_id=" + client);
      send(exchange, 302, "text/plain", "");
    } else if (path.equals("/api/accounts/oauth/token")) {
      Map<String, String> request = form(body), grant = null;
      if ("authorization_code".equals(request.get("grant_type"))) {
        grant = codes.remove(String.valueOf(request.get("code")));
        // The verifier is always hashed with SHA-256 and code_challenge_method is never read. RFC
        // 7636 also defines the plain method, where the verifier is compared as it is.
        String challenge = request.get("code_verifier") == null ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(request.get("code_verifier").getBytes(StandardCharsets.UTF_8)));
        if (grant != null && (!grant.get("redirect_uri").equals(request.get("redirect_uri"))
            || !grant.get("client_id").equals(request.get("client_id")) || !challenge.equals(grant.get("code_challenge")))) grant = null;
      } else if ("refresh_token".equals(request.get("grant_type"))) {
        grant = refreshes.get(String.valueOf(request.get("refresh_token")));
        if (grant != null && !grant.get("client_id").equals(request.get("client_id"))) grant = null;
        if (grant != null) { grant = new HashMap<>(grant); grant.remove("nonce"); }
      }
      if (grant == null) { send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}"); return; }
      String accessToken = token(32), refresh = token(32);
      // Access tokens last for the life of the process and are never checked against the
      // expires_in of 3600 seconds sent below, so here they never expire.
      access.put(accessToken, true);
      refreshes.put(refresh, grant);
      send(exchange, 200, "application/json", new JSONObject().put("token_type", "Bearer").put("access_token", accessToken)
          .put("refresh_token", refresh).put("id_token", idToken(grant)).put("scope", grant.get("scope")).put("expires_in", 3600).toString());
    } else if (path.equals("/.well-known/jwks.json")) {
      RSAPublicKey key = (RSAPublicKey) signing.getPublic();
      send(exchange, 200, "application/json", new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kid", "stand-in")
          .put("kty", "RSA").put("alg", "RS256").put("use", "sig").put("n", b64(unsigned(key.getModulus())))
          .put("e", b64(unsigned(key.getPublicExponent()))))).toString());
    } else send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
  }

  private String idToken(Map<String, String> grant) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    JSONObject claims = new JSONObject().put("iss", "https://auth.openai.com").put("aud", grant.get("client_id"))
        .put("sub", "user-stand-in").put("iat", now).put("exp", now + 3600);
    if (grant.get("nonce") != null) claims.put("nonce", grant.get("nonce"));
    String content = b64("{\"alg\":\"RS256\",\"kid\":\"stand-in\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(signing.getPrivate());
    signer.update(content.getBytes(StandardCharsets.UTF_8));
    return content + "." + b64(signer.sign());
  }

  // api.openai.com: a model list, and a selection streamed from stubs/titles.txt.
  private void api(HttpExchange exchange, String path, String body) throws Exception {
    String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    if (!access.containsKey(bearer)) { send(exchange, 401, "application/json", "{\"error\":{\"code\":\"invalid_api_key\"}}"); return; }
    if (path.equals("/v1/models")) {
      send(exchange, 200, "application/json", new JSONObject().put("models", new JSONArray()
          .put(new JSONObject().put("slug", "stand-in-music").put("display_name", "Modèle de remplacement").put("visibility", "list"))
          .put(new JSONObject().put("slug", "stand-in-hidden").put("display_name", "Modèle masqué").put("visibility", "hide"))).toString());
      return;
    }
    if (!path.equals("/v1/responses")) { send(exchange, 404, "application/json", "{\"error\":{\"code\":\"not_found\"}}"); return; }
    // The reply is not generated. The model is ignored, and only the number after "Propose " in
    // the first input message is read, 1 when it is absent. That many lines are then taken from
    // titles.txt in turn, so "Propose 3 " over two titles gives the first, the second, then the
    // first again.
    Matcher count = Pattern.compile("Propose (\\d+) ").matcher(new JSONObject(body).getJSONArray("input").getJSONObject(0).getString("content"));
    List<String> titles = Files.readAllLines(data.resolve("titles.txt"), StandardCharsets.UTF_8);
    StringBuilder stream = new StringBuilder(), text = new StringBuilder();
    int wanted = count.find() ? Integer.parseInt(count.group(1)) : 1;
    for (int i = 0; i < wanted; i++) {
      String line = titles.get(i % titles.size()) + "\n";
      text.append(line);
      event(stream, new JSONObject().put("type", "response.output_text.delta").put("output_index", 0).put("delta", line));
    }
    JSONObject item = new JSONObject().put("type", "message").put("content", new JSONArray()
        .put(new JSONObject().put("type", "output_text").put("text", text.toString())));
    event(stream, new JSONObject().put("type", "response.output_item.done").put("output_index", 0).put("item", item));
    event(stream, new JSONObject().put("type", "response.completed").put("response", new JSONObject()
        .put("status", "completed").put("output", new JSONArray().put(item))));
    // The whole event stream is built first and sent as one body with a known length, so the
    // client gets every delta at once rather than as the text is produced.
    send(exchange, 200, "text/event-stream", stream.toString());
  }

  private static void event(StringBuilder stream, JSONObject event) throws Exception {
    stream.append("event: ").append(event.getString("type")).append("\ndata: ").append(event).append("\n\n");
  }

  // www.youtube.com: a watch page embedding the player response with two direct audio formats.
  private void youtube(HttpExchange exchange, String path) throws Exception {
    String id = form(exchange.getRequestURI().getRawQuery()).getOrDefault("v", "");
    if (!path.equals("/watch") || !id.matches("[A-Za-z0-9_-]{11}")) { send(exchange, 404, "text/html", "<p>Vidéo introuvable</p>"); return; }
    String stream = "https://rr1---sn-stand-in.googlevideo.com/videoplayback?id=" + id + "&itag=";
    JSONObject player = new JSONObject().put("videoDetails", new JSONObject().put("videoId", id))
        .put("streamingData", new JSONObject().put("adaptiveFormats", new JSONArray()
            .put(new JSONObject().put("itag", 140).put("mimeType", "audio/mp4; codecs=\"mp4a.40.2\"").put("averageBitrate", 129_000).put("url", stream + "140"))
            .put(new JSONObject().put("itag", 251).put("mimeType", "audio/webm; codecs=\"opus\"").put("averageBitrate", 141_000).put("url", stream + "251"))));
    send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><html><body><script>var ytInitialPlayerResponse = "
        + player + ";var meta = {};</script></body></html>");
  }

  private static Map<String, String> form(String raw) throws Exception {
    Map<String, String> values = new HashMap<>();
    if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
    }
    return values;
  }

  private static String token(int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return b64(bytes);
  }

  private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

  private static byte[] unsigned(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }
}
