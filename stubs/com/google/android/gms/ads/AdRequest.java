// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdRequest: a request
// that carries nothing, since no ad network is reached here.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
