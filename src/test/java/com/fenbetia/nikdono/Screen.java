package com.fenbetia.nikdono;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPopupMenu;

/** MainActivity as the launcher or a link starts it, with the WebView's and the page's part. */
final class Screen {
  static final String ROOM = "AB12", TOKEN = "stand-in-room-token-AB12";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  RoboWebMessagePort page;

  Screen(String link) {
    controller = Robolectric.buildActivity(MainActivity.class, link == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    activity = controller.get();
    web = activity.getWindow().getDecorView().findViewWithTag("nikdono-web");
  }

  /** The page finishes loading, runs the injected script and takes its end of the channel. */
  Screen finish() {
    shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    page = shadowOf(web).getCreatedPorts().get(shadowOf(web).getCreatedPorts().size() - 1)[1];
    return this;
  }

  /** Taps the title bar's Menu, then the item at that position. */
  void menu(int item) {
    for (View view : activity.getWindow().getDecorView().getTouchables())
      if (view instanceof Button && "Menu".contentEquals(((Button) view).getText())) view.performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
  }

  void post(String message) { page.postMessage(new WebMessage(message)); }

  /** The last message of that type the page received, waiting for it up to fifteen seconds. */
  JSONObject event(String type, String contains) throws Exception {
    JSONObject[] found = new JSONObject[1];
    waitFor(() -> {
      for (String message : page.getReceivedMessages()) if (is(message, type, contains)) found[0] = parse(message);
      return found[0] != null;
    });
    return found[0];
  }

  /** How many messages the page has received so far. */
  int mark() { return page.getReceivedMessages().size(); }

  /** Where the first message of that type from position from on stands, waiting for it as event does. */
  int next(int from, String type, String contains) throws Exception {
    int[] found = {-1};
    waitFor(() -> {
      List<String> messages = page.getReceivedMessages();
      for (int i = from; i < messages.size() && found[0] < 0; i++) if (is(messages.get(i), type, contains)) found[0] = i;
      return found[0] >= 0;
    });
    return found[0];
  }

  JSONObject received(int index) { return parse(page.getReceivedMessages().get(index)); }

  static boolean is(String message, String type, String contains) {
    return message.contains("\"type\":\"" + type + "\"") && message.contains(contains);
  }

  static JSONObject parse(String message) {
    try { return new JSONObject(message); } catch (Exception error) { throw new AssertionError(error); }
  }

  /** Runs the main looper until the condition holds, as the device would while work goes on. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      if (condition.getAsBoolean()) return;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    fail("never happened");
  }

  /** Lets work in flight finish for a second. */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  /** Puts the party rooms back as stubs/rooms.json seeds them. */
  static Path rooms() throws Exception {
    Path work = Path.of("target/stubs/rooms.json");
    Files.copy(Path.of("stubs/rooms.json"), work, StandardCopyOption.REPLACE_EXISTING);
    return work;
  }
}
