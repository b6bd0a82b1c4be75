/*
 * Plays the video and, when img_mp3_done is tapped, pauses it, shows an uncancellable dialog and
 * starts a ConvertThread. The thread's convertToMp3 runs ffmpeg through LoadJNI, then posts a
 * toast and resumes playback on the UI thread. Afterwards the thread messages messageHandler,
 * which closes the dialog. The outcome sets audioSaved, which decides whether the done button
 * opens the hub. onCreate sets appDir and logFile, which the command and the result message read.
 */
package com.melsania.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.netcompss.loader.LoadJNI;

import java.util.Random;

import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import storage.StorageDirs;

/**
 * Plays the video given by the "filepath" extra. The convert button saves its audio track as an
 * mp3 in VEditor/Audios via ffmpeg on a background thread while a wait dialog is shown.
 */
public class VideoToMp3Act extends Activity implements View.OnClickListener {
    /**
     * Written on the UI thread once a conversion ends without FfmpegException; until then the done
     * button shows a toast instead of leaving.
     */
    boolean audioSaved;
    /**
     * Set on ConvertThread and read in the Runnable it posts to the UI thread.
     */
    private boolean conversionFailed = false;
    String videoPath;
    String appDir = null;
    String logFile = null;
    VideoView videoView;
    ImageView backButton, doneButton, playButton;
    /**
     * A new loader is made for each conversion.
     */
    LoadJNI ffmpegLoader;
    /**
     * Made afresh on each convert tap and closed by messageHandler.
     */
    public Dialog waitDialog;
    Random random = new Random();

    // Made on the main thread with the activity, so the dialog is dismissed there.
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message closes the dialog; ConvertThread sends one after convertToMp3 returns or
            // throws.
            waitDialog.dismiss();
        }
    };

    // Runs on ConvertThread; a partial wake lock keeps the CPU running during ffmpeg.
    private void convertToMp3() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wl.acquire();
        // e.g. "audio4821.mp3"; -y lets ffmpeg overwrite an earlier file that drew the same number.
        String audioPath = appDir + "/Audios/audio" + random.nextInt(10000) + ".mp3";
        ffmpegLoader = new LoadJNI();
        // Reset so a failure on an earlier tap does not mark this run as failed.
        conversionFailed = false;
        try {
            // drop the video stream and encode the audio track as mp3
            String cmd[] = {"ffmpeg", "-y", "-i", videoPath, "-vn", "-acodec", "libmp3lame", audioPath};
            // prepareCommand throws FfmpegException unless the array starts with "ffmpeg" and has
            // no null or empty part, so a missing "filepath" extra ends up in the catch below.
            ffmpegLoader.run(CommandHelper.prepareCommand(cmd), appDir, getApplicationContext());
        } catch (FfmpegException e) {
            // Only FfmpegException is caught here; any other exception skips the toast and reaches
            // ConvertThread's catch, with the wake lock still released in finally.
            conversionFailed = true;
        } finally {
            wl.release();
        }
        // On success the exit status in vk.log decides between "Finished OK" and "Failed".
        final String result = conversionFailed ? "Failed" : CommandHelper.getResultMessage(logFile);
        // The toast and the player must be touched on the UI thread, not on ConvertThread.
        runOnUiThread(new Runnable() {
            public void run() {
                audioSaved = !conversionFailed;
                Toast.makeText(VideoToMp3Act.this, result, Toast.LENGTH_LONG).show();
                // Resumes the playback that onClick paused before converting.
                videoView.start();
                playButton.setBackgroundResource(R.drawable.pause);
            }
        });
    }

    class ConvertThread extends Thread {
        public void run() {
            // The broad catch makes sure the dismiss message below is still sent.
            try {
                convertToMp3();
            } catch (Exception e) {
                Log.e("threadmessage", "" + e.getMessage());
            }
            messageHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_video_to_mp3);

        videoPath = getIntent().getStringExtra("filepath");
        appDir = StorageDirs.getAppDir(this);
        // CommandHelper.getResultMessage reads this log.
        logFile = appDir + "/vk.log";
        // mkdirs creates the app folder and Audios, which the output path written by ffmpeg needs.
        CommandHelper.prepareWorkFolder(this, appDir + "/");
        CommandHelper.prepareOutputFolder(this, appDir + "/Audios");

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the task and opens CreationActivity with "ToHome", which scans again.
                if (audioSaved) {
                    Intent home = new Intent(getApplicationContext(), CreationActivity.class);
                    // CLEAR_TASK with NEW_TASK removes this and every other activity in the task,
                    // so back from the hub does not return here.
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    home.putExtra("ToHome", true);
                    startActivity(home);
                } else
                    Toast.makeText(VideoToMp3Act.this, "First save the video", Toast.LENGTH_SHORT).show();
            }
        });
        // The activity's own onClick handles the convert button.
        findViewById(R.id.img_mp3_done).setOnClickListener(this);

        playButton = findViewById(R.id.btnplay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play);
                } else {
                    videoView.start();
                    playButton.setBackgroundResource(R.drawable.pause);
                }
            }
        });

        videoView = findViewById(R.id.mp3_videoview);
        // When playback ends, the button goes back to the play icon.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setBackgroundResource(R.drawable.play);
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        // Playback starts at once, so the button starts as pause.
        videoView.start();
        playButton.setBackgroundResource(R.drawable.pause);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_mp3_done) {
            videoView.pause();
            playButton.setBackgroundResource(R.drawable.play);
            // A translucent full-screen dialog; it cannot be cancelled, so back cannot close it
            // while ConvertThread runs, and a second convert tap is blocked.
            waitDialog = new Dialog(this, android.R.style.Theme_Translucent);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setContentView(R.layout.dialog_progress);
            waitDialog.setCancelable(false);
            waitDialog.show();
            // Each tap starts a new thread.
            new ConvertThread().start();
        }
    }
}
