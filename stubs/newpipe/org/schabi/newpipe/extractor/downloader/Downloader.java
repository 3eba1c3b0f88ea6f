// Stand-in for the NewPipe extractor library's Downloader: the app supplies the HTTP transport.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
  public abstract Response execute(Request request) throws IOException;
}
