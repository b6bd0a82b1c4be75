/*
 * Drives the scale editor on a 320x240 clip. The first test saves a copy at a new size and checks
 * the failure path. The second test checks how the width and height fields follow each other. The
 * openDialog helper feeds the video view a prepared player whose size comes from ffprobe, as a
 * phone would report it. This gives the dialog its starting values, and both tests depend on those
 * values. The fields are driven by setting text on them, and the other field's value is read back
 * straight away.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.VideoView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scale to a width and height, the ratio kept while the box is ticked. */
@RunWith(RobolectricTestRunner.class)
public class ScaleVideoActTest {

    /** The editor on a 320x240 video, prepared as the phone reports it, with its scale dialog open. */
    private static ActivityController<ScaleVideoAct> openDialog() throws Exception {
        // A one-second 320x240 clip with no audio, which gives a 4:3 ratio for the fields to keep.
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                1, 320, 240, false);
        ActivityController<ScaleVideoAct> controller = Robolectric.buildActivity(ScaleVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
        ScaleVideoAct screen = controller.get();
        // The shadow player is told the real frame size through its fields, because the editor
        // reads the size from the player handed to its prepared listener.
        MediaPlayer player = TestMedia.preparedPlayer(video);
        String[] size = TestMedia.probe(video, "stream=width,height").split("\n");
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", Integer.parseInt(size[0]));
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", Integer.parseInt(size[1]));
        shadowOf((VideoView) screen.findViewById(R.id.scale_videoview)).getOnPreparedListener().onPrepared(player);
        // Pressing done opens the scale dialog with the prepared size already filled in, as the
        // next two assertions check.
        screen.findViewById(R.id.img_video_scale_done).performClick();
        assertEquals("320", screen.widthEdit.getText().toString());
        assertEquals("240", screen.heightEdit.getText().toString());
        return controller;
    }

    @Test
    public void savesTheVideoAtTheNewSize() throws Exception {
        ActivityController<ScaleVideoAct> controller = openDialog();
        ScaleVideoAct screen = controller.get();
        new File(TestMedia.appDir(), "Videos").mkdirs(); // made by the hub before any editor opens
        VideoView player = screen.findViewById(R.id.scale_videoview);
        // Playback is paused while the dialog is open, and the success path below restarts it.
        assertFalse(player.isPlaying());
        screen.widthEdit.setText("160");
        // With the ratio box ticked, a width of 160 gives 160 * 240 / 320 = 120 for the height.
        assertEquals("120", screen.heightEdit.getText().toString());
        screen.scaleDialog.findViewById(R.id.btn_txt_scale_ok).performClick();
        TestMedia.waitFor("the scaled copy", () -> !screen.waitDialog.isShowing());
        assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isPlaying());
        File[] clips = new File(TestMedia.appDir(), "Videos").listFiles((dir, name) -> name.matches("video\\d{1,4}\\.mp4"));
        assertEquals(1, clips.length);
        // The one saved clip really is 160x120 on disk, not just in the fields.
        assertEquals("160\n120", TestMedia.probe(clips[0], "stream=width,height"));
        // a path with no extension fails and lets the wake lock go
        screen.filePath = TestMedia.copyWithoutExtension(new File(screen.filePath));
        // The dialog is opened again and confirmed, this time on the path with no extension.
        screen.findViewById(R.id.img_video_scale_done).performClick();
        screen.scaleDialog.findViewById(R.id.btn_txt_scale_ok).performClick();
        TestMedia.waitFor("the failed scale", () -> !screen.waitDialog.isShowing());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        // The wake lock taken for the run must be released on the failure path as well.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // The ticker thread must stop within two seconds of the activity being destroyed.
        screen.ticker.join(2000);
        assertFalse(screen.ticker.isAlive());
    }

    @Test
    public void ratioKeptWhileTickedAndEmptyFieldLeftAlone() throws Exception {
        ScaleVideoAct screen = openDialog().get();
        EditText width = screen.widthEdit;
        EditText height = screen.heightEdit;
        // 640 * 240 / 320 = 480, so the height follows the width at 4:3.
        width.setText("640");
        assertEquals("480", height.getText().toString());
        // Going the other way, 60 * 320 / 240 = 80, so editing the height also updates the width.
        height.setText("60");
        assertEquals("80", width.getText().toString());
        // an empty field changes neither
        width.setText("");
        assertEquals("60", height.getText().toString());
        width.setText("80");
        height.setText("");
        assertEquals("80", width.getText().toString());
        // Both fields are put back to 80x60 before the ratio box is unticked.
        height.setText("60");

        // Unticking the box separates the fields, so the next two edits leave the other field as
        // it was.
        screen.ratioCheckBox.performClick();
        assertFalse(screen.ratioCheckBox.isChecked());
        width.setText("100");
        assertEquals("60", height.getText().toString());
        height.setText("50");
        assertEquals("100", width.getText().toString());
    }
}
