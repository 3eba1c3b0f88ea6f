/*
 * Drives AudioPlaybackService under Robolectric. A sync intent joins the room that Screen
 * provides. The tests then replace the service's audio with a NativeAudio whose stream lookup
 * always throws, and its transport with a lambda that records commands, and feed room snapshots
 * and audio events straight into the service. The transport answers a null command with a version
 * 1 snapshot and any other command with a version 2 snapshot, so the tests can count what the
 * service sends. hold blocks a pause command until it is released, so one test can see whether a
 * second pause leaves while the first is still pending.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {
  /**
   * Tests read this list through Screen.waitFor while commands are still being added, so additions
   * and reads can happen at the same time.
   */
  private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
  private final CountDownLatch hold = new CountDownLatch(1);
  private ServiceController<AudioPlaybackService> controller;

  /**
   * Counting down first lets a transport call still waiting on hold return before the service is
   * destroyed.
   */
  @After public void release() {
    hold.countDown();
    if (controller != null) controller.destroy();
  }

  /**
   * The intent action is always SYNC; the word passed in travels as the action field inside the
   * JSON data extra, together with the room code and token.
   */
  static Intent sync(String action) throws Exception {
    return new Intent(RuntimeEnvironment.getApplication(), AudioPlaybackService.class).setAction(AudioPlaybackService.SYNC).putExtra("data",
        new JSONObject().put("action", action).put("code", Screen.ROOM).put("token", Screen.TOKEN).put("muted", false).toString());
  }

  /**
   * version decides whether the service keeps or drops the snapshot, and host decides whether this
   * device may control the room.
   */
  static JSONObject room(long version, String track, boolean host) throws Exception {
    return new JSONObject().put("code", Screen.ROOM).put("version", version).put("isHost", host).put("paused", false)
        .put("current", new JSONObject().put("id", track).put("title", "Titre " + track).put("artist", "Artiste").put("source", "youtube").put("sourceId", "Xk3pQ9mZ2aB"));
  }

  /** A service joined to the room whose requests go to a recording transport instead of the host. */
  private AudioPlaybackService joined(Exception failure) throws Exception {
    controller = Robolectric.buildService(AudioPlaybackService.class, sync("sync")).create();
    AudioPlaybackService service = controller.get();
    // The audio the service built on create is closed before it is replaced, so two players are
    // never left open.
    service.audio.close();
    service.audio = new NativeAudio(service::audioEvent, video -> { throw new IOException("pas de flux"); });
    // code and token are ignored. A non-null failure makes every request throw, which the refusal
    // test uses to stand for a refused or unreachable room.
    service.transport = (code, token, command) -> {
      if (failure != null) throw failure;
      if (command == null) return room(1, "item-000001", true);
      sent.add(command);
      // Only a pause command blocks, until the test or release counts hold down.
      if ("pause".equals(command.optString("action"))) hold.await();
      return room(2, "item-000001", true).put("paused", command.optBoolean("paused"));
    };
    // The start command runs only after both swaps, so the join's first request already reaches
    // the recording transport.
    controller.startCommand(0, 1);
    return service;
  }

  /**
   * Follows the whole path: the page posts an audio sync, the activity starts the service, the
   * service plays the room's current track, reports playing to the page and shows the track title
   * in its notification.
   */
  @Test public void audioSyncPlaysTheRoomsTrackAndIsControlledFromItsNotification() throws Exception {
    Screen.rooms();
    // The host plays the stream that NativeAudio accepted (only googlevideo.com reaches the player).
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    Screen screen = new Screen(null).finish();
    screen.post(new JSONObject(sync("sync").getStringExtra("data")).put("type", "audio").toString());
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    controller = Robolectric.buildService(AudioPlaybackService.class, started).create().startCommand(0, 1);
    JSONObject playing = screen.event("audio-state", "\"state\":\"playing\"");
    assertEquals("item-000001", playing.getString("track"));
    assertEquals(Screen.ROOM, playing.getString("code"));
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertEquals("Premier titre", shadowOf(manager).getNotification(AudioPlaybackService.ID).extras.getString("android.title"));
    // The long track plays on through several polls of the room, past the 3 s drift, and never goes back.
    Screen.waitFor(() -> {
      double last = 0;
      for (String message : screen.page.getReceivedMessages()) if (Screen.is(message, "audio-state", "\"state\":\"playing\"")) {
        double position = Screen.parse(message).optDouble("position");
        assertTrue("went back from " + last + " to " + position, position >= last);
        last = position;
      }
      return last > 8;
    });
    // The notification's pause button pauses the room for everyone.
    controller.withIntent(new Intent(RuntimeEnvironment.getApplication(), AudioPlaybackService.class)
        .setAction(AudioPlaybackService.PAUSE)).startCommand(0, 2);
    screen.event("audio-state", "\"state\":\"paused\"");
    screen.post("{\"type\":\"audio\",\"action\":\"stop\"}");
    assertEquals(AudioPlaybackService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  /**
   * Version 5 is kept. Version 4 is older, and ZZ99 is another room, so both are dropped even
   * though they claim host, and canControl stays false. A playback capability on a non-host
   * snapshot then grants control.
   */
  @Test public void olderSnapshotsAndOtherRoomsAreDroppedAndControlNeedsHostOrPlayback() throws Exception {
    AudioPlaybackService service = joined(null);
    service.accept(room(5, "item-000005", false));
    service.accept(room(4, "item-000004", true));
    service.accept(room(9, "item-000009", true).put("code", "ZZ99"));
    assertFalse(service.canControl());
    assertEquals("Titre item-000005", shadowOf(service.notification()).getContentTitle());
    service.accept(room(5, "item-000005", false).put("capabilities", new JSONObject().put("playback", true)));
    assertTrue(service.canControl());
  }

  /**
   * Before the host snapshot, setPaused sends nothing. After it, two setPaused calls send one
   * command, because the first one blocks on hold, and no second command follows once it is
   * released. The command carries the current track as expected.
   */
  @Test public void pauseIsSentByControllersOnlyAndOneAtATime() throws Exception {
    AudioPlaybackService service = joined(null);
    service.accept(room(3, "item-000001", false));
    service.setPaused(true);
    service.accept(room(3, "item-000001", true));
    service.setPaused(true);
    service.setPaused(true);
    Screen.waitFor(() -> sent.size() == 1);
    hold.countDown();
    Screen.settle();
    assertEquals(1, sent.size());
    assertEquals("item-000001", sent.get(0).getString("expected"));
  }

  /**
   * Two identical ended events give a single ended command. An ended event for item-000002, which
   * is not the current track, sends nothing.
   */
  @Test public void anEndIsReportedOncePerTrack() throws Exception {
    AudioPlaybackService service = joined(null);
    service.accept(room(3, "item-000001", true));
    JSONObject ended = new JSONObject().put("type", "audio-state").put("track", "item-000001").put("state", "ended").put("duration", 180.0);
    service.audioEvent(ended);
    service.audioEvent(ended);
    service.audioEvent(new JSONObject(ended.toString()).put("track", "item-000002"));
    Screen.waitFor(() -> sent.size() == 1);
    Screen.settle();
    assertEquals("ended", sent.get(0).getString("action"));
    assertEquals(1, sent.size());
  }

  /**
   * An HTTP 403 makes the service stop itself, while an IOException only changes the notification
   * text and leaves the service running.
   */
  @Test public void refusedRoomEndsTheServiceAndOtherFailuresOnlyWarn() throws Exception {
    AudioPlaybackService service = joined(new AudioPlaybackService.HttpFailure(403));
    Screen.waitFor(() -> shadowOf(service).isStoppedBySelf());
    AudioPlaybackService offline = joined(new IOException("réseau"));
    Screen.waitFor(() -> "Connexion interrompue · reconnexion automatique".equals(shadowOf(offline.notification()).getContentText()));
    assertFalse(shadowOf(offline).isStoppedBySelf());
  }
}
