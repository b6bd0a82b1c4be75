// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.InterstitialAd: there is
// no ad network here, so a load reports failure to the listener and nothing is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 2 is the SDK's ERROR_CODE_NETWORK_ERROR.
                listener.onAdFailedToLoad(2);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
