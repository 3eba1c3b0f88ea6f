/*
 * Plays a video's audio track natively. It follows sync messages that carry the wanted track,
 * position, pause, mute and volume, and reports its own state as JSON events. receive validates a
 * sync message and updates the wanted state. When the track or video changes, it resets the player
 * and hands the id to a single worker thread, which resolves a stream URL. The result is posted
 * back to the main looper, where prepare builds a MediaPlayer and apply steers it toward the
 * wanted position. A generation counter makes callbacks from superseded requests do nothing, and a
 * ticker emits state every 500 ms until close.
 */
package com.fenbetia.nikdono;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;

final class NativeAudio {
  /**
   * Turns a video id into a playable stream URL; it runs on the worker thread, and any exception
   * it throws becomes a user-facing failure.
   */
  interface Resolver { String resolve(String videoId) throws Exception; }

  private final Consumer<JSONObject> events;
  private final Resolver resolver;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread with a one-slot queue and the discard-oldest policy: if a new resolution arrives
   * while one runs and one waits, the waiting one is dropped, so at most one pending request
   * survives.
   */
  private final ExecutorService worker = new ThreadPoolExecutor(
    1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Stays null with the resolver-only constructor; prepare then requests no wake lock.
   */
  private Context context;
  private MediaPlayer player;
  private String track = "";
  private String video = "";
  private String state = "idle";
  private String message = "";
  /**
   * Bumped by each new load and by stop; callbacks capture the value and act only while it still
   * matches.
   */
  private long generation = 0L;
  /**
   * Elapsed-realtime moment at which position was received; target() adds the time since then
   * while playing.
   */
  private long desiredAt = 0L;
  private double position = 0d;
  private int volume = 100;
  private boolean paused = false;
  private boolean muted = true;
  private boolean ready = false;
  private boolean closed = false;
  /**
   * Re-posts itself every 500 ms on the main looper, so events flow without input; close ends the
   * chain through both the flag and removeCallbacks.
   */
  private final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (closed) return; emit(false); main.postDelayed(this, 500);
    }
  };

  /**
   * Starts the ticker at once, so an idle event goes out on the next main-loop turn.
   */
  NativeAudio(Consumer<JSONObject> events, Resolver resolver) {
    this.events = events;
    this.resolver = resolver;
    main.post(ticker);
  }

  /**
   * Uses the static resolve below and keeps the application context rather than the caller's.
   */
  NativeAudio(Context context, Consumer<JSONObject> events) {
    this(events, NativeAudio::resolve);
    this.context = context.getApplicationContext();
  }

  /**
   * Video ids must be exactly 11 characters of letters, digits, underscore or hyphen (e.g.
   * "abcdefghijk" passes), and tracks must be 1 to 128 characters.
   */
  static boolean valid(String track, String video) {
    return track != null && !track.isEmpty() && track.length() <= 128
      && video != null && video.matches("[A-Za-z0-9_-]{11}");
  }

  /**
   * Handles only "stop" and "sync". Any other action, or a sync with bad ids or a position outside
   * 0 to 172800 seconds (48 hours), is dropped without an event.
   */
  void receive(JSONObject message) {
    if (closed) return;
    if ("stop".equals(message.optString("action"))) { stop(); return; }
    String nextTrack = message.optString("track");
    String nextVideo = message.optString("video");
    if (!"sync".equals(message.optString("action")) || !valid(nextTrack, nextVideo)) return;
    double nextPosition = message.optDouble("position", 0d);
    // isFinite rejects the NaN and infinities that optDouble can return.
    if (!Double.isFinite(nextPosition) || nextPosition < 0 || nextPosition > 172_800) return;
    position = nextPosition;
    desiredAt = SystemClock.elapsedRealtime();
    // Missing flags default to paused and muted, so an incomplete message never starts audible
    // playback.
    paused = message.optBoolean("paused", true);
    muted = message.optBoolean("muted", true);
    // Volume is clamped: 150 becomes 100, and -5 becomes 0.
    volume = Math.max(0, Math.min(100, message.optInt("volume", 100)));
    // Same track and video: the existing player is re-steered, with no reload.
    if (nextTrack.equals(track) && nextVideo.equals(video)) { apply(); return; }
    // stop bumps the generation and releases the old player before the new load takes its own
    // generation below.
    stop();
    track = nextTrack; video = nextVideo; state = "loading"; this.message = "Chargement audio…";
    // Results from an older request are ignored once the generation has moved on.
    final long token = ++generation;
    // Announces the loading state before the possibly slow resolution.
    emit(false);
    worker.execute(() -> {
      try {
        final String stream = resolver.resolve(nextVideo);
        // Fields and MediaPlayer are only touched on the main thread, so the result is posted back
        // rather than used here.
        main.post(() -> {
          if (!closed && token == generation) prepare(stream, token);
        });
      } catch (Exception error) {
        main.post(() -> {
          if (!closed && token == generation) fail("Audio indisponible pour ce titre. Réessaie ou repasse au clip.");
        });
      }
    });
  }

  /**
   * Only an https URL whose host ends in the expected suffix is played; anything else goes to
   * fail. Each listener checks both the token and the player instance, so a late callback from a
   * replaced player is ignored.
   */
  private void prepare(String stream, long token) {
    try {
      URI source = URI.create(stream);
      if (!"https".equals(source.getScheme()) || source.getHost() == null
        || !source.getHost().endsWith(".googlevideo.com")) throw new IOException("Unexpected stream host");
      player = new MediaPlayer();
      if (context != null) player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
      player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      player.setOnPreparedListener(played -> {
        if (token != generation || played != player) return;
        // ready lets apply seek and start according to the latest sync, which may have arrived
        // during preparation.
        ready = true; state = "ready"; apply(); emit(false);
      });
      player.setOnCompletionListener(played -> {
        if (played != player || token != generation) return;
        state = "ended"; emit(true);
      });
      player.setOnErrorListener((played, error, extra) -> {
        if (played == player && token == generation)
          fail("La lecture audio a été interrompue. Réessaie ou repasse au clip.");
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
      });
      player.setDataSource(stream);
      // prepareAsync returns at once; the prepared or error listener fires later on the main
      // looper.
      player.prepareAsync();
    } catch (Exception error) {
      fail("Ce flux audio ne peut pas être lu. Réessaie ou repasse au clip.");
    }
  }

  /**
   * Expected position in seconds. Example: position 30, playing, synced 2500 ms ago gives 32.5;
   * when paused it stays 30.
   */
  private double target() {
    return position + (paused ? 0 : Math.max(0, SystemClock.elapsedRealtime() - desiredAt) / 1000d);
  }

  private void apply() {
    // Skipped until prepared, and after an error or the end, so later syncs of the same track do
    // not restart a finished one.
    if (!ready || player == null || state.equals("error") || state.equals("ended")) return;
    try {
      float level = muted ? 0 : volume / 100f;
      player.setVolume(level, level);
      long wanted = (long) (target() * 1000);
      long duration = player.getDuration();
      // Clamps the seek to 100 ms before the end; wanting 200000 ms on a 180000 ms track seeks to
      // 179900.
      if (duration > 0) wanted = Math.min(wanted, Math.max(0, duration - 100));
      // Drift of 3 seconds or less is left alone, so routine syncs do not interrupt playback with
      // a seek.
      if (Math.abs(player.getCurrentPosition() - wanted) > 3000)
        player.seekTo(wanted, MediaPlayer.SEEK_CLOSEST);
      if (paused) {
        if (player.isPlaying()) player.pause();
        state = "paused";
      } else {
        if (!player.isPlaying()) player.start();
        state = "playing";
      }
    } catch (Exception error) { fail("Le lecteur audio doit être relancé."); }
  }

  private void fail(String reason) {
    // After release, apply does nothing until a new load; emit only includes the message while the
    // state is "error".
    release(); state = "error"; message = reason; emit(false);
  }

  private void release() {
    // Cleared first, so that emit and apply stop reading the player.
    ready = false;
    if (player == null) return;
    try { player.release(); } catch (Exception ignored) {}
    player = null;
  }

  void stop() {
    // Pending resolutions and player callbacks from the old load now do nothing. No event is sent
    // here; the ticker reports idle on its next run.
    generation++;
    release();
    track = ""; video = ""; state = "idle"; message = "";
  }

  void close() {
    // Afterwards receive and the ticker return at once, and the worker thread is interrupted.
    stop(); closed = true; main.removeCallbacks(ticker); worker.shutdownNow();
  }

  private void emit(boolean ended) {
    try {
      // Position and duration come from the player once ready, and otherwise from the last synced
      // position and 0; ended is true only from the completion listener. JSON and consumer errors
      // are swallowed.
      double current = ready && player != null ? player.getCurrentPosition() / 1000d : position;
      double duration = ready && player != null ? Math.max(0d, player.getDuration() / 1000d) : 0d;
      events.accept(new JSONObject()
        .put("type", "audio-state").put("track", track).put("video", video)
        .put("state", state).put("position", current).put("duration", duration)
        .put("muted", muted).put("volume", volume)
        .put("message", state.equals("error") ? message : "").put("ended", ended));
    } catch (Exception ignored) {}
  }

  /**
   * synchronized because NewPipe.init installs a process-wide downloader. It returns the URL of
   * the audio/mp4 stream with the highest average bitrate among those delivered as URLs.
   */
  static synchronized String resolve(String videoId) throws Exception {
    if (!valid("probe", videoId)) throw new IOException("Invalid ID");
    NewPipe.init(new Downloader() {
      @Override public Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
          connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
          connection.setRequestMethod(request.httpMethod());
          for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
            // The caller's Accept-Encoding headers are dropped and identity is requested, because
            // the body is read as plain UTF-8 text without decompression.
            if (header.getKey().equalsIgnoreCase("Accept-Encoding")) continue;
            for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
          }
          connection.setRequestProperty("Accept-Encoding", "identity");
          byte[] body = request.dataToSend();
          if (body != null) { connection.setDoOutput(true); try (OutputStream output = connection.getOutputStream()) { output.write(body); } }
          int code = connection.getResponseCode();
          // 403 and 429 fail the whole resolution; other error codes pass their error body back to
          // the extractor.
          if (code == 403 || code == 429) throw new IOException("Access refused");
          InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
          String text = "";
          if (input != null) {
            try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
              byte[] chunk = new byte[8192]; int read;
              while ((read = in.read(chunk)) != -1) {
                // Bodies are capped at 8 MiB, and reading fails once the total would pass that
                // cap.
                if (out.size() + read > 8 * 1024 * 1024) throw new IOException("Response too large");
                out.write(chunk, 0, read);
              }
              text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
          }
          // The reported URL is the connection's final one, after any redirects it followed.
          return new Response(code, connection.getResponseMessage(), connection.getHeaderFields(), text, connection.getURL().toString());
        } finally { connection.disconnect(); }
      }
    });
    StreamInfo info = StreamInfo.getInfo("https://www.youtube.com/watch?v=" + videoId);
    return info.getAudioStreams().stream()
      .filter(stream -> stream.isUrl() && stream.getFormat() != null
        && stream.getFormat().getMimeType().equals("audio/mp4"))
      .max(Comparator.comparingInt(AudioStream::getAverageBitrate))
      .orElseThrow(() -> new IOException("No AAC audio stream"))
      .getContent();
  }
}
