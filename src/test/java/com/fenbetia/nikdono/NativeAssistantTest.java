/*
 * Drives the in-app assistant through the page's message channel: each test posts "assistant" JSON
 * messages to a Screen and waits for the assistant-state, assistant-list or assistant-error
 * messages sent back. signedIn completes sign-in by following the URL the app opened in the
 * browser, whose 302 redirect leads to the app's callback, so later tests start connected. Other
 * tests check that only one request runs at a time, cancellation and request validation. The rest
 * call static helpers directly: callback validation, bounded line and header reads, and the
 * mapping of exceptions to user messages.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAssistantTest {
  /**
   * Wraps JSON members, given without braces, into an assistant message; "\"action\":\"login\""
   * becomes {"type":"assistant","action":"login"}.
   */
  static void assistant(Screen screen, String fields) {
    screen.post("{\"type\":\"assistant\"," + fields + "}");
  }

  /** The page asks to sign in; the browser goes through the sign-in host back to the app. */
  static Screen signedIn() throws Exception {
    Screen screen = new Screen(null).finish();
    assistant(screen, "\"action\":\"login\"");
    // A one-element array lets the lambda given to waitFor store the intent, since the browser is
    // started asynchronously and has to be polled for.
    Intent[] browser = new Intent[1];
    Screen.waitFor(() -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    assertTrue(browser[0].getDataString().startsWith("https://auth.openai.com/api/accounts/authorize?client_id=dynamic_agent_client&"));
    HttpsURLConnection authorize = (HttpsURLConnection) new URL(browser[0].getDataString()).openConnection();
    // Redirects are turned off so the 302 and its Location header can be read; requesting that
    // Location plays the browser's return to the app.
    authorize.setInstanceFollowRedirects(false);
    assertEquals(302, authorize.getResponseCode());
    HttpURLConnection callback = (HttpURLConnection) new URL(authorize.getHeaderField("Location")).openConnection();
    // The screen is returned without waiting for the connected state; callers wait for it
    // themselves.
    assertEquals(200, callback.getResponseCode());
    return screen;
  }

  @Test public void statusAndDisconnect() throws Exception {
    Screen screen = signedIn();
    // event returns the last matching message, so this passes once any connected state has been
    // sent.
    assertTrue(screen.event("assistant-state", "\"connected\":true").getJSONObject("state").getBoolean("connected"));
    // Counts the messages before the disconnect so the searches below skip earlier states.
    int from = screen.mark();
    assistant(screen, "\"action\":\"disconnect\"");
    // Idle is only searched from the disconnect phase on, so the test also checks that the two
    // states come in that order.
    int disconnecting = screen.next(from, "assistant-state", "\"phase\":\"disconnect\"");
    JSONObject state = screen.received(screen.next(disconnecting, "assistant-state", "\"phase\":\"idle\"")).getJSONObject("state");
    assertFalse(state.getBoolean("connected"));
    assertEquals("", state.getString("model"));
    assertEquals(0, state.getJSONArray("models").length());
  }

  @Test public void signInGoesThroughTheBrowserAndListsTheModels() throws Exception {
    JSONObject state = signedIn().event("assistant-state", "\"connected\":true").getJSONObject("state");
    // Sign-in lists exactly one model, and that model is the selected one.
    assertEquals("stand-in-music", state.getString("model"));
    assertEquals(1, state.getJSONArray("models").length());
  }

  @Test public void signInRunsOneRequestAtATimeAndCancels() throws Exception {
    Screen screen = new Screen(null).finish();
    assistant(screen, "\"action\":\"login\"");
    // Waiting for login_browser makes sure the login is in flight before generate is posted, so
    // generate is refused as busy.
    screen.event("assistant-state", "\"phase\":\"login_browser\"");
    assistant(screen, "\"action\":\"generate\",\"requestId\":\"request-0001\",\"prompt\":\"rock\",\"count\":3");
    // The error carries the refused request's id.
    assertEquals("request-0001", screen.event("assistant-error", "Une demande est déjà en cours.").getString("requestId"));
    assistant(screen, "\"action\":\"cancel\"");
    // Whether the cancel ends the wait for the browser or closes the listener during accept, it
    // says so, then frees the assistant.
    screen.next(screen.next(0, "assistant-error", "annulée"), "assistant-state", "\"busy\":false");
  }

  @Test public void selectionListsTitlesOrSaysWhatWentWrong() throws Exception {
    Screen screen = signedIn();
    screen.event("assistant-state", "\"connected\":true");
    // The list message is found by its request id; its tracks field is one string of "artist —
    // title" lines separated by newlines.
    assistant(screen, "\"action\":\"generate\",\"requestId\":\"request-0002\",\"prompt\":\"années 80\",\"count\":3,\"kids\":true");
    int list = screen.next(0, "assistant-list", "request-0002");
    assertEquals("Daft Punk — One More Time\nStromae — Alors on danse\nChristine and the Queens — Tilted", screen.received(list).getString("tracks"));
    // Each next request waits until the assistant is free again.
    int free = screen.next(list, "assistant-state", "\"busy\":false");
    // 51 is one past the accepted range of 1 to 50, so the request is refused with the range
    // message.
    assistant(screen, "\"action\":\"generate\",\"requestId\":\"request-0003\",\"prompt\":\"rock\",\"count\":51");
    int refused = screen.next(free, "assistant-error", "Choisis une envie musicale et de 1 à 50 titres.");
    free = screen.next(refused, "assistant-state", "\"busy\":false");
    // Only the request id differs from the accepted request, and the request is refused as
    // invalid.
    assistant(screen, "\"action\":\"generate\",\"requestId\":\"bad\",\"prompt\":\"rock\",\"count\":3");
    screen.next(free, "assistant-error", "Demande invalide.");
  }

  /**
   * Only a GET of exactly /auth/callback with a single state equal to the expected one passes; a
   * different value, a repeated state, a longer path, POST, a missing state and another path are
   * each refused.
   */
  @Test public void callbackMustBeTheLoopbackPathWithOneMatchingState() {
    assertTrue(NativeAssistant.validCallback("GET /auth/callback?code=c&state=s1 HTTP/1.1", "s1"));
    assertFalse(NativeAssistant.validCallback("GET /auth/callback?code=c&state=s2 HTTP/1.1", "s1"));
    assertFalse(NativeAssistant.validCallback("GET /auth/callback?state=s1&state=s1 HTTP/1.1", "s1"));
    assertFalse(NativeAssistant.validCallback("GET /auth/callbackx?state=s1 HTTP/1.1", "s1"));
    assertFalse(NativeAssistant.validCallback("POST /auth/callback?state=s1 HTTP/1.1", "s1"));
    assertFalse(NativeAssistant.validCallback("GET /auth/callback?code=c HTTP/1.1", "s1"));
    assertFalse(NativeAssistant.validCallback("GET /favicon.ico HTTP/1.1", "s1"));
  }

  @Test public void linesAndHeadersAreBounded() throws Exception {
    // Ten characters, exactly the limit passed to boundedLine.
    String full = new String(new char[10]).replace('\0', 'a');
    assertEquals(full, NativeAssistant.boundedLine(new StringReader(full + "\nnext"), 10));
    // A CR before the LF is dropped as well.
    assertEquals("crlf", NativeAssistant.boundedLine(new StringReader("crlf\r\n"), 10));
    // Text without a final newline is still returned, and an empty reader gives null.
    assertEquals("tail", NativeAssistant.boundedLine(new StringReader("tail"), 10));
    assertNull(NativeAssistant.boundedLine(new StringReader(""), 10));
    // Eleven characters before the newline exceed the limit of 10 and throw IOException.
    try { NativeAssistant.boundedLine(new StringReader(full + "a\n"), 10); fail(); } catch (IOException expected) { }
    // A blank line ends the headers, so the body after it does not cause a failure.
    NativeAssistant.readHeaders(new StringReader("Host: x\r\n\r\nbody"));
    StringBuilder many = new StringBuilder();
    // Eighty short header lines are refused.
    for (int i = 0; i < 80; i++) many.append("H: v\n");
    try { NativeAssistant.readHeaders(new StringReader(many.toString())); fail(); } catch (IOException expected) { }
    StringBuilder large = new StringBuilder();
    // Five lines of 8000 characters each, 40 000 in all, are refused.
    for (int i = 0; i < 5; i++) large.append(new String(new char[8000]).replace('\0', 'h')).append('\n');
    try { NativeAssistant.readHeaders(new StringReader(large.toString())); fail(); } catch (IOException expected) { }
  }

  /**
   * An IOException's own message is passed through as it is; a timeout, a SocketException and any
   * other failure each get a fixed message of their own.
   */
  @Test public void friendlyTellsTimeoutsCancelsAndOtherFailuresApart() {
    assertEquals("Connexion ou réponse expirée. Réessaie depuis nikdono.", NativeAssistant.friendly(new SocketTimeoutException()));
    assertEquals("Connexion annulée. Aucun titre ajouté.", NativeAssistant.friendly(new SocketException()));
    assertEquals("Demande invalide.", NativeAssistant.friendly(new IOException("Demande invalide.")));
    assertEquals("La connexion ChatGPT n’a pas abouti. Réessaie depuis nikdono.", NativeAssistant.friendly(new IllegalStateException()));
  }
}
