/* Stand-in for Google's User Messaging Platform, which no registry here serves: only what adskit's
 * AdMobManager calls. Consent updates succeed and every form completes with no error; README.md names it. */
package com.google.android.ump;

public class FormError {
}
