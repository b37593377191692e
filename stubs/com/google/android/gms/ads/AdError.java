/* Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves whole: only what
 * adskit's AdMobManager calls. No ad network is reached; README.md names it. */
package com.google.android.gms.ads;

public class AdError {
}
