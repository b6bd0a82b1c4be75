/*
 * Walks the back-button loop between the launcher and the hub. The launcher's start button opens
 * the hub. Back on the hub starts the launcher again without finishing the hub, and it sets
 * ExitFlags.fromCreation on the way. The launcher opened from there clears that flag, and back
 * there finishes it.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.melsania.videoeditor.SplashExit.MainsplshActivity;
import df.ExitFlags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the hub, back on the hub returns to the launcher, and back there closes the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHubAndBackThereClosesTheApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melsania.videoeditor");
        // The manifest's launch entry must be the splash activity.
        assertEquals(MainsplshActivity.class.getName(), launch.getComponent().getClassName());
        MainsplshActivity splash = Robolectric.buildActivity(MainsplshActivity.class, launch).setup().get();
        splash.findViewById(R.id.btn_start).performClick();
        Intent hubIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(CreationActivity.class.getName(), hubIntent.getComponent().getClassName());

        Activity hub = Robolectric.buildActivity(CreationActivity.class, hubIntent).setup().get();
        // Back on the hub does not close it: it raises the shared exit flag and starts the splash
        // screen.
        hub.onBackPressed();
        assertFalse(hub.isFinishing());
        assertTrue(ExitFlags.fromCreation);
        Intent back = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainsplshActivity.class.getName(), back.getComponent().getClassName());

        MainsplshActivity again = Robolectric.buildActivity(MainsplshActivity.class, back).setup().get();
        // Creating the splash from that intent lowers the flag again, so its own back press can
        // close the app.
        assertFalse(ExitFlags.fromCreation);
        again.onBackPressed();
        // The hub is still running at this point, so this back press finishes the splash, which is
        // how the app closes.
        assertTrue(again.isFinishing());
    }
}
