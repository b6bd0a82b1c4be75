/*
 * Starts the app the way the launcher would. It resolves the launch intent, opens the splash
 * screen, follows its start button to the hub and grants storage through the hub's permission
 * result. It then follows the edit button. Each screen passes through open, which builds the
 * activity and runs pending main-looper work. open then lays the view tree out at a fixed 480x800,
 * draws it to a bitmap and writes a numbered PNG under target/. The screens counter is shared
 * across these calls, so the numbers follow the order in which screens were opened.
 */
package com.melsania.videoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as Android does: the Application, then the launcher activity found through the
 * package's launch intent. It allows storage when the hub asks, opens the editors menu, prints each screen it
 * passes and writes a screenshot of it under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The counter is bumped before each screenshot, so the first file is screen-1.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The launch intent comes from the package manager, so the launcher activity is whichever
        // one the manifest marks.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launch);
        splash.findViewById(R.id.btn_start).performClick();

        // The hub is the activity the splash's start button asked to open.
        CreationActivity hub = (CreationActivity) open(shadowOf(splash).getNextStartedActivity());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Permissions are granted on the shadow application first, so later permission checks in
        // the hub pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        System.out.println("Storage permission asked and allowed");
        // The result is passed to the hub directly, with both permissions granted, standing in for
        // the system dialog.
        hub.onRequestPermissionsResult(4, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        System.out.println("Folders made under " + TestMedia.appDir());
        // The edit button asks for the editors menu, which is opened next.
        hub.findViewById(R.id.edit).performClick();
        open(shadowOf(hub).getNextStartedActivity());
    }

    private Activity open(Intent intent) throws Exception {
        // The activity class is loaded by the name in the intent's component, so any screen can be
        // opened from its intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the looper runs work that was posted during setup, so it shows in the screenshot.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // An exact 480x800 measure and layout gives every screenshot the same size, whatever the
        // host's default display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, for example
        // target/screen-2-CreationActivity.png for the second screen.
        File png = new File("target", "screen-" + (++screens) + "-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screens + ": " + type.getSimpleName() + " -> " + png.getAbsolutePath());
        return activity;
    }
}
