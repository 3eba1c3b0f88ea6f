// Stand-in for the NewPipe extractor library's AudioStream: one audio format of a video.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream {
  private final String content;
  private final MediaFormat format;
  private final int averageBitrate;

  AudioStream(String content, MediaFormat format, int averageBitrate) {
    this.content = content;
    this.format = format;
    this.averageBitrate = averageBitrate;
  }

  /** Every stream made here carries a direct URL. */
  public boolean isUrl() { return true; }
  public MediaFormat getFormat() { return format; }
  public int getAverageBitrate() { return averageBitrate; }
  public String getContent() { return content; }
}
