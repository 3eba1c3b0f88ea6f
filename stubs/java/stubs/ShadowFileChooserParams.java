// Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult, which
// Robolectric's WebView lacks (it has no provider): the URIs that a picker's result hands to the
// page. Registered for the tests and the start by shadows= in robolectric.properties.
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  /** Null unless RESULT_OK with data; else every ClipData item's URI, or else the data URI. */
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip != null) {
      Uri[] uris = new Uri[clip.getItemCount()];
      for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
      return uris;
    }
    return data.getData() == null ? null : new Uri[]{data.getData()};
  }
}
