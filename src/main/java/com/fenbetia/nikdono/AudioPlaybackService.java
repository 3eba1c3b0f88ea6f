/*
 * Keeps a party room's audio playing in the background as a foreground media service. A start
 * intent carries a JSON sync command with a room code and token; the service then polls the room
 * every two seconds on a single-thread executor and posts each snapshot to the main-thread
 * handler. Accepted snapshots go through applyRoom, which sends a sync command to the native
 * player and refreshes the notification and media session. Player events come back through
 * audioEvent, which may send end-of-track and activity commands through action. An epoch counter,
 * raised on each room change and on destroy, lets late network replies for an older room be
 * dropped.
 */
package com.fenbetia.nikdono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Service d'avant-plan qui garde la synchronisation de la soirée et le lecteur audio actifs. */
public final class AudioPlaybackService extends Service {
    static final String STOP = "nikdono.audio.stop";
    static final String PAUSE = "nikdono.audio.pause";
    static final String MUTE = "nikdono.audio.mute";
    static final String SYNC = "nikdono.audio.sync";
    static final String CHANNEL = "nikdono_audio";
    static final int ID = 711;
    private static final int HTTP_TIMEOUT = 7000;
    /**
     * Set to this instance in onCreate. It is cleared on destroy only if it still points here, so
     * a newer instance is not wiped out.
     */
    static volatile AudioPlaybackService active;
    /**
     * Receives copies of the player state from publishState and one final stopped message from
     * onDestroy. It is set to null on destroy.
     */
    static Consumer<JSONObject> observer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NotificationManager manager;
    private ScheduledExecutorService network;
    NativeAudio audio;
    private PowerManager.WakeLock transition;
    private AudioManager audioManager;
    private AudioFocusRequest focus;
    private MediaSession session;
    private BroadcastReceiver noisy;
    private JSONObject room;
    private JSONObject lastAudio;
    /**
     * Starts at -5000 so that the first end report always passes the five-second throttle in
     * audioEvent: now - (-5000) is at least 5000.
     */
    private long lastEndAttempt = -5000;
    private volatile String code = "";
    private volatile String token = "";
    private String notice = "";
    private String lastNotification = "";
    private String heartbeatTrack = "";
    private String ending = "";
    /**
     * Raised whenever the bound room changes or the service is destroyed. Network callbacks
     * compare it with the value captured before their request.
     */
    private volatile long epoch;
    private long lastHeartbeat;
    /**
     * Starts at -1 so that any first reported position counts as progress.
     */
    private double heartbeatPosition = -1;
    private long roomAcceptedAt;
    /**
     * muted starts true, so no audio is heard until a command unmutes it. focusLost is true
     * whenever audio focus is not fully held. pausePending allows only one pause request in flight
     * at a time.
     */
    private boolean muted = true, focusLost, pausePending;
    private volatile boolean closed;

    /**
     * Network calls go through this field rather than calling request directly, so the request
     * path can be swapped. By default it uses the HTTPS request below.
     */
    Transport transport = AudioPlaybackService::request;

