// Stand-in for the Facebook Audience Network SDK class com.facebook.ads.InterstitialAd: there is
// no ad network here, so a load reports a "no network" error to the listener and nothing is ever
// shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        final InterstitialAdListener listener = adListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 1000 is the SDK's NETWORK_ERROR_CODE.
                listener.onError(InterstitialAd.this, new AdError(1000, "Network Error"));
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
