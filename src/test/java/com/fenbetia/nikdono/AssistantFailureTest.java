/*
 * Checks AssistantFailure's static helpers as plain functions: parse builds a failure from an HTTP
 * status, a response body and a Retry-After header, and exception builds one from any thrown
 * error. The tests compare only the resulting kind, code, message ending and retry delay, with no
 * Android runtime involved.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.junit.Test;

public class AssistantFailureTest {
  /**
   * Passes a null Retry-After, so only the status and the body can decide the kind.
   */
  static String kind(int status, String body) { return AssistantFailure.parse(status, body, null).kind; }

  /**
   * A recognised body outranks the status: invalid_grant gives auth even with 429. Bodies with
   * nothing recognisable fall back on the status: 429 gives quota_unknown, 503 temporary, 400
   * request, 401 auth, and 413 payload even when the body is not JSON.
   */
  @Test public void parseTakesTheFirstMatchingKind() {
    assertEquals("auth", kind(429, "{\"error\":\"invalid_grant\"}"));
    assertEquals("auth", kind(400, "{\"error\":\"invalid_client\",\"error_description\":\"image\"}"));
    assertEquals("plan", kind(403, "{\"error\":{\"code\":\"subscription_sharing_denied\"}}"));
    assertEquals("context", kind(400, "{\"error\":{\"message\":\"Maximum context length reached\"}}"));
    assertEquals("payload", kind(413, "not json"));
    assertEquals("quota", kind(429, "{\"error\":{\"code\":\"insufficient_quota\"}}"));
    assertEquals("auth", kind(401, ""));
    assertEquals("model", kind(400, "{\"response\":{\"error\":{\"code\":\"model_not_found\"}}}"));
    assertEquals("image", kind(400, "{\"error\":{\"detail\":\"Invalid IMAGE data\"}}"));
    assertEquals("rate", kind(429, "{\"error\":{\"type\":\"rate_limit_exceeded\"}}"));
    assertEquals("quota_unknown", kind(429, "{}"));
    assertEquals("temporary", kind(503, "{}"));
    assertEquals("request", kind(400, "{}"));
    // A code holding a space and '!' is not kept; the code becomes http_ plus the status, and the
    // message ends with that code and the status in brackets.
    AssistantFailure failure = AssistantFailure.parse(400, "{\"error\":{\"code\":\"bad code!\"}}", null);
    assertEquals("http_400", failure.code);
    assertTrue(failure.getMessage().endsWith("[http_400 / HTTP 400] Aucun titre ajouté."));
  }

  /**
   * The header is read as whole seconds first: 30 gives 30000 ms, 0 is raised to 500 ms and 999999
   * is capped at 86400000 ms, one day. An HTTP date a minute ahead gives the time left, a past
   * date gives 500 ms, and an unreadable or missing header gives 750 ms.
   */
  @Test public void retryAfterTakesSecondsThenADateElseWaitsBriefly() {
    assertEquals(30_000, AssistantFailure.parse(429, "{}", "30").retryMs);
    assertEquals(500, AssistantFailure.parse(429, "{}", "0").retryMs);
    assertEquals(86_400_000, AssistantFailure.parse(429, "{}", "999999").retryMs);
    long dated = AssistantFailure.parse(429, "{}", ZonedDateTime.now().plusSeconds(60).format(DateTimeFormatter.RFC_1123_DATE_TIME)).retryMs;
    // The lower bound leaves room for the seconds lost while formatting the date and running
    // parse.
    assertTrue(dated > 50_000 && dated <= 60_000);
    assertEquals(500, AssistantFailure.parse(429, "{}", ZonedDateTime.now().minusDays(1).format(DateTimeFormatter.RFC_1123_DATE_TIME)).retryMs);
    assertEquals(750, AssistantFailure.parse(429, "{}", "soon").retryMs);
    assertEquals(750, AssistantFailure.parse(429, "{}", null).retryMs);
  }

  /**
   * An AssistantFailure passes through as the same object, and for an IOException its message text
   * alone decides between auth and network.
   */
  @Test public void exceptionKeepsFailuresAndSortsTheRest() {
    AssistantFailure failure = AssistantFailure.parse(429, "{}", "30");
    assertSame(failure, AssistantFailure.exception(failure));
    assertEquals("tls", AssistantFailure.exception(new SSLException("handshake")).kind);
    assertEquals("auth", AssistantFailure.exception(new IOException("Reconnecte ton compte ChatGPT.")).kind);
    assertEquals("response", AssistantFailure.exception(new JSONException("x")).kind);
    AssistantFailure network = AssistantFailure.exception(new IOException());
    assertEquals("network", network.kind);
    assertEquals(750, network.retryMs);
  }
}
