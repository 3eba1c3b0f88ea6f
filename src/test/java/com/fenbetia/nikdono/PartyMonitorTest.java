/*
 * Tests PartyMonitor, a service that follows a party room and posts a music notification and game
 * alerts. The first test goes through the page: a notifications message makes MainActivity ask for
 * POST_NOTIFICATIONS, and the grant starts the service. Writing a game into the rooms file that
 * Screen.rooms copies into place then brings an alert, and disabling stops the service. The second
 * test calls display directly with status objects to check priming, one alert per game, finished
 * games and foreign rooms. The After hook destroys any service a test built.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PartyMonitorTest {
  private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  /**
   * Set by each test that builds the service so that stop can destroy it; null if no service was
   * built.
   */
  private ServiceController<PartyMonitor> controller;

  @After public void stop() { if (controller != null) controller.destroy(); }

  /**
   * The posted notification with that id, or null if there is none.
   */
  private Notification shown(int id) { return shadowOf(manager).getNotification(id); }

  @Test public void enablingAsksThePermissionThenFollowsTheRoomAndAlertsOncePerNewGame() throws Exception {
    // Resets the rooms file before the activity starts, so the room begins without a game.
    Path rooms = Screen.rooms();
    Screen screen = new Screen(null).finish();
    screen.post(new JSONObject().put("type", "notifications").put("enabled", true).put("code", Screen.ROOM).put("token", Screen.TOKEN).toString());
    // Enabling first asks for the permission.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The grant is passed back through onRequestPermissionsResult, which starts the service.
    screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Robolectric only records the start, so the service is built from the recorded intent and
    // started by hand.
    controller = Robolectric.buildService(PartyMonitor.class, started).create().startCommand(0, 1);
    Screen.waitFor(() -> shown(PartyMonitor.MUSIC_ID) != null && "Premier titre".equals(shown(PartyMonitor.MUSIC_ID).extras.getString("android.title")));
    assertTrue(screen.event("notifications-state", "Suivi de la soirée activé.").getBoolean("enabled"));
    JSONObject all = new JSONObject(Files.readString(rooms));
    // Adds a game in the lobby phase, with a starter name, to the room in the file.
    all.getJSONObject(Screen.ROOM).put("game", new JSONObject().put("id", "g1").put("name", "Blind test").put("phase", "lobby").put("starterName", "Lina"));
    Files.writeString(rooms, all.toString());
    Screen.waitFor(() -> shown(PartyMonitor.GAME_ID) != null);
    // The alert text joins the starter's name and the room name, and a tap opens the room's link
    // at its games fragment.
    assertEquals("Lina vient de lancer un jeu dans Soirée de démonstration", shown(PartyMonitor.GAME_ID).extras.getString("android.text"));
    assertEquals("https://music.party.example/s/AB12#jeux", shadowOf(shown(PartyMonitor.GAME_ID).contentIntent).getSavedIntent().getDataString());
    screen.post("{\"type\":\"notifications\",\"enabled\":false}");
    // Disabling stops the service.
    assertEquals(PartyMonitor.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void firstStatusPrimesEachGameAlertsOnceFinishedGamesAndOtherRoomsStayQuiet() throws Exception {
    // The code must be upper case and the token long enough.
    assertTrue(PartyMonitor.valid("AB12", "abcdefghij_klmnopq-rs"));
    assertFalse(PartyMonitor.valid("ab12", "abcdefghij_klmnopq-rs"));
    assertFalse(PartyMonitor.valid("AB12", "too-short"));
    // A room the host doesn't know: its polls end in 404 and never display.
    controller = Robolectric.buildService(PartyMonitor.class, new Intent().putExtra("code", "ZZ99").putExtra("token", "abcdefghij_klmnopq-rs")).create().startCommand(0, 1);
    // display is called directly below with statuses built in the test.
    PartyMonitor monitor = controller.get();
    JSONObject status = new JSONObject().put("code", "ZZ99").put("name", "Salon");
    // The first status seen only primes its game, so g0 does not alert.
    monitor.display(new JSONObject(status.toString()).put("game", new JSONObject().put("id", "g0").put("name", "Quiz")));
    assertNull(shown(PartyMonitor.GAME_ID));
    // A new game id alerts, and the alert is titled with the game's name.
    monitor.display(new JSONObject(status.toString()).put("game", new JSONObject().put("id", "g1").put("name", "Quiz").put("starterName", "Lina")));
    assertEquals("Quiz · Rejoins la partie !", shown(PartyMonitor.GAME_ID).extras.getString("android.title"));
    // After the alert is cancelled, g1 arrives again and gets no second alert.
    manager.cancel(PartyMonitor.GAME_ID);
    monitor.display(new JSONObject(status.toString()).put("game", new JSONObject().put("id", "g1").put("name", "Quiz")));
    assertNull(shown(PartyMonitor.GAME_ID));
    // A status for another room code brings no alert.
    monitor.display(new JSONObject(status.toString()).put("code", "AB12").put("game", new JSONObject().put("id", "g2").put("name", "Autre")));
    assertNull(shown(PartyMonitor.GAME_ID));
    // A finished game brings no alert.
    monitor.display(new JSONObject(status.toString()).put("game", new JSONObject().put("id", "g3").put("name", "Fini").put("phase", "finished")));
    assertNull(shown(PartyMonitor.GAME_ID));
    // The music notification is titled with the room name.
    assertEquals("nikdono · Salon", shown(PartyMonitor.MUSIC_ID).extras.getString("android.title"));
  }
}