    /**
     * Carries the HTTP status so that poll can tell an authorisation or missing-room reply (401,
     * 403, 404) from a passing failure.
     */
    static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int code) {
            super("HTTP " + code);
            status = code;
        }
    }

    interface Transport {
        JSONObject request(String code, String token, JSONObject command) throws Exception;
    }

    /**
     * Package-private factory for the player. Player events are routed to audioEvent.
     */
    NativeAudio makeAudio() {
        return new NativeAudio(this, this::audioEvent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Lecture audio de la soirée", NotificationManager.IMPORTANCE_LOW));
        network = Executors.newSingleThreadScheduledExecutor();
        audio = makeAudio();
        transition = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nikdono:audio-transition");
        // Not reference counted, so one release frees the lock however many times applyRoom and
        // audioEvent have acquired it.
        transition.setReferenceCounted(false);
        audioManager = getSystemService(AudioManager.class);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> {
                    // Any change other than a full gain, including a transient loss, counts as
                    // lost. applyRoom then reports the player as paused, but only while it is
                    // unmuted.
                    focusLost = change != AudioManager.AUDIOFOCUS_GAIN;
                    applyRoom();
                }).build();
        session = new MediaSession(this, "nikdono audio");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                setPaused(true);
            }

            @Override
            public void onPlay() {
                setPaused(false);
            }

            @Override
            public void onStop() {
                stopSelf();
            }
        });
        session.setActive(true);
        noisy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Audio becoming noisy mutes playback rather than pausing the room. The player
                // stays in sync, but silently.
                muted = true;
                applyRoom();
            }
        };
        // From Android 13 the receiver must be registered with an export flag. It is registered as
        // not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which comes from a system restart, or an explicit STOP action ends the
        // service.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (PAUSE.equals(intent.getAction())) {
            // Notification buttons that arrive before any room is bound stop the service instead
            // of acting on nothing.
            if (code.isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if (room != null) {
                // If focus was lost while the room is playing, pressing pause only tries to win
                // focus back locally. It does not pause the room for everyone.
                if (focusLost && !room.optBoolean("paused")) {
                    gainFocus();
                    applyRoom();
                } else {
                    setPaused(!room.optBoolean("paused"));
                }
            }
            return START_NOT_STICKY;
        }
        if (MUTE.equals(intent.getAction())) {
            if (code.isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
            muted = !muted;
            focusLost = false;
            if (!muted) {
                gainFocus();
            } else {
                audioManager.abandonAudioFocusRequest(focus);
            }
            applyRoom();
            return START_NOT_STICKY;
        }
        try {
            // A missing "data" extra or malformed JSON throws here. The catch block below then
            // stops the service if no room is bound yet.
            JSONObject command = new JSONObject(intent.getStringExtra("data"));
            if ("mute".equals(command.optString("action"))) {
                if (code.isEmpty()) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                muted = command.optBoolean("muted", true);
                focusLost = false;
                if (muted) {
                    audioManager.abandonAudioFocusRequest(focus);
                } else {
                    gainFocus();
                }
                applyRoom();
                return START_NOT_STICKY;
            }
            String nextCode = command.optString("code");
            String nextToken = command.optString("token");
            // Only a valid code and token with the action "sync" go further. Anything else is
            // ignored, or stops the service when no room is bound yet.
            if (!PartyMonitor.valid(nextCode, nextToken) || !"sync".equals(command.optString("action"))) {
                if (code.isEmpty()) {
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
            // A new token for the same code also counts as a new room, so all state is reset.
            boolean newRoom = !nextCode.equals(code) || !nextToken.equals(token);
            if (newRoom) {
                // Raising the epoch makes in-flight poll and action replies for the previous room
                // be discarded when they reach the main thread.
                epoch++;
                pausePending = false;
                lastEndAttempt = -5000;
                heartbeatTrack = "";
                heartbeatPosition = -1;
                audio.stop();
                room = null;
                lastAudio = null;
                code = nextCode;
                token = nextToken;
                muted = command.optBoolean("muted", true);
                ending = "";
                notice = "Connexion à la soirée…";
                if (!muted) {
                    gainFocus();
                }
            }
            Notification notification = notification();
            // From API 29 the media-playback foreground type must be given explicitly.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID, notification);
            }
            if (newRoom) {
                // Replacing the executor cancels the old poll loop. With a fixed delay, the first
                // poll runs at once and each later one starts two seconds after the previous one
                // ends, so slow requests never overlap.
                network.shutdownNow();
                network = Executors.newSingleThreadScheduledExecutor();
                network.scheduleWithFixedDelay(this::poll, 0, 2, TimeUnit.SECONDS);
            }
            publishState();
        } catch (Exception error) {
            if (code.isEmpty()) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    private void gainFocus() {
        // focusLost stays true unless the request is granted immediately.
        focusLost = audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * A null command sends a GET to the room URL. Otherwise it sends a POST of the command to
     * ".../action", and the reply's "room" object is unwrapped. Redirects are not followed, so any
     * non-200 status, including 3xx, throws HttpFailure.
     */
    static JSONObject request(String code, String token, JSONObject command) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://music.party.example/api/rooms/" + code + (command == null ? "" : "/action")).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(HTTP_TIMEOUT);
        connection.setReadTimeout(HTTP_TIMEOUT);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (command != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(command.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new HttpFailure(status);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size check runs before each write. For example, 2,090,000 bytes already
                    // stored plus an 8,192-byte read comes to 2,098,192, which is over 2,097,152
                    // and throws.
                    if (bytes.size() + read > 2 * 1024 * 1024) {
                        throw new IOException("Response too large");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            return command == null ? json : json.getJSONObject("room");
        } finally {
            // Runs on success and on every failure path, so the connection is always released.
            connection.disconnect();
        }
    }

    private void poll() {
        // Code, token and epoch are captured before the request, so the reply is checked against
        // the room that was current when it was sent.
        long sentEpoch = epoch;
        String sentCode = code;
        String sentToken = token;
        if (closed || !PartyMonitor.valid(sentCode, sentToken)) {
            return;
        }
        try {
            JSONObject snapshot = transport.request(sentCode, sentToken, null);
            main.post(() -> {
                if (!closed && sentEpoch == epoch) {
                    accept(snapshot);
                }
            });
        } catch (Exception error) {
            main.post(() -> {
                if (closed || sentEpoch != epoch) {
                    return;
                }
                // Unauthorised, forbidden or missing-room replies end the service. Other errors
                // keep the poll loop running and only show a reconnecting notice.
                if (error instanceof HttpFailure && ((HttpFailure) error).status == 401
                        || error instanceof HttpFailure && ((HttpFailure) error).status == 403
                        || error instanceof HttpFailure && ((HttpFailure) error).status == 404) {
                    stopSelf();
                    return;
                }
                notice = "Connexion interrompue · reconnexion automatique";
                showNotification();
            });
        }
    }

    /**
     * Control is granted to the host, or to any member whose capabilities object has "playback"
     * set to true.
     */
    boolean canControl() {
        return room != null && (room.optBoolean("isHost") || room.optJSONObject("capabilities") != null
                && room.optJSONObject("capabilities").optBoolean("playback"));
    }

    void accept(JSONObject nextRoom) {
        // Drops snapshots for another room code or with a lower version than the one held. An
        // equal version is still accepted.
        if (!code.equals(nextRoom.optString("code"))
                || room != null && nextRoom.optLong("version") < room.optLong("version")) {
            return;
        }
        room = nextRoom;
        // The acceptance time lets applyRoom move the server position forward by the time elapsed
        // locally.
        roomAcceptedAt = SystemClock.elapsedRealtime();
        notice = "";
        applyRoom();
    }

    void applyRoom() {
        if (closed || room == null) {
            return;
        }
        try {
            JSONObject item = room.optJSONObject("current");
            // With no current item, or a source other than the one the player handles, playback
            // stops and the wake lock is freed.
            if (item == null || !"youtube".equals(item.optString("source"))) {
                audio.stop();
                lastAudio = null;
                if (transition.isHeld()) {
                    transition.release();
                }
                notice = item == null ? "En attente de la prochaine musique" : "Ce titre ne peut pas être lu en audio";
                showNotification();
                return;
            }
            // The 60-second wake lock is taken only when playback should start a track the player
            // has not yet reported. audioEvent releases it once the track plays or fails.
            if (!room.optBoolean("paused")
                    && (lastAudio == null || !item.optString("id").equals(lastAudio.optString("track")))) {
                transition.acquire(60_000);
            }
            audio.receive(new JSONObject()
                    .put("action", "sync")
                    .put("track", item.optString("id"))
                    .put("video", item.optString("sourceId"))
                    .put("position", room.optDouble("position", 0) + (room.optBoolean("paused")
                            ? 0 : Math.max(0,
                            SystemClock.elapsedRealtime() - roomAcceptedAt) / 1000.0))
                    .put("paused", room.optBoolean("paused") || focusLost && !muted)
                    .put("muted", muted)
                    .put("volume", room.optInt("volume", 100)));
            showNotification();
            publishState();
        } catch (Exception ignored) {
        }
    }

    void setPaused(boolean paused) {
        // Resuming locally re-requests focus even when the user cannot control the room. The
        // server request is sent only with control, a current item, no request already pending,
        // and a real change of state.
        if (!paused && !muted) {
            gainFocus();
            applyRoom();
        }
        if (pausePending || !canControl() || room.optJSONObject("current") == null
                || room.optBoolean("paused") == paused) {
            return;
        }
        pausePending = true;
        try {
            // The current item's id goes with the request as "expected".
            action(new JSONObject().put("action", "pause").put("paused", paused)
                    .put("expected", room.optJSONObject("current").optString("id")), true);
        } catch (Exception ignored) {
            // If the command cannot be built, the flag is cleared so that later pause requests are
            // not blocked.
            pausePending = false;
        }
    }

    /**
     * Queued on the same single-thread executor as polls, so commands and polls never run at once.
     * A reply is treated like a poll snapshot through accept. On failure, a pending pause is
     * cleared, and a failed end report clears ending so the track can be reported again after the
     * five-second throttle.
     */
    private void action(JSONObject command, boolean pause) {
        long sentEpoch = epoch;
        String sentCode = code;
        String sentToken = token;
        network.execute(() -> {
            try {
                JSONObject snapshot = transport.request(sentCode, sentToken, command);
                main.post(() -> {
                    if (!closed && sentEpoch == epoch) {
                        if (pause) {
                            pausePending = false;
                        }
                        accept(snapshot);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!closed && sentEpoch == epoch) {
                        if (pause) {
                            pausePending = false;
                        }
                        if ("ended".equals(command.optString("action"))) {
                            ending = "";
                        }
                        notice = "Commande non appliquée · vérifie la connexion et tes droits";
                        showNotification();
                    }
                });
            }
        });
    }

    void audioEvent(JSONObject state) {
        if (closed) {
            return;
        }
        JSONObject current = room == null ? null : room.optJSONObject("current");
        // Events for any track other than the room's current item are ignored, including events
        // from a track the room has already moved past.
        if (current == null || !current.optString("id").equals(state.optString("track"))) {
            return;
        }
        if (transition != null && transition.isHeld() && ("playing".equals(state.optString("state"))
                || "error".equals(state.optString("state")))) {
            transition.release();
        }
        lastAudio = state;
        publishState();
        showNotification();
        if (room == null || room.optJSONObject("current") == null
                || !room.optJSONObject("current").optString("id").equals(state.optString("track"))) {
            return;
        }
        try {
            long now = SystemClock.elapsedRealtime();
            // An end is reported only with control, only once per track (tracked by ending), and
            // at least five seconds after the previous attempt.
            if ((state.optBoolean("ended") || "ended".equals(state.optString("state"))) && canControl()
                    && !ending.equals(state.optString("track")) && now - lastEndAttempt >= 5000) {
                lastEndAttempt = now;
                transition.acquire(60_000);
                ending = state.optString("track");
                action(new JSONObject().put("action", "ended").put("expected", ending)
                        .put("duration", state.optDouble("duration")), false);
            }
            double position = state.optDouble("position");
            // While playing, a heartbeat check runs every 15 s or on a track change. It is sent
            // only for a new track or for progress of more than 0.2 s. For example, going from
            // 40.0 to 40.1 s is skipped, but the timestamp and position are still recorded.
            if (!room.optBoolean("paused") && "playing".equals(state.optString("state"))
                    && (now - lastHeartbeat >= 15000 || !heartbeatTrack.equals(state.optString("track")))) {
                if (!heartbeatTrack.equals(state.optString("track")) || position > heartbeatPosition + .2) {
                    action(new JSONObject().put("action", "music_activity")
                            .put("expected", state.optString("track")).put("position", position), false);
                }
                lastHeartbeat = now;
                heartbeatTrack = state.optString("track");
                heartbeatPosition = position;
            }
        } catch (Exception ignored) {
        }
    }

    private void publishState() {
        // The copy keeps the observer from changing lastAudio. It is stamped with the room code
        // and mute flag, and "ended" is forced to false.
        if (observer == null || lastAudio == null) {
            return;
        }
        try {
            JSONObject copy = new JSONObject(lastAudio.toString());
            copy.put("background", true).put("code", code).put("muted", muted).put("ended", false);
            observer.accept(copy);
        } catch (Exception ignored) {
        }
    }

    /**
     * Distinct request codes (712 to 714) keep the three notification PendingIntents from
     * replacing each other.
     */
    private PendingIntent command(String action, int request) {
        return PendingIntent.getService(this, request, new Intent(this, AudioPlaybackService.class)
                .setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Notification notification() {
        JSONObject item = room == null ? null : room.optJSONObject("current");
        String title = item == null ? "nikdono · " + code : item.optString("title", "Musique");
        boolean paused = room == null || room.optBoolean("paused") || focusLost && !muted;
        // A player error message is shown only when it belongs to the current item.
        String error = lastAudio != null && item != null && item.optString("id").equals(lastAudio.optString("track"))
                && "error".equals(lastAudio.optString("state")) ? lastAudio.optString("message") : "";
        // The text shown is chosen in this order: the player error, the notice, "En attente" when
        // there is no item, and otherwise the artist with pause and mute markers.
        String text = !error.isEmpty() ? error : !notice.isEmpty() ? notice : item == null ? "En attente"
                : item.optString("artist") + (paused ? " · En pause" : "") + (muted ? " · Son coupé" : "");
        PendingIntent content = PendingIntent.getActivity(this, ID,
                new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://music.party.example/s/" + code))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(text)
                .setContentIntent(content).setCategory(Notification.CATEGORY_TRANSPORT).setOngoing(true)
                .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC);
        // With the pause button, the compact view shows actions 0, 1 and 2. Without it, it shows
        // mute and stop at indices 0 and 1.
        boolean compactPause = canControl();
        if (compactPause) {
            builder.addAction(new Notification.Action.Builder(null, paused ? "Reprendre" : "Pause",
                    command(PAUSE, 712)).build());
        }
        builder.addAction(new Notification.Action.Builder(null, muted ? "Activer le son" : "Couper le son",
                command(MUTE, 713)).build());
        builder.addAction(new Notification.Action.Builder(null, "Arrêter l’audio", command(STOP, 714)).build());
        builder.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(compactPause ? new int[]{0, 1, 2} : new int[]{0, 1}));
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, item == null ? "" : item.optString("artist")).build());
        updatePlaybackState();
        return builder.build();
    }

    private void updatePlaybackState() {
        if (session == null) {
            return;
        }
        JSONObject item = room == null ? null : room.optJSONObject("current");
        boolean current = item != null && lastAudio != null && item.optString("id").equals(lastAudio.optString("track"));
        boolean paused = room == null || room.optBoolean("paused") || focusLost && !muted;
        String actual = current ? lastAudio.optString("state") : "loading";
        // No item means stopped, and a paused room or lost focus means paused. Otherwise the
        // player state is used, and a state not yet reported for this track counts as buffering.
        int playback = item == null ? PlaybackState.STATE_STOPPED
                : paused ? PlaybackState.STATE_PAUSED
                : "error".equals(actual) ? PlaybackState.STATE_ERROR
                : "ended".equals(actual) ? PlaybackState.STATE_STOPPED
                : "playing".equals(actual) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_BUFFERING;
        // The player reports its position in seconds; the session expects milliseconds, so 12.345
        // s becomes 12345.
        long position = current ? Math.max(0L, (long) (lastAudio.optDouble("position", 0) * 1000)) : 0;
        long actions = PlaybackState.ACTION_STOP;
        if (canControl()) {
            actions |= PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
        }
        session.setPlaybackState(new PlaybackState.Builder().setActions(actions)
                .setState(playback, position, playback == PlaybackState.STATE_PLAYING ? 1f : 0f).build());
    }

    private void showNotification() {
        if (code.isEmpty()) {
            return;
        }
        updatePlaybackState();
        JSONObject item = room == null ? null : room.optJSONObject("current");
        // The notification is posted again only when one of these fields changes. Position is left
        // out, so regular progress events do not repost it.
        String signature = (item == null ? "" : item.optString("id")) + ":" + (room != null && room.optBoolean("paused"))
                + ":" + muted + ":" + focusLost + ":" + canControl() + ":" + notice + ":"
                + (lastAudio == null ? "" : lastAudio.optString("state"));
        if (!signature.equals(lastNotification)) {
            lastNotification = signature;
            manager.notify(ID, notification());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent root) {
        // La lecture audio est un service d'avant-plan volontaire : retirer l'interface ne l'interrompt pas.
    }

    @Override
    public void onDestroy() {
        // The observer is told first, while code still names the room that is stopping.
        if (observer != null) {
            try {
                observer.accept(new JSONObject().put("type", "audio-state").put("stopped", true)
                        .put("background", true).put("code", code));
            } catch (Exception ignored) {
            }
        }
        // closed and the raised epoch make any callbacks still queued, or replies still arriving,
        // do nothing.
        closed = true;
        epoch++;
        if (active == this) {
            active = null;
        }
        if (network != null) {
            network.shutdownNow();
        }
        if (audio != null) {
            audio.close();
        }
        if (transition != null && transition.isHeld()) {
            transition.release();
        }
        if (session != null) {
            session.release();
        }
        if (audioManager != null && focus != null) {
            audioManager.abandonAudioFocusRequest(focus);
        }
        if (noisy != null) {
            try {
                unregisterReceiver(noisy);
            } catch (Exception ignored) {
            }
        }
        token = "";
        observer = null;
        // Clears the posted reply handlers left for the main thread.
        main.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
