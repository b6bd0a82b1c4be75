// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdListener: the
// callbacks the app overrides; with no ad network only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
