// Stand-in for the device that starts nikdono: Robolectric is the app's host here. This does the
// host's part and no more: it launches MainActivity with the launcher intent (or a VIEW intent for
// the link given), plays the WebView's part (the page finishes, the injected script runs, the page
// asks the assistant's status) and prints what the screen and the page show.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenbetia.nikdono.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("nikdono.link", args[0]);
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // Robolectric leaves a non-daemon thread behind.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void launch() throws Exception {
    String link = System.getProperty("nikdono.link");
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    WebView web = activity.getWindow().getDecorView().findViewWithTag("nikdono-web");
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    if (shadowOf(web).getLastEvaluatedJavascriptCallback() != null) shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    RoboWebMessagePort page = shadowOf(web).getCreatedPorts().isEmpty() ? null : shadowOf(web).getCreatedPorts().get(0)[1];
    if (page != null) page.postMessage(new WebMessage("{\"type\":\"assistant\",\"action\":\"status\"}"));
    for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    print(activity.getWindow().getDecorView(), "");
    if (page != null) page.getReceivedMessages().forEach(message -> System.out.println("page reçoit : " + message));
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof WebView) System.out.println(indent + "page : " + ((WebView) view).getUrl());
    else if (view instanceof TextView) System.out.println(indent + view.getClass().getSimpleName() + " : " + ((TextView) view).getText());
    if (view instanceof ViewGroup && !(view instanceof WebView))
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
