/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);

  final int width;
  final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
