/*
 * Stand-in for Google Play services ads, an ad service that is not served here: it shows and
 * loads no ads, and only lets the app's code run.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false; the real ad turns true once loaded.
        return false;
    }

    public void show() {
    }
}
