/*
 * Bridges an Android activity to an assistant account: JSON messages arrive through receive, the
 * longer actions run one at a time on a single worker thread, and results, errors and state
 * snapshots go back through the emit callback on the UI thread. The busy flag admits one request
 * at a time, while phase and lastError are shared with status so each snapshot shows the current
 * step. Login runs an authorization-code flow with PKCE: it opens a browser at the authorize URL,
 * waits on a loopback ServerSocket for the redirect, checks its state, exchanges the code,
 * verifies the ID token and restores the earlier account configuration if a later step fails.
 * Cancel and close end a waiting login by closing that socket.
 */
package com.fenbetia.nikdono;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeAssistant {
  final Activity activity;
  final Consumer<JSONObject> emit;
  final ChatGPTAccount account;
  /**
   * A single thread runs queued actions in order, and together with busy at most one action is in
   * flight.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Claimed by compareAndSet in receive and released in the worker's finally block, so a request
   * that arrives during another one gets an error instead of being queued.
   */
  final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Published so that cancel and close, running on other threads, can close the socket and break a
   * blocked accept in login; it is null whenever no login is waiting.
   */
  volatile ServerSocket listener;
  volatile boolean cancelled;
  volatile boolean closed;
  /**
   * Is "idle" between requests; otherwise it holds the action name or a login_ step, and both
   * status and error report it.
   */
  volatile String phase = "idle";
  volatile String lastError = "";

  NativeAssistant(Activity activity, Consumer<JSONObject> emit) throws Exception {
    this(activity, emit, new ChatGPTAccount(activity));
  }

  NativeAssistant(Activity activity, Consumer<JSONObject> emit, ChatGPTAccount account) {
    this.activity = activity;
    this.emit = emit;
    this.account = account;
  }

  /**
   * Checks closed again on the UI thread because close may run after the post but before the
   * lambda, and after close nothing reaches emit.
   */
  void send(JSONObject message) {
    if (closed) return;
    activity.runOnUiThread(() -> {
      if (!closed) emit.accept(message);
    });
  }

  void status() {
    try {
      send(new JSONObject().put("type", "assistant-state").put("state", account.settings())
          .put("busy", busy.get()).put("phase", phase).put("version", BuildInfo.VERSION_NAME)
          .put("lastError", lastError));
    } catch (Exception error) {
      // Building the snapshot can fail, for example if account.settings throws, and then a generic
      // error with an empty request id goes out instead.
      error("", "La connexion ChatGPT ne peut pas être lue.");
    }
  }

  void error(String requestId, String fallback) {
    // Kept as lastError so later status snapshots still show the last failure until the next
    // request clears it.
    lastError = fallback;
    try {
      send(new JSONObject().put("type", "assistant-error").put("requestId", requestId)
          .put("message", fallback).put("phase", phase)
          .put("version", BuildInfo.VERSION_NAME));
    } catch (Exception ignored) {
    }
  }

  /**
   * Synchronized so two callers cannot interleave the busy check, flag resets and phase setup.
   * Status and cancel skip the busy check and act at once, even while a request runs. In the
   * worker, the finally block always sets phase back to idle, frees busy and sends a new status,
   * whether the action succeeded, failed or was cancelled.
   */
  synchronized void receive(JSONObject message) {
    if (closed) return;
    String action = message.optString("action");
    if (action.equals("status")) {
      status();
      return;
    }
    if (action.equals("cancel")) {
      // Only sets the flag and closes the listener, so the login loop stops; a running generate or
      // disconnect does not check this flag here.
      cancelled = true;
      ServerSocket current = listener;
      if (current != null) try { current.close(); } catch (Exception ignored) {}
      return;
    }
    if (!busy.compareAndSet(false, true)) {
      error(message.optString("requestId"), "Une demande est déjà en cours.");
      return;
    }
    cancelled = false;
    lastError = "";
    // An unknown action is reported under its raw name as phase until the worker throws and resets
    // it.
    phase = action.equals("login") ? "login_browser" : action;
    status();
    worker.execute(() -> {
      String requestId = message.optString("requestId");
      try {
        if (action.equals("login")) login();
        else if (action.equals("disconnect")) account.disconnect();
        else if (action.equals("generate")) {
          // The id must be 8 to 80 letters, digits or hyphens, so "abc" is rejected before
          // selection is called.
          if (!requestId.matches("[A-Za-z0-9-]{8,80}")) {
            throw new IOException("Demande invalide.");
          }
          String payload = account.selection(message.optString("prompt"),
              message.optInt("count"), message.optBoolean("kids"));
          send(new JSONObject().put("type", "assistant-list").put("requestId", requestId)
              .put("tracks", payload));
        } else throw new IOException("Action assistant inconnue.");
      } catch (Exception failure) {
        // AssistantFailure messages are shown unchanged; every other failure is turned into text
        // by friendly.
        error(requestId, failure instanceof AssistantFailure ? failure.getMessage()
            : friendly(failure));
      } finally {
        phase = "idle";
        busy.set(false);
        status();
      }
    });
  }

  static String friendly(Exception failure) {
    // SocketTimeoutException and SocketException are both IOExceptions, so they must be tested
    // before the generic IOException branch. Closing the listener during accept raises a
    // SocketException, which gives the cancellation message.
    if (failure instanceof SocketTimeoutException) {
      return "Connexion ou réponse expirée. Réessaie depuis nikdono.";
    }
    if (failure instanceof SocketException) {
      return "Connexion annulée. Aucun titre ajouté.";
    }
    // IOExceptions thrown in this class carry French text meant for the user, so their message is
    // passed on.
    if (failure instanceof IOException) return failure.getMessage();
    return "La connexion ChatGPT n’a pas abouti. Réessaie depuis nikdono.";
  }

  void login() throws Exception {
    // Re-parsing the text makes an independent copy, so later puts on config leave it unchanged;
    // it serves the subject check and the rollback.
    JSONObject before = new JSONObject(account.config.toString());
    ServerSocket server = null;
    boolean restore = false;
    try {
      server = new ServerSocket(0, 8,
          InetAddress.getByName("127.0.0.1"));
      listener = server;
      // A one-second accept timeout lets the wait loop check closed, cancelled and the deadline
      // about once a second.
      server.setSoTimeout(1000);
      String redirect = "http://127.0.0.1:" + server.getLocalPort() + "/auth/callback";
      // State ties the callback to this attempt, the nonce is checked inside the ID token, and the
      // verifier stays local until the token exchange; only its SHA-256 digest goes out as
      // code_challenge.
      String state = ChatGPTAccount.random(32);
      String expectedNonce = ChatGPTAccount.random(32);
      String verifier = ChatGPTAccount.random(48);
      String originalClient = account.config.optString("client", "dynamic_agent_client");
      LinkedHashMap<String, String> authorize = new LinkedHashMap<>();
      authorize.put("client_id", originalClient);
      authorize.put("ext_agent_host_id", account.config.getString("host"));
      authorize.put("response_type", "code");
      authorize.put("redirect_uri", redirect);
      authorize.put("scope", ChatGPTAccount.SCOPE);
      authorize.put("resource", ChatGPTAccount.RESOURCE);
      authorize.put("state", state);
      authorize.put("nonce", expectedNonce);
      authorize.put("code_challenge_method", "S256");
      authorize.put("code_challenge", ChatGPTAccount.b64(MessageDigest.getInstance("SHA-256")
          .digest(ChatGPTAccount.bytes(verifier))));
      // A dynamic client sends a name hint; a fixed client with a stored id_token sends it as
      // id_token_hint instead.
      if (originalClient.equals("dynamic_agent_client")) {
        authorize.put("agent_name_hint", "nikdono Android");
      } else if (!account.config.optString("id_token").isEmpty()) {
        authorize.put("id_token_hint", account.config.getString("id_token"));
      }
      Uri uri = Uri.parse("https://auth.openai.com/api/accounts/authorize?" +
          ChatGPTAccount.form(authorize));
      ServerSocket opened = server;
      // If no browser can be started, closing the socket makes the next accept throw, so login
      // ends at once instead of waiting out the deadline.
      activity.runOnUiThread(() -> {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
              Intent.CATEGORY_APP_BROWSER));
          activity.startActivity(intent);
        } catch (Exception failure) {
          error("", "Aucun navigateur disponible pour la connexion officielle.");
          try { opened.close(); } catch (Exception ignored) {}
        }
      });
      // 300000 ms gives the user five minutes to finish in the browser.
      long deadline = System.currentTimeMillis() + 300_000;
      String code = null;
      String callbackClient = null;
      // Wait for the browser to hit the local redirect with the authorization code.
      while (!closed && !cancelled && System.currentTimeMillis() < deadline) {
        try (Socket connection = server.accept()) {
          // Each accepted connection may block on reads for at most five seconds; a read timeout
          // is caught below like an accept timeout and the loop goes on.
          connection.setSoTimeout(5000);
          BufferedReader reader = new BufferedReader(new InputStreamReader(
              connection.getInputStream(), StandardCharsets.UTF_8));
          String request = boundedLine(reader, 16_000);
          // A connection that closes before sending anything is skipped without a reply.
          if (request == null) continue;
          String[] requestParts = request.split(" ");
          Uri callback = Uri.parse("http://127.0.0.1" +
              (requestParts.length > 1 ? requestParts[1] : ""));
          // An invalid request gets a 400 page and the loop keeps waiting, so a stray request does
          // not end the login.
          boolean valid = validCallback(request, state);
          // Headers are read within limits before the reply; too many or too long headers throw an
          // IOException that leaves the loop and fails the login.
          readHeaders(reader);
          byte[] html = ChatGPTAccount.bytes("<!doctype html><meta charset=utf-8><title>nikdono</title><h1>"
              + (valid ? "Reviens dans nikdono" : "Retour de connexion invalide")
              + "</h1><p>" + (valid
              ? "L’application termine la vérification de ton compte ChatGPT."
              : "Réessaie depuis l’application.") + "</p>");
          // Content-Length uses the byte count of the UTF-8 body, which exceeds its character
          // count because of the accented letters.
          connection.getOutputStream().write(ChatGPTAccount.bytes("HTTP/1.1 "
              + (valid ? "200 OK" : "400 Bad Request")
              + "\r\nContent-Type: text/html; charset=utf-8\r\n"
              + "Cache-Control: no-store\r\nContent-Security-Policy: default-src 'none'; frame-ancestors 'none'\r\nX-Content-Type-Options: nosniff\r\nContent-Length: " + html.length
              + "\r\nConnection: close\r\n\r\n"));
          connection.getOutputStream().write(html);
          if (!valid) continue;
          if (callback.getQueryParameter("error") != null) {
            throw new IOException("Autorisation ChatGPT refusée ou annulée.");
          }
          code = callback.getQueryParameter("code");
          callbackClient = callback.getQueryParameter("client_id");
          // With no client_id the original client is assumed. Example: original
          // dynamic_agent_client, callback client_id "abc" and a code are accepted, and "abc" is
          // then used for the exchange.
          if (callbackClient == null) callbackClient = originalClient;
          boolean dynamicCallback = callbackClient.equals("dynamic_agent_client");
          if (dynamicCallback ||
              (!originalClient.equals("dynamic_agent_client") &&
              !callbackClient.equals(originalClient)) || code == null || code.isEmpty()) {
            throw new IOException("Retour de connexion incomplet.");
          }
          break;
        } catch (SocketTimeoutException ignored) {
        }
      }
      // The loop can also end by deadline, cancel or close without a code.
      if (code == null || cancelled) throw new IOException("Connexion expirée ou annulée.");
      phase = "login_exchange";
      status();
      LinkedHashMap<String, String> tokenRequest = new LinkedHashMap<>();
      tokenRequest.put("grant_type", "authorization_code");
      tokenRequest.put("client_id", callbackClient);
      tokenRequest.put("code", code);
      tokenRequest.put("code_verifier", verifier);
      tokenRequest.put("redirect_uri", redirect);
      tokenRequest.put("resource", ChatGPTAccount.RESOURCE);
      JSONObject response = ChatGPTAccount.token(tokenRequest);
      JSONObject claims = account.verify(response.getString("id_token"), callbackClient,
          expectedNonce);
      // For a fixed client the new subject must match the one stored before login, while a dynamic
      // login may switch accounts.
      if (!originalClient.equals("dynamic_agent_client") &&
          !claims.getString("sub").equals(before.optString("subject"))) {
        throw new IOException("Ce retour ne correspond pas au compte sélectionné.");
      }
      // The granted scope string is split on spaces and must include the direct-use scope.
      if (!Arrays.asList(response.optString("scope").split(" "))
          .contains("chatgpt.tokens.use.direct")) {
        throw new IOException("Le forfait ChatGPT n’a pas autorisé les demandes dans nikdono.");
      }
      if (cancelled || closed) throw new IOException("Connexion annulée.");
      account.config.put("client", callbackClient).put("subject", claims.getString("sub"))
          .put("provider", "ChatGPT");
      // From here on a failure rolls the account back to its previous configuration.
      restore = true;
      account.setTokens(response);
      phase = "login_models";
      status();
      // Fetching the models is the last step, so a failure there still rolls the configuration
      // back.
      account.models();
      if (cancelled || closed) throw new IOException("Connexion annulée.");
      server.close();
    } catch (Throwable failure) {
      if (server != null) {
        try {
          server.close();
        } catch (Throwable closing) {
          failure.addSuppressed(closing);
        }
      }
      if (restore && failure instanceof Exception) {
        account.config = before;
        account.save();
      }
      throw failure;
    } finally {
      listener = null;
    }
  }

  /**
   * Reads header lines until a blank line or end of stream, at most 80 lines of 8192 characters
   * each and 32768 characters in total; 80 lines without a blank line count as invalid.
   */
  static void readHeaders(Reader headers) throws IOException {
    int total = 0;
    for (int i = 0; i < 80; i++) {
      String line = boundedLine(headers, 8_192);
      if (line == null || line.isEmpty()) return;
      total += line.length();
      if (total > 32_768) throw new IOException("Retour de connexion trop long.");
    }
    throw new IOException("Retour de connexion invalide.");
  }

  /**
   * Accepts only a three-part GET request line for /auth/callback with a query, no fragment, no
   * repeated query key, and a state equal to the expected one. MessageDigest.isEqual compares in
   * constant time, and any parse or decode error returns false.
   */
  static boolean validCallback(String requestLine, String state) {
    try {
      String[] parts = requestLine.split(" ");
      if (parts.length != 3 || !parts[0].equals("GET") || !parts[1].startsWith("/auth/callback?")) {
        return false;
      }
      URI callback = new URI("http://127.0.0.1" + parts[1]);
      if (!callback.getPath().equals("/auth/callback") || callback.getRawFragment() != null) return false;
      HashMap<String, String> values = new HashMap<>();
      // The -1 limit keeps empty items, so "state=x&" yields an empty key and "state=a&state=a"
      // fails the duplicate check.
      for (String item : callback.getRawQuery().split("&", -1)) {
        String[] pair = item.split("=", 2);
        String key = URLDecoder.decode(pair[0], "UTF-8");
        String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
        if (values.putIfAbsent(key, value) != null) return false;
      }
      return MessageDigest.isEqual(ChatGPTAccount.bytes(state),
          ChatGPTAccount.bytes(values.getOrDefault("state", "")));
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Reads one character at a time up to a newline and drops carriage returns; it returns null only
   * at end of stream with nothing read. With maximum 3, "abc\n" returns "abc" but "abcd\n" throws
   * on reading d.
   */
  static String boundedLine(Reader reader, int maximum) throws IOException {
    StringBuilder output = new StringBuilder();
    while (true) {
      int value = reader.read();
      if (value == -1) return output.length() == 0 ? null : output.toString();
      if (value == '\n') return output.toString().replace("\r", "");
      if (output.length() >= maximum) throw new IOException("Retour de connexion trop long.");
      output.append((char) value);
    }
  }

  /**
   * Setting both flags stops the login loop, closing the listener breaks a blocked accept, and
   * shutdownNow interrupts the worker; from then on send drops every message.
   */
  synchronized void close() {
    closed = true;
    cancelled = true;
    ServerSocket current = listener;
    if (current != null) try { current.close(); } catch (Exception ignored) {}
    worker.shutdownNow();
  }
}
