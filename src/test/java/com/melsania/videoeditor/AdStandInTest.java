/*
 * Opens the mute screen on a generated clip while no ad network is reachable, and checks that both
 * interstitial loads log a failure while the ad progress overlay is still visible. It then
 * advances the main looper two seconds and expects the overlay gone and neither ad loaded. The log
 * checks read Robolectric's ShadowLog under an empty tag and under "hr", so they depend on the
 * screen logging under exactly those tags.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** With no ad network both ad loads report failure, and the screen hides its ad overlay. */
@RunWith(RobolectricTestRunner.class)
public class AdStandInTest {

    @Test
    public void failedAdLoadsHideTheOverlay() {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.mp4"),
                2, 160, 120, true);
        // setup() drives the activity through create, start and resume, so both ad loads have been
        // started and have failed before the overlay and logs are checked.
        MuteVideoAct screen = Robolectric.buildActivity(MuteVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup().get();
        View overlay = screen.findViewById(R.id.ll_Ad_Progress);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(l -> l.msg.startsWith("onAdFailedToLoad")));
        assertTrue(ShadowLog.getLogsForTag("hr").stream().anyMatch(l -> l.msg.startsWith("onError")));

        // onError hides the overlay 2 s later, well before the 5 s fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(screen.fbInterstitialAd.isAdLoaded());
        // The AdMob interstitial is a private field, so it is read by reflection under its name;
        // renaming the field breaks this lookup when the test runs, not when it compiles.
        assertFalse(((com.google.android.gms.ads.InterstitialAd) ReflectionHelpers.getField(screen,
                "adMobInterstitial")).isLoaded());
    }
}
