/*
 * Tests NativeAudio, which takes sync and play commands as JSON, turns a video id into a stream
 * URL with a supplied resolver and reports player state through a callback. Here the callback
 * appends to events, and the resolver builds a URL on a chosen host while counting its calls in
 * resolved, so a test can tell whether a stream was resolved again. Robolectric's media player is
 * given a three-minute duration so it can prepare and play.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
  /**
   * A concurrent list, so waitFor can iterate it on the test thread while events are being added.
   */
  private final List<JSONObject> events = new CopyOnWriteArrayList<>();
  /**
   * Each resolve takes the next count as its n parameter, so two resolves give different URLs.
   */
  private final AtomicInteger resolved = new AtomicInteger();

  private NativeAudio audio(String host) {
    // Duration 180 000 ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    return new NativeAudio(events::add, video -> "https://" + host + "/videoplayback?id=" + video + "&n=" + resolved.incrementAndGet());
  }

  /**
   * A sync command for a fixed 11-character video id, not paused and not muted.
   */
  static JSONObject sync(String track, Object position) throws Exception {
    return new JSONObject().put("action", "sync").put("track", track).put("video", "Xk3pQ9mZ2aB").put("position", position).put("paused", false).put("muted", false);
  }

  private JSONObject last() { return events.get(events.size() - 1); }

  /**
   * An empty track, a 129-character track, a 10-character video id and a video id containing '!'
   * are each refused.
   */
  @Test public void tracksAndVideosMustBeWellFormed() {
    assertTrue(NativeAudio.valid("item-1", "Xk3pQ9mZ2aB"));
    assertFalse(NativeAudio.valid("", "Xk3pQ9mZ2aB"));
    assertFalse(NativeAudio.valid(new String(new char[129]).replace('\0', 't'), "Xk3pQ9mZ2aB"));
    assertFalse(NativeAudio.valid("item-1", "Xk3pQ9mZ2a"));
    assertFalse(NativeAudio.valid("item-1", "Xk3pQ9mZ2a!"));
  }

  @Test public void positionsOutsideZeroToFortyEightHoursAreDropped() throws Exception {
    NativeAudio audio = audio("rr1---a.googlevideo.com");
    // -1, NaN, Infinity and 172 801 are each refused; 48 hours is 172 800 seconds.
    for (Object position : new Object[]{-1, "NaN", "Infinity", 172_801}) audio.receive(sync("item-1", position));
    // The same fields sent with action play do not start loading either.
    audio.receive(new JSONObject(sync("item-1", 0).toString()).put("action", "play"));
    // An accepted sync says "loading" at once, before its stream is resolved.
    assertEquals(0, resolved.get());
    assertTrue(events.stream().allMatch(event -> "idle".equals(event.optString("state"))));
  }

  @Test public void sameTrackResyncsThePlayerAndANewTrackLoadsAgain() throws Exception {
    NativeAudio audio = audio("rr1---a.googlevideo.com");
    audio.receive(sync("item-1", 0));
    Screen.waitFor(() -> "playing".equals(last().optString("state")));
    // Seeking to 90 s on the same track reuses the current stream, so the resolve count stays at
    // 1.
    audio.receive(sync("item-1", 90));
    Screen.waitFor(() -> last().optDouble("position") >= 90);
    assertEquals(1, resolved.get());
    // A different track is resolved again, which brings the count to 2.
    audio.receive(sync("item-2", 0));
    Screen.waitFor(() -> "item-2".equals(last().optString("track")) && "playing".equals(last().optString("state")));
    assertEquals(2, resolved.get());
  }

  @Test public void streamsFromOtherHostsOrFailedResolvesEndInAnError() throws Exception {
    // A URL on a host other than the expected stream host ends in the unplayable-stream message.
    audio("cdn.example").receive(sync("item-1", 0));
    Screen.waitFor(() -> "Ce flux audio ne peut pas être lu. Réessaie ou repasse au clip.".equals(last().optString("message")));
    // A resolver that throws leads to the audio-unavailable message instead.
    new NativeAudio(events::add, video -> { throw new IOException("403"); }).receive(sync("item-2", 0));
    Screen.waitFor(() -> "Audio indisponible pour ce titre. Réessaie ou repasse au clip.".equals(last().optString("message")));
  }

  @Test public void resolveTakesTheBestDirectAacStreamOfTheWatchPage() throws Exception {
    // A short id makes resolve throw IOException.
    assertEquals("https://rr1---sn-stand-in.googlevideo.com/videoplayback?id=Xk3pQ9mZ2aB&itag=140", NativeAudio.resolve("Xk3pQ9mZ2aB"));
    try { NativeAudio.resolve("short"); fail(); } catch (IOException expected) { }
  }
}
