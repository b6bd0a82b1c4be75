// Stand-in for the Facebook Audience Network SDK interface com.facebook.ads.Ad: the ad handed to
// the listener callbacks.
package com.facebook.ads;

public interface Ad {
}
