/*
 * Stand-in for Google Play services ads, an ad service that is not served here: it shows and
 * loads no ads, and only lets the app's code run.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The id is ignored, unlike the real builder.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
