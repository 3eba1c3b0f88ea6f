// Stand-in for the NewPipe extractor library's StreamInfo: reads the player response that a
// YouTube watch page embeds and lists its direct-URL audio formats.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

public final class StreamInfo {
  private static final String MARKER = "ytInitialPlayerResponse";
  private final List<AudioStream> audioStreams;

  private StreamInfo(List<AudioStream> audioStreams) { this.audioStreams = audioStreams; }

  public List<AudioStream> getAudioStreams() { return audioStreams; }

  public static StreamInfo getInfo(String url) throws IOException {
    Response response = NewPipe.getDownloader().execute(new Request("GET", url,
        Collections.singletonMap("Accept-Language", Collections.singletonList("fr-FR,fr;q=0.9")), null));
    if (response.responseCode() != 200 || response.responseBody() == null) throw new IOException("HTTP " + response.responseCode());
    String page = response.responseBody();
    int at = page.indexOf(MARKER);
    int start = at < 0 ? -1 : page.indexOf('{', at + MARKER.length());
    if (start < 0) throw new IOException("No player response in the watch page");
    try {
      JSONObject player = (JSONObject) new JSONTokener(page.substring(start)).nextValue();
      JSONArray formats = player.getJSONObject("streamingData").getJSONArray("adaptiveFormats");
      List<AudioStream> streams = new ArrayList<>();
      for (int i = 0; i < formats.length(); i++) {
        JSONObject format = formats.getJSONObject(i);
        String mime = format.optString("mimeType");
        // Only audio formats that carry a plain url are kept in this stub, while the NewPipe
        // library also deciphers formats whose address comes in a signature cipher.
        if (mime.startsWith("audio/") && !format.optString("url").isEmpty())
          streams.add(new AudioStream(format.getString("url"), MediaFormat.fromMimeType(mime), format.optInt("averageBitrate")));
      }
      return new StreamInfo(streams);
    } catch (Exception unreadable) {
      throw new IOException("Unreadable player response", unreadable);
    }
  }
}
