package com.fenbetia.nikdono;

import java.net.URI;
import java.util.Locale;

/**
 * Static URL and release checks. Null or malformed input gives false (or null); nothing here
 * throws.
 */
final class Policy {
  private Policy() {}

  /** Parses an absolute https URL with a host and no user info, else null. */
  private static URI https(String url) {
    try {
      URI uri = new URI(url);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
          || uri.getRawUserInfo() != null) return null;
      return uri;
    } catch (Exception malformed) {
      return null;
    }
  }

  /** The party site's pages and the update server's files load inside the app. */
  static boolean internal(String url) {
    URI uri = https(url);
    return uri != null && uri.getPort() == -1 && (uri.getHost().equalsIgnoreCase("site.example")
        || uri.getHost().equalsIgnoreCase("music.example"));
  }

  /** Links allowed to leave the app: https anywhere, mail and phone links. */
  static boolean external(String url) {
    if (url == null) return false;
    String lower = url.trim().toLowerCase(Locale.ROOT);
    return lower.startsWith("mailto:") || lower.startsWith("tel:") || https(url) != null;
  }

  /** Only Google's sign-in page that the site's YouTube connection opens. */
  static boolean youtubeConnect(String url) {
    URI uri = https(url);
    return uri != null && uri.getHost().equalsIgnoreCase("accounts.google.com")
        && uri.getRawPath() != null && uri.getRawPath().startsWith("/o/oauth2/");
  }

  /**
   * The page a VIEW link asks for, on the site or in a party notification, limited to the paths
   * that MainActivity remembers; "#jeux" is kept for onNewIntent.
   */
  static String invitation(String data) {
    URI uri = https(data);
    if (uri == null || uri.getPort() != -1 || !(uri.getHost().equalsIgnoreCase("site.example")
        || uri.getHost().equalsIgnoreCase("music.party.example"))) return null;
    String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    if (!path.equals("/") && !path.matches("/(s|tele)/[A-Z0-9]{4}")
        && !path.matches("/(guide|offres|profil|rencontres|artistes|partenaires|tv)")) return null;
    return "https://site.example" + path + ("jeux".equals(uri.getFragment()) ? "#jeux" : "");
  }

  /** An APK on the update server: https, no user info, port, query or fragment. */
  static boolean apkUrl(String url) {
    URI uri = https(url);
    return uri != null && uri.getPort() == -1 && uri.getHost().equalsIgnoreCase("music.example") && uri.getRawQuery() == null
        && uri.getRawFragment() == null && uri.getRawPath() != null
        && uri.getRawPath().matches("/android/[A-Za-z0-9._/-]+\\.apk") && !uri.getRawPath().contains("..");
  }

  static boolean release(long current, long latest, int minSdk, int sdk, long size,
      String packageName, String url, String sha256) {
    return latest > current && minSdk >= 1 && minSdk <= sdk && size > 0 && size <= 100L * 1024 * 1024
        && "com.fenbetia.nikdono".equals(packageName) && apkUrl(url)
        && sha256 != null && sha256.matches("[0-9a-f]{64}");
  }
}
