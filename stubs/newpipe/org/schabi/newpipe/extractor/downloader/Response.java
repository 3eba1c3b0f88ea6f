// Stand-in for the NewPipe extractor library's Response: what the Downloader got back.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
  private final int responseCode;
  private final String responseBody;

  public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
      String responseBody, String latestUrl) {
    this.responseCode = responseCode;
    this.responseBody = responseBody;
  }

  public int responseCode() { return responseCode; }
  public String responseBody() { return responseBody; }
}
