/*
 * Runs as a foreground service that follows one party room, polling its notifications endpoint
 * every 5 seconds with the code and bearer token from the start intent. onStartCommand validates
 * the pair and stores it in shared preferences; when the code changes, it restarts the poll
 * schedule. poll fetches the JSON status off the main thread and passes it to display. display
 * updates an ongoing music notification and posts a game invitation when a new game id appears.
 * Checks against each poll's captured code and token run under the service lock, so a poll for a
 * replaced room posts nothing.
 */
package com.fenbetia.nikdono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PartyMonitor extends Service {
  /**
   * Preference file holding the followed code and token, the last seen game id and the primed
   * flag.
   */
  static final String PREFS = "party-notifications";
  static final String MUSIC = "party_music";
  static final String GAMES = "party_games";
  static final int MUSIC_ID = 701;
  static final int GAME_ID = 702;
  static final String STOP = "nikdono.stop.party";
  /**
   * Static so that following() works without a service instance; set in onCreate and cleared in
   * onDestroy.
   */
  static volatile boolean running = false;

  private NotificationManager manager;
  private volatile String code = "";
  private volatile String token = "";
  private String lastMusic = "";
  private ScheduledExecutorService executor;

  /**
   * Codes are exactly four uppercase letters or digits; tokens are 20 to 200 URL-safe characters.
   */
  static boolean valid(String code, String token) {
    return code != null && code.matches("[A-Z0-9]{4}")
      && token != null && token.matches("[A-Za-z0-9_-]{20,200}");
  }

  /**
   * True only while the service runs and the stored code matches; code must not be null.
   */
  static boolean following(Context context, String code) {
    return running && code.equals(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("code", ""));
  }

  @Override public void onCreate() {
    super.onCreate();
    manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(MUSIC,
      "Musique et suivi de soirée", NotificationManager.IMPORTANCE_LOW));
    manager.createNotificationChannel(new NotificationChannel(GAMES,
      "Invitations aux jeux", NotificationManager.IMPORTANCE_HIGH));
    running = true;
    executor = Executors.newSingleThreadScheduledExecutor();
  }

  @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the stop action ends the service.
    if (intent == null || STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String nextCode = intent.getStringExtra("code");
    String nextToken = intent.getStringExtra("token");
    if (!valid(nextCode, nextToken)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Computed before code is overwritten; the same code with a new token only updates the token
    // and keeps the running schedule.
    boolean changed = !nextCode.equals(code);
    code = nextCode;
    token = nextToken;
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (changed) {
      manager.cancel(GAME_ID);
      // primed is reset, so the first status for the new room records the current game without
      // announcing it.
      prefs.edit().putString("lastGame", "").putBoolean("primed", false).apply();
    }
    prefs.edit().putString("code", nextCode).putString("token", nextToken).apply();
    if (changed) {
      lastMusic = "";
      // From Android 14 on, a foreground service type must be passed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(MUSIC_ID, music("nikdono · " + nextCode, "Suivi de la soirée activé"),
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else startForeground(MUSIC_ID, music("nikdono · " + nextCode, "Suivi de la soirée activé"));
      // The old executor is replaced, interrupting any running poll, and the new schedule polls
      // immediately.
      executor.shutdownNow();
      executor = Executors.newSingleThreadScheduledExecutor();
      executor.scheduleWithFixedDelay(this::poll, 0, 5, TimeUnit.SECONDS);
    }
    return START_NOT_STICKY;
  }

  private PendingIntent open(boolean games) {
    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("https://music.party.example/s/" + code + (games ? "#jeux" : "")))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Separate request codes keep the music and game PendingIntents distinct; FLAG_UPDATE_CURRENT
    // refreshes the data URL with the current code.
    return PendingIntent.getActivity(this, games ? GAME_ID : MUSIC_ID, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  Notification music(String title, String text) {
    // The stop action delivers STOP back to onStartCommand, which ends the service.
    Intent stop = new Intent(this, PartyMonitor.class).setAction(STOP);
    PendingIntent close = PendingIntent.getService(this, 703, stop,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, MUSIC)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(open(false))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .addAction(new Notification.Action.Builder(null, "Arrêter le suivi", close).build());
    return builder.build();
  }

  synchronized void display(JSONObject status) {
    try {
      // A status for any room but the followed one is ignored.
      if (!running || !code.equals(status.optString("code"))) return;
      JSONObject current = status.optJSONObject("current");
      String title = current == null ? "nikdono · " + status.optString("name", code)
        : current.optString("title", "Musique en cours");
      String text = current == null ? "Aucune musique en cours · Touche pour ouvrir la soirée"
        : current.optString("artist") + " · " + status.optString("name")
          + (status.optBoolean("paused") ? " · En pause" : "");
      String state = title + "\n" + text;
      // Reposts the music notification only when title or text changed; lastMusic holds the last
      // shown pair.
      if (!state.equals(lastMusic)) {
        lastMusic = state;
        manager.notify(MUSIC_ID, music(title, text));
      }
      JSONObject game = status.optJSONObject("game");
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      String identifier = game == null ? "" : game.optString("id");
      // A missing, id-less or finished game removes any invitation still shown.
      if (game == null || identifier.isEmpty() || "finished".equals(game.optString("phase")))
        manager.cancel(GAME_ID);
      // The first status after a room change only records the current game id, so joining mid-game
      // sends no invitation.
      if (!prefs.getBoolean("primed", false)) {
        prefs.edit().putBoolean("primed", true).putString("lastGame", identifier).apply();
        return;
      }
      // Each game id is announced once: with "g1" stored, repeated statuses for g1 post nothing,
      // while a new id "g2" is stored and then announced.
      if (game == null || identifier.isEmpty() || identifier.equals(prefs.getString("lastGame", ""))) return;
      prefs.edit().putString("lastGame", identifier).apply();
      // A finished game's id is still stored, so it is never announced later.
      if ("finished".equals(game.optString("phase"))) return;
      Notification.Builder builder = new Notification.Builder(this, GAMES)
        .setSmallIcon(android.R.drawable.ic_menu_myplaces)
        .setContentTitle(game.optString("name", "Jeu") + " · Rejoins la partie !")
        .setContentText(game.optString("starterName", "Un participant")
          + " vient de lancer un jeu dans " + status.optString("name", code))
        .setContentIntent(open(true))
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_EVENT)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .addAction(new Notification.Action.Builder(null, "Rejoindre la partie", open(true)).build());
      manager.notify(GAME_ID, builder.build());
    } catch (Exception ignored) {}
  }

  private void poll() {
    // Captured once, so the request and the later checks refer to the same room even if
    // onStartCommand changes them meanwhile.
    final String pollCode = code;
    final String pollToken = token;
    if (!valid(pollCode, pollToken) || Thread.currentThread().isInterrupted()) return;
    // With notifications disabled the service stops itself, provided the room is still current.
    if (!manager.areNotificationsEnabled()) {
      synchronized (this) {
        if (running && pollCode.equals(code) && pollToken.equals(token)) stopSelf();
      }
      return;
    }
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL("https://music.party.example/api/rooms/"
        + pollCode + "/notifications").openConnection();
      // Redirects are not followed; a redirect status is not 200 and so counts as a failed poll.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(7000);
      connection.setRequestProperty("Authorization", "Bearer " + pollToken);
      connection.setRequestProperty("Accept", "application/json");
      int status = connection.getResponseCode();
      // Rejected credentials or an unknown room end the following, but only if that room is still
      // the current one.
      if (status == 401 || status == 403 || status == 404) {
        synchronized (this) {
          if (running && pollCode.equals(code) && pollToken.equals(token)) stopSelf();
        }
        return;
      }
      if (status != 200) throw new IOException();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[2048];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // A body over 16 KiB fails the poll.
          if (body.size() + read > 16 * 1024) throw new IOException();
          body.write(buffer, 0, read);
        }
      }
      synchronized (this) {
        if (running && pollCode.equals(code) && pollToken.equals(token)
          && !Thread.currentThread().isInterrupted())
          display(new JSONObject(body.toString("UTF-8")));
      }
    } catch (Exception ignored) {
      synchronized (this) {
        // Shows the reconnecting text once. Setting lastMusic to "offline" blocks repeats and
        // makes the next good status repost the music notification.
        if (running && pollCode.equals(code) && pollToken.equals(token)
          && !Thread.currentThread().isInterrupted() && !"offline".equals(lastMusic)) {
          lastMusic = "offline";
          manager.notify(MUSIC_ID, music("nikdono · " + pollCode,
            "Connexion interrompue · reconnexion automatique…"));
        }
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  @Override public synchronized void onDestroy() {
    // Clears the token and preferences, so following() returns false and a restart needs a new
    // start intent.
    running = false;
    token = "";
    if (executor != null) executor.shutdownNow();
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    manager.cancel(GAME_ID);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
