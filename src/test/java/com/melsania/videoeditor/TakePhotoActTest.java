package com.melsania.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: a frame grabbed at the playing position is shown in the strip below the player and saved in VEditor/Images. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActTest {

    @Test
    public void grabsTheFrameAtThePlayingPosition() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                4, 320, 240, false);
        File saved = new File(TestMedia.appDir(), "Images");
        saved.mkdirs(); // made by the hub (J2) before any editor opens
        TakePhotoAct grab = Robolectric.buildActivity(TakePhotoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup().get();
        VideoView player = grab.findViewById(R.id.grab_videoview);
        player.seekTo(2040);                                   // the phone has played 2.04 s
        TextView time = grab.findViewById(R.id.txt_video_current_time);
        TestMedia.waitFor("the clock", () -> "00:02".equals(time.getText().toString()));

        grab.findViewById(R.id.img_camera).performClick();
        assertFalse(player.isPlaying());
        LinearLayout strip = grab.findViewById(R.id.ll_scroll_photos);
        TestMedia.waitFor("the frame", () -> strip.getChildCount() > 0);
        assertTrue(player.isPlaying());
        File[] images = saved.listFiles((dir, name) -> name.matches("images\\d{1,4}\\.jpg"));
        assertEquals(1, images.length);
        assertEquals("800\n600", TestMedia.probe(images[0], "stream=width,height"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) strip.getChildAt(0).findViewById(R.id.img_screenshot))
                .getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());

        File atPosition = new File(video.getParent(), "at.jpg");
        new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "2.04", "-i", video.getPath(), "-vf", "scale=800:-1",
                "-vframes", "1", atPosition.getPath()).start().waitFor();
        assertArrayEquals(Files.readAllBytes(atPosition.toPath()), Files.readAllBytes(images[0].toPath()));
    }
}
