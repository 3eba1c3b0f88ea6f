/*
 * Checks a signed release manifest over HTTPS, downloads a newer APK into the cache, and hands it
 * to the Android package installer. check() runs on a single background worker. It verifies the
 * manifest and compares version codes, then downloads to update.part. It checks size, SHA-256,
 * package, version code and signing certificates, moves the file to update.apk and records the
 * release in readyRelease. install() uses that state, first sending the user to the
 * unknown-sources setting if needed, and resumed() finishes that detour or runs an hourly check.
 */
package com.fenbetia.nikdono;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Updater {

    /**
     * ready is true when a verified release is held and an install action is meaningful.
     */
    public interface Listener { void status(String text, boolean ready); }

    private final Activity activity;
    private final Listener listener;
    /**
     * A single thread runs every check, download and install verification in turn, so the update
     * files are never written by two tasks at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set before the task is queued and cleared in its finally block, so a check() call while one
     * is in flight returns immediately.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private final File directory;
    /**
     * Manifest of the last verified, fully downloaded APK, read from both threads. Null means
     * install() must check first.
     */
    private volatile JSONObject readyRelease;
    /**
     * Set when the user is sent to the unknown-sources settings, so resumed() can retry install()
     * on return.
     */
    private boolean wantInstall;
    private volatile boolean closed;
    /**
     * Start time of the last check, manual or automatic. It starts at 0, so the first automatic()
     * call always checks.
     */
    private long lastCheck;

    public Updater(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.directory = new File(activity.getCacheDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
    }

    /**
     * closed and isFinishing are tested when the message runs, so a message queued just before
     * close() is still dropped.
     */
    private void status(String text, boolean ready) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing()) listener.status(text, ready);
        });
    }

    /**
     * shutdownNow interrupts the worker, and download() tests that flag between chunks.
     */
    public synchronized void close() {
        closed = true;
        worker.shutdownNow();
    }

    public void automatic() {
        // 3600000 ms is one hour, so a resume within an hour of the previous check does nothing.
        if (System.currentTimeMillis() - lastCheck > 3600000L) check(false);
    }

    public synchronized void check(boolean manual) {
        // Returns silently after close() or during another check, even for a manual request.
        if (closed || !checking.compareAndSet(false, true)) return;
        lastCheck = System.currentTimeMillis();
        if (manual) status("Vérification de l’application…", false);

        worker.execute(() -> {
            try {
                // The manifest body is capped at 64 KiB, and release fields are parsed only from
                // the bytes SignedRelease.verify returns, not from the envelope.
                JSONObject envelope = new JSONObject(new String(fetch("https://music.example/android/latest.json", 65536), StandardCharsets.UTF_8));
                byte[] verified = SignedRelease.verify(
                        envelope.getString("payload"), envelope.getString("signature"),
                        BuildInfo.UPDATE_KEY);
                JSONObject release = new JSONObject(new String(verified, StandardCharsets.UTF_8));
                long latest = release.getLong("versionCode");

                // Only a version code strictly higher than this build's counts as an update.
                if (latest <= BuildInfo.VERSION_CODE) {
                    if (manual) status("Application à jour · " + BuildInfo.VERSION_NAME, false);
                    return;
                }
                // A false result aborts through the shared catch below, like any other failure.
                if (!Policy.release(BuildInfo.VERSION_CODE, latest, release.getInt("minSdk"),
                        Build.VERSION.SDK_INT, release.getLong("size"), release.getString("package"),
                        release.getString("url"), release.getString("sha256")))
                    throw new SecurityException("Version non compatible");

                File prepared = new File(directory, "update.apk");
                // An existing update.apk that still matches this manifest is reused, so a repeat
                // check after a finished download skips the transfer.
                if (!(prepared.exists() && verified(prepared, release))) {
                    status("Mise à jour en téléchargement…", false);
                    // update.apk is only ever replaced by moving a file that has already passed
                    // verification.
                    File partial = new File(directory, "update.part");
                    download(release.getString("url"), partial, release.getLong("size"));
                    if (!verified(partial, release)) {
                        //noinspection ResultOfMethodCallIgnored
                        partial.delete();
                        throw new SecurityException("Le fichier téléchargé n’est pas valide");
                    }
                    Files.move(partial.toPath(), prepared.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                readyRelease = release;
                status("Installer nikdono " + release.getString("versionName"), true);
            } catch (Exception ignored) {
                if (manual || readyRelease != null)
                    status("Mise à jour indisponible · réessayer dans le menu", readyRelease != null);
            } finally {
                checking.set(false);
            }
        });
    }

    /**
     * Redirects are off and any status but 200 throws, so a 301 is a failure rather than followed.
     * A plain http URL fails the cast to HttpsURLConnection.
     */
    private HttpsURLConnection connection(String value) throws Exception {
        URL url = new URL(value);
        if (!Policy.internal(value)) throw new SecurityException();
        HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
        http.setInstanceFollowRedirects(false);
        http.setUseCaches(false);
        http.setConnectTimeout(12000);
        http.setReadTimeout(20000);
        // An update manifest or APK must never be read from an HTTP cache.
        http.setRequestProperty("Cache-Control", "no-cache");
        http.setRequestProperty("User-Agent", "nikdono-Android/" + BuildInfo.VERSION_NAME);
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException("Réponse HTTPS inattendue");
        }
        return http;
    }

    private byte[] fetch(String value, int limit) throws Exception {
        HttpsURLConnection http = connection(value);
        try (InputStream input = http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The test runs before writing, so with limit 65536 a 65537-byte body fails even
                // if its last chunk is one byte.
                if (out.size() + read > limit) throw new IOException("Fichier trop volumineux");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            http.disconnect();
        }
    }

    /**
     * The stream may neither exceed nor fall short of the manifest size. For example, with size
     * 1000, receiving 999 bytes throws "Téléchargement incomplet".
     */
    private void download(String value, File output, long size) throws Exception {
        if (!Policy.apkUrl(value)) throw new SecurityException();
        HttpsURLConnection http = connection(value);
        try (InputStream input = http.getInputStream(); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[32768];
            int read;
            long total = 0;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                total += read;
                if (total > size) throw new IOException("Taille inattendue");
                out.write(buffer, 0, read);
            }
            if (total != size) throw new IOException("Téléchargement incomplet");
        } finally {
            http.disconnect();
        }
    }

    /**
     * Used on the cached file, on the fresh download and again by install(). The cheap length test
     * runs before hashing.
     */
    boolean verified(File file, JSONObject release) throws Exception {
        if (file.length() != release.getLong("size")) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // hex emits lowercase, so the manifest's sha256 must be lowercase to match.
        if (!hex(digest.digest()).equals(release.getString("sha256"))) return false;
        PackageManager packages = activity.getPackageManager();
        PackageInfo candidate = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = packages.getPackageInfo("com.fenbetia.nikdono", PackageManager.GET_SIGNATURES);
        // Requires this package, the manifest's exact version code, and the same non-zero number
        // of certificates as the installed app, compared in order below.
        if (candidate == null || !"com.fenbetia.nikdono".equals(candidate.packageName)
                || candidate.versionCode != release.getLong("versionCode")
                || candidate.signatures == null || installed.signatures == null
                || candidate.signatures.length != installed.signatures.length || candidate.signatures.length == 0)
            return false;
        for (int i = 0; i < candidate.signatures.length; i++) {
            if (!MessageDigest.isEqual(candidate.signatures[i].toByteArray(), installed.signatures[i].toByteArray()))
                return false;
        }
        return true;
    }

    /**
     * & 0xff prevents sign extension, so byte -1 becomes "ff" rather than "ffffffff".
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte current : bytes) result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return result.toString();
    }

    public synchronized void install() {
        if (closed) return;
        // With nothing prepared, this falls back to a manual check, and the user taps again once
        // status reports ready.
        if (readyRelease == null) { check(true); return; }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            wantInstall = true;
            status("Autorise nikdono à installer ses mises à jour, puis reviens ici.", true);
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:com.fenbetia.nikdono")));
            } catch (Exception ignored) {
                wantInstall = false;
                status("Autorisation à activer dans les réglages Android.", true);
            }
            return;
        }
        wantInstall = false;
        // The cached file is verified again just before launch. On failure readyRelease is
        // cleared, so the next install() starts a fresh check.
        worker.execute(() -> {
            try {
                if (!verified(new File(directory, "update.apk"), readyRelease)) throw new SecurityException();
                activity.runOnUiThread(() -> {
                    // Rechecked because the activity may have closed during verification.
                    if (closed || activity.isFinishing()) return;
                    try {
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setDataAndType(Uri.parse("content://com.fenbetia.nikdono.updates/update.apk"),
                                "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Exception failure) {
                        status("L’installation doit être confirmée dans Android.", true);
                    }
                });
            } catch (Exception ignored) {
                readyRelease = null;
                status("Fichier non valide. Vérifie à nouveau la mise à jour.", false);
            }
        });
    }

    public void resumed() {
        // If permission is still denied, wantInstall stays true and this falls through to the
        // throttled automatic check.
        if (wantInstall && activity.getPackageManager().canRequestPackageInstalls()) install();
        else automatic();
    }
}
