package com.fenbetia.nikdono;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Serves the camera's capture files (authority ...photos, cacheDir/camera, in the mode asked) and
 * the prepared update (authority ...updates, only update.apk from cacheDir/updates, read-only).
 */
public final class PhotoProvider extends ContentProvider {
  static final String PHOTOS = "com.fenbetia.nikdono.photos";
  static final String UPDATES = "com.fenbetia.nikdono.updates";

  /** Makes a new empty capture file with a random name and answers its content URI. */
  static Uri create(Context context) throws IOException {
    File folder = new File(context.getCacheDir(), "camera");
    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Dossier photo indisponible");
    File photo = new File(folder, "photo-" + UUID.randomUUID() + ".jpg");
    if (!photo.createNewFile()) throw new IOException("Photo indisponible");
    return Uri.parse("content://" + PHOTOS + "/" + photo.getName());
  }

  /** The file a URI names, or null for any other authority or name. */
  private File file(Uri uri) {
    String name = uri.getLastPathSegment();
    if (name == null || uri.getPathSegments().size() != 1 || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) return null;
    if (PHOTOS.equals(uri.getAuthority())) return new File(new File(getContext().getCacheDir(), "camera"), name);
    if (UPDATES.equals(uri.getAuthority()) && name.equals("update.apk")) return new File(new File(getContext().getCacheDir(), "updates"), name);
    return null;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    if (file == null || UPDATES.equals(uri.getAuthority()) && !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) {
    return file(uri) == null ? null : PHOTOS.equals(uri.getAuthority()) ? "image/jpeg" : "application/vnd.android.package-archive";
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
