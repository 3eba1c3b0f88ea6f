/*
 * Drives the app in Robolectric to check two parts of updating. The first test taps the menu until
 * a manual check takes hold. It then waits for the banner to settle on its disabled "unavailable,
 * retry from the menu" text and checks that no partial download file is left in the cache. The
 * second test writes a small file as the prepared APK. It checks that the updates provider returns
 * those bytes with the package-archive type, refuses any other name, refuses a path that climbs
 * out of another provider, and refuses writing.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  @Test public void manualCheckRefusesAManifestThatTheMakersKeyDidNotSign() throws Exception {
    Screen screen = new Screen(null).finish();
    // The banner is taken as the third child of the web view's parent, so this lookup breaks if
    // that layout's child order changes.
    Button banner = (Button) ((ViewGroup) screen.web.getParent()).getChildAt(2);
    // A manual check is dropped while the launch's own check is in flight: tap until one starts.
    Screen.waitFor(() -> {
      screen.menu(2);
      return "Vérification de l’application…".contentEquals(banner.getText());
    });
    Screen.waitFor(() -> "Mise à jour indisponible · réessayer dans le menu".contentEquals(banner.getText()));
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertFalse(banner.isEnabled());
    assertFalse(new File(screen.activity.getCacheDir(), "updates/update.part").exists());
  }

  @Test public void updatesProviderServesOnlyThePreparedApkReadOnly() throws Exception {
    Screen screen = new Screen(null);
    ContentResolver resolver = screen.activity.getContentResolver();
    // 'P','K' are the first two bytes of every zip archive, which an APK is; the test only
    // compares them back byte for byte.
    Files.write(new File(screen.activity.getCacheDir(), "updates/update.apk").toPath(), new byte[]{'P', 'K'});
    Uri apk = Uri.parse("content://com.fenbetia.nikdono.updates/update.apk");
    assertEquals("application/vnd.android.package-archive", resolver.getType(apk));
    try (InputStream input = resolver.openInputStream(apk)) { assertArrayEquals(new byte[]{'P', 'K'}, input.readAllBytes()); }
    // The second URI asks the photos authority for an encoded ../updates/update.apk, so each
    // provider must stay inside its own folder after the path is decoded.
    for (String refused : new String[]{"content://com.fenbetia.nikdono.updates/other.apk", "content://com.fenbetia.nikdono.photos/..%2Fupdates%2Fupdate.apk"}) {
      try { resolver.openInputStream(Uri.parse(refused)).close(); fail(refused); } catch (FileNotFoundException expected) { }
    }
    // Each refusal must surface as FileNotFoundException; a stream that opens reaches fail(), and
    // any other exception also fails the test.
    try { resolver.openOutputStream(apk).close(); fail(); } catch (FileNotFoundException expected) { }
  }
}
