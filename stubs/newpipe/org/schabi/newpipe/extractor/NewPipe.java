// Stand-in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry
// these machines reach serves: only the members that nikdono calls, doing the real work.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
  private static volatile Downloader downloader;

  private NewPipe() {}

  public static void init(Downloader value) { downloader = value; }

  public static Downloader getDownloader() { return downloader; }
}
