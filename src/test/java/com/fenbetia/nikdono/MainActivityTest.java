/*
 * Drives MainActivity through Screen under Robolectric. The tests cover launch links, the
 * WebViewClient's navigation rules, the message bridge the page posts to, exports through the
 * document picker, and file inputs through the camera, the gallery or documents. They also cover
 * the options menu and recovery from load errors, back presses, fullscreen video and a lost
 * renderer. request and chooser are minimal implementations of the WebView's request and
 * file-chooser parameters. started pops the next activity the app launched, or null when none is
 * left.
 */
package com.fenbetia.nikdono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Always a GET with a user gesture and no redirect, so only the URL and the main-frame flag vary
   * between cases.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * The mode is always a single-file open; only the accept types and the capture flag vary.
   */
  static WebChromeClient.FileChooserParams chooser(boolean capture, String... types) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /**
   * Each call takes one entry off Robolectric's started-activity queue. A null after refused links
   * therefore shows nothing was launched since the previous read.
   */
  static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

  /**
   * The message the page posts to export a file: name, MIME type, and the bytes in Base64 without
   * line breaks.
   */
  static String export(String name, String mime, byte[] data) throws Exception {
    return new JSONObject().put("type", "export").put("name", name).put("mime", mime)
        .put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString();
  }

  /**
   * A launch link on the party host opens the same path on site.example. Once that activity is
   * destroyed, a plain launch reopens that remembered page instead of home.
   */
  @Test public void launchOpensTheLinkElseTheRememberedPageElseHome() {
    assertEquals("https://site.example/", new Screen(null).web.getUrl());
    Screen invited = new Screen("https://music.party.example/s/AB12");
    assertEquals("https://site.example/s/AB12", invited.web.getUrl());
    invited.finish();
    invited.controller.pause().stop().destroy();
    assertEquals("https://site.example/s/AB12", new Screen(null).web.getUrl());
  }

  /**
   * Each URL is loaded and then finished. The query is dropped from /guide?x=1. /admin and the
   * lowercase /s/ab12 are not kept, so lastPage stays at /guide.
   */
  @Test public void rememberKeepsOnlyKnownPathsWithoutTheirQuery() {
    Screen screen = new Screen(null);
    for (String url : new String[]{"https://site.example/guide?x=1", "https://site.example/admin", "https://site.example/s/ab12"}) {
      screen.web.loadUrl(url);
      screen.finish();
    }
    assertEquals("https://site.example/guide", screen.activity.getPreferences(Activity.MODE_PRIVATE).getString("lastPage", ""));
  }

  /**
   * Main-frame https pages on the app's own host stay in the WebView. Other https links leave as a
   * browsable VIEW intent, while intent: and plain http links are blocked. Subframes follow their
   * own rule: an https embed loads and an http frame is blocked.
   */
  @Test public void navigationLoadsInternalPagesSendsAcceptedLinksOutAndBlocksTheRest() {
    Screen screen = new Screen(null);
    WebViewClient client = shadowOf(screen.web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://site.example/guide", true)));
    assertTrue(client.shouldOverrideUrlLoading(screen.web, request("https://www.instagram.com/nikdono", true)));
    Intent out = started();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://www.instagram.com/nikdono", out.getDataString());
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
    // The single started() read after both blocked links returns null, because the earlier read
    // already took the outside link off the queue.
    assertTrue(client.shouldOverrideUrlLoading(screen.web, request("intent://scan#Intent;end", true)));
    assertTrue(client.shouldOverrideUrlLoading(screen.web, request("http://site.example/", true)));
    assertNull(started());
    assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://www.youtube.com/embed/x", false)));
    assertTrue(client.shouldOverrideUrlLoading(screen.web, request("http://ads.example/frame", false)));
  }

  /**
   * The first link with #jeux loads the page. The same link again, with that page already shown,
   * runs notificationJoin in it instead of reloading. A repeated /profil link likewise runs
   * loadYoutubeAccount. A link on another host changes nothing.
   */
  @Test public void linksIntoTheAppOpenThePageOrActInThePageShown() {
    Screen screen = new Screen(null).finish();
    screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.party.example/s/AB12#jeux")));
    assertEquals("https://site.example/s/AB12#jeux", screen.web.getUrl());
    screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.party.example/s/AB12#jeux")));
    assertTrue(shadowOf(screen.web).getLastEvaluatedJavascript().contains("notificationJoin"));
    screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/profil")));
    screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/profil")));
    assertTrue(shadowOf(screen.web).getLastEvaluatedJavascript().contains("loadYoutubeAccount"));
    screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/s/AB12")));
    assertEquals("https://site.example/profil", screen.web.getUrl());
  }

  /**
   * Once an internal page finishes, the injected bridge script mentions nikdono-exports:. A status
   * message is answered with an idle phase.
   */
  @Test public void bridgeIsInjectedAfterAnInternalPageAndRoutesMessagesByTypeAndSize() throws Exception {
    Screen screen = new Screen(null).finish();
    assertTrue(shadowOf(screen.web).getLastEvaluatedJavascript().contains("nikdono-exports:"));
    screen.post("{\"type\":\"assistant\",\"action\":\"status\"}");
    assertEquals("idle", screen.event("assistant-state", "").getString("phase"));
    int before = screen.mark();
    StringBuilder padding = new StringBuilder();
    while (padding.length() < 8192) padding.append("xxxxxxxx");
    screen.post("{\"type\":\"assistant\",\"action\":\"status\",\"pad\":\"" + padding + "\"}");
    screen.post("{\"type\":\"assistant\",\"action\":\"status\"}");
    // Only the second, small status is answered.
    screen.next(before, "assistant-state", "");
    // mark counts the page's received messages, so exactly one answer shows the padded status was
    // dropped.
    assertEquals(before + 1, screen.mark());
    // The same 8192 bytes, larger still once Base64-encoded, still open the document picker, so
    // exports are not held to the limit that dropped the padded status.
    screen.post(export("grand.json", "application/json", padding.toString().getBytes(StandardCharsets.UTF_8)));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(screen.activity).getNextStartedActivityForResult().intent.getAction());
    // An error page is neither bridged nor remembered.
    int ports = shadowOf(screen.web).getCreatedPorts().size();
    shadowOf(screen.web).getWebViewClient().onReceivedError(screen.web, request("https://site.example/tv", true), null);
    shadowOf(screen.web).getWebViewClient().onPageFinished(screen.web, "https://site.example/tv");
    assertEquals(ports, shadowOf(screen.web).getCreatedPorts().size());
  }

  /**
   * MIME parameters are dropped, leaving text/csv. The é and the space in the name become
   * underscores in the suggested title. After the user picks a document, its file holds the exact
   * bytes and a success toast appears.
   */
  @Test public void exportSavesTheBytesInTheChosenDocument() throws Exception {
    Screen screen = new Screen(null).finish();
    screen.post(export("soirée 1.csv", "text/csv;charset=utf-8", "titre,artiste\n".getBytes(StandardCharsets.UTF_8)));
    IntentForResult save = shadowOf(screen.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("text/csv", save.intent.getType());
    assertEquals("soir_e_1.csv", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = new File(screen.activity.getCacheDir(), "chosen.csv");
    shadowOf(screen.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    assertEquals("titre,artiste\n", Files.readString(chosen.toPath()));
    assertEquals("Fichier enregistré.", ShadowToast.getTextOfLatestToast());
    // A document whose stream fails as it closes shows the failure alone.
    Uri failing = Uri.parse("content://documents.example/soiree.csv");
    // A stream whose close throws. The toast count rises by exactly one and that toast reports the
    // failure, so no success toast is shown alongside it.
    shadowOf(screen.activity.getContentResolver()).registerOutputStream(failing, new ByteArrayOutputStream() {
      @Override public void close() throws IOException { throw new IOException("plein"); }
    });
    int toasts = ShadowToast.shownToastCount();
    screen.post(export("soiree.csv", "text/csv", new byte[]{1}));
    save = shadowOf(screen.activity).getNextStartedActivityForResult();
    shadowOf(screen.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(failing));
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
    assertEquals("Le fichier n’a pas pu être enregistré.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * text/html is refused. A PNG of 6291457 bytes, one more than 6 MiB, is refused too. A name of
   * 150 'a's plus .json is cut to a 100-character title. While that picker is open, a second
   * export starts nothing.
   */
  @Test public void exportRefusesOtherTypesAndOversizedDataAndWaitsForTheOpenOne() throws Exception {
    Screen screen = new Screen(null).finish();
    screen.post(export("page.html", "text/html", new byte[]{1}));
    screen.post(export("trop.png", "image/png", new byte[6_291_457]));
    assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());
    screen.post(export(new String(new char[150]).replace('\0', 'a') + ".json", "application/json", new byte[]{1}));
    assertEquals(100, shadowOf(screen.activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE).length());
    screen.post(export("second.json", "application/json", new byte[]{2}));
    assertNull(shadowOf(screen.activity).getNextStartedActivityForResult());
  }

  @Test public void fileInputOpensCameraGalleryOrDocumentsAndAnswersThePage() throws Exception {
    Screen screen = new Screen(null).finish();
    WebChromeClient chrome = shadowOf(screen.web).getWebChromeClient();
    Uri[][] answer = new Uri[1][];
    ValueCallback<Uri[]> page = value -> answer[0] = value;
    assertTrue(chrome.onShowFileChooser(screen.web, page, chooser(true, "image/*")));
    IntentForResult camera = shadowOf(screen.activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("image/jpeg", screen.activity.getContentResolver().getType(photo));
    try (OutputStream output = screen.activity.getContentResolver().openOutputStream(photo)) { output.write(new byte[]{(byte) 0xFF, (byte) 0xD8}); }
    shadowOf(screen.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{photo}, answer[0]);
    // A cancelled capture gives the page nothing and deletes its file.
    chrome.onShowFileChooser(screen.web, page, chooser(true, "image/png", "image/jpeg"));
    camera = shadowOf(screen.activity).getNextStartedActivityForResult();
    // The file is found from the URI's last segment because photo URIs name files in
    // cacheDir/camera.
    File file = new File(new File(screen.activity.getCacheDir(), "camera"), ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
    assertTrue(file.exists());
    shadowOf(screen.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
    assertNull(answer[0]);
    assertFalse(file.exists());
    // The gallery hands back two photos; the page gets both.
    chrome.onShowFileChooser(screen.web, page, chooser(false, "image/png", "image/jpeg"));
    IntentForResult gallery = shadowOf(screen.activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.intent.getAction());
    Uri[] photos = {Uri.parse("content://media/picker/0/1"), Uri.parse("content://media/picker/0/2")};
    ClipData picked = ClipData.newRawUri("", photos[0]);
    picked.addItem(new ClipData.Item(photos[1]));
    Intent result = new Intent();
    result.setClipData(picked);
    shadowOf(screen.activity).receiveResult(gallery.intent, Activity.RESULT_OK, result);
    assertArrayEquals(photos, answer[0]);
    // A cancelled document pick gives the page null.
    chrome.onShowFileChooser(screen.web, page, chooser(false, "image/png", "application/pdf"));
    IntentForResult documents = shadowOf(screen.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.intent.getAction());
    assertEquals("*/*", documents.intent.getType());
    shadowOf(screen.activity).receiveResult(documents.intent, Activity.RESULT_CANCELED, null);
    assertNull(answer[0]);
  }

  /**
   * Item 0 shares the page URL without its query, wrapped in a chooser intent. Item 1 opens the
   * full URL, query included, outside the app. Item 3 shows an about dialog titled with the app
   * name and version.
   */
  @Test public void menuSharesTheCleanLinkOpensTheBrowserAndShowsAbout() {
    Screen screen = new Screen("https://site.example/s/AB12");
    screen.web.loadUrl("https://site.example/s/AB12?invite=secret");
    screen.menu(0);
    Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("https://site.example/s/AB12", share.getStringExtra(Intent.EXTRA_TEXT));
    screen.menu(1);
    assertEquals("https://site.example/s/AB12?invite=secret", started().getDataString());
    screen.menu(3);
    assertEquals("nikdono 1.4.6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  /**
   * An HTTP error on a subframe leaves the error view hidden, and a main-frame error shows it.
   * Tapping the error view reloads home, not the page that was loaded last.
   */
  @Test public void failuresRetryRendererLossBackAndFullscreen() {
    Screen screen = new Screen(null).finish();
    WebViewClient client = shadowOf(screen.web).getWebViewClient();
    // The error view is the fourth child of the WebView's parent.
    TextView error = (TextView) ((android.view.ViewGroup) screen.web.getParent()).getChildAt(3);
    client.onReceivedHttpError(screen.web, request("https://site.example/", false), null);
    assertEquals(View.GONE, error.getVisibility());
    client.onReceivedError(screen.web, request("https://site.example/", true), null);
    assertEquals(View.VISIBLE, error.getVisibility());
    screen.web.loadUrl("https://evil.example/");
    error.performClick();
    assertEquals("https://site.example/", shadowOf(screen.web).getLastLoadedUrl());
    // Back closes the page's dialog first, else goes back in the page history.
    shadowOf(screen.web).setCanGoBack(true);
    screen.activity.onBackPressed();
    // A back press first asks the page through a script. Its answer "true" means the page closed
    // its own dialog, so there is no goBack. "false" falls back to the page history.
    shadowOf(screen.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, shadowOf(screen.web).getGoBackInvocations());
    screen.activity.onBackPressed();
    shadowOf(screen.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(screen.web).getGoBackInvocations());
    // Fullscreen video covers the column until back.
    boolean[] hidden = new boolean[1];
    // The custom view hides the WebView's column, and back calls the page's hide callback and
    // shows the column again.
    shadowOf(screen.web).getWebChromeClient().onShowCustomView(new FrameLayout(screen.activity), () -> hidden[0] = true);
    assertEquals(View.GONE, ((View) screen.web.getParent()).getVisibility());
    screen.activity.onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, ((View) screen.web.getParent()).getVisibility());
    // A lost renderer leaves the page until a tap recreates the activity.
    assertTrue(client.onRenderProcessGone(screen.web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertTrue(shadowOf(screen.web).wasDestroyCalled());
    assertTrue(error.getText().toString().startsWith("Le lecteur doit être rouvert"));
    // The view tagged nikdono-web is no longer in the window, so the destroyed WebView was also
    // removed from the layout.
    assertNull(screen.activity.getWindow().getDecorView().findViewWithTag("nikdono-web"));
  }

  /**
   * A youtube-connect message on another host launches nothing. The sign-in URL under /o/oauth2/
   * opens outside the app as a browsable VIEW intent, with its query kept.
   */
  @Test public void youtubeConnectOpensOnlyGoogleSignInOutsideTheApp() throws Exception {
    Screen screen = new Screen(null).finish();
    screen.post("{\"type\":\"youtube-connect\",\"url\":\"https://evil.example/o/oauth2/auth\"}");
    assertNull(started());
    screen.post("{\"type\":\"youtube-connect\",\"url\":\"https://accounts.google.com/o/oauth2/v2/auth?client_id=x\"}");
    Intent out = started();
    assertEquals("https://accounts.google.com/o/oauth2/v2/auth?client_id=x", out.getDataString());
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
  }
}
