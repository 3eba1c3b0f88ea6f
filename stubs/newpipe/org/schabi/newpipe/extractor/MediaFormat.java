// Stand-in for the NewPipe extractor library's MediaFormat: the audio formats a watch page offers.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
  M4A("audio/mp4"), WEBMA("audio/webm");

  private final String mimeType;

  MediaFormat(String mimeType) { this.mimeType = mimeType; }

  public String getMimeType() { return mimeType; }

  /** The format of a mime type such as "audio/mp4; codecs=...", or null when unknown. */
  public static MediaFormat fromMimeType(String mimeType) {
    String plain = mimeType.split(";")[0].trim();
    for (MediaFormat format : values()) if (format.mimeType.equals(plain)) return format;
    return null;
  }
}
