// Stand-in for the Facebook Audience Network SDK interface com.facebook.ads.InterstitialAdListener:
// the callbacks the app implements; with no ad network only onError is ever called.
package com.facebook.ads;

public interface InterstitialAdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onLoggingImpression(Ad ad);
}
