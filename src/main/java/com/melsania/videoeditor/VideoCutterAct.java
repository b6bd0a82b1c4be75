/*
 * Plays the video named by the "filepath" intent extra and lets the user pick a start and end on a
 * slice seek bar, then copies that span into a new file with an ffmpeg command run through
 * LoadJNI. onCreate wires the views, prepares the work and output folders, starts a once-a-second
 * clock thread and loads two kinds of interstitial ads. Tapping the crop button pauses playback,
 * shows a blocking dialog and starts a cut thread and a log-polling thread together. When the cut
 * ends, a toast reports the result, the slice replays and CutHandler dismisses the dialog.
 * PlaybackHandler moves the playhead every 50 ms until it passes the right thumb.
 */
package com.melsania.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.app.seekbar.VideoSliceSeekBar;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.netcompss.loader.LoadJNI;

import java.util.Random;

import storage.StorageDirs;
import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import ffmpeg.ProgressTracker;

public class VideoCutterAct extends Activity implements OnClickListener {

    VideoView videoView;
    VideoSliceSeekBar sliceSeekBar;
    String videoPath;
    public ProgressDialog progressDialog;
    TextView currentTimeText;
    TextView endTimeText;
    TextView startTimeText;
    ImageView playButton;
    LoadJNI ffmpegLoader;
    public Dialog waitDialog;
    InterstitialAd interstitialAd;
    RelativeLayout adLayout;
    private com.google.android.gms.ads.InterstitialAd fullScreenAd;
    /**
     * Set as soon as a cut starts; the done button checks it before leaving this screen.
     */
    boolean saved;
    /**
     * Written on the cut thread and reset at the start of each cut, so it reflects only the latest
     * attempt.
     */
    boolean cutFailed = false;
    String storageDir = null;
    String originalPath = null;
    /**
     * Built on the UI thread as a field initializer, so its messages are handled on the main
     * thread.
     */
    Handler dismissHandler = new CutHandler();
    Random random = new Random();
    private PlaybackHandler playbackHandler = new PlaybackHandler();
    /**
     * Set in onCreate; ProgressPollThread reads it when constructed, so it must be set before any
     * cut starts.
     */
    String logPath = null;
    String workDir = null;
    ClockThread clockThread;

    ImageView backButton, doneButton;

    /**
     * Truncates to whole seconds and does not wrap minutes at 60. For example, 75,500 ms gives
     * "01:15" when padMinutes is true and "1:15" when false, and 3,725,000 ms gives "62:05".
     */
    public static String formatTime(int milliseconds, boolean padMinutes) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        String result = padMinutes && minutes < 10 ? "0" : "";
        result += minutes + ":";
        if (seconds < 10) {
            result += "0";
        }
        result += seconds;
        return result;
    }
    private void loadInterstitialAd() {

        // The ad is shown from onAdLoaded as soon as it arrives, rather than held for later.
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));


        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // On a load error the loading overlay is hidden after 2 s, so it does not stay on
                // screen with no ad to show.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        adLayout.setVisibility(View.GONE);

                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed

                if ((interstitialAd != null) && (interstitialAd.isAdLoaded())) {
                    // The overlay is hidden before show() so it is not left behind when the ad
                    // closes.
                    adLayout.setVisibility(View.GONE);
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Runs on CutThread, never the UI thread, because the ffmpeg run blocks until the cut is done;
     * anything that touches views is posted back with runOnUiThread.
     */
    private void cutVideo() {

        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the cut even if the screen turns off;
        // the finally block releases it on every path.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wakeLock.acquire();
        // Gives a number from 0 to 9999 for the output name; "-y" lets ffmpeg overwrite a file
        // that already has that name.
        String r = String.valueOf(random.nextInt(10000));
        ffmpegLoader = new LoadJNI();
        // The start comes from its text view and the length (-t) is the end label's whole seconds
        // less the start label's, in the mm:ss form onValuesChanged sets, so the clip spans the
        // slice the labels show.
        String startTime = startTimeText.getText().toString();
        // Example: left 12,400 ms and right 47,900 ms give 47 − 12 = 35 s, so the length becomes
        // "00:35".
        String length = formatTime((sliceSeekBar.getRightProgress() / 1000 - sliceSeekBar.getLeftProgress() / 1000) * 1000, true);

        cutFailed = false;
        try {
            // The input's extension is reused because the streams are copied without re-encoding,
            // so the container must match. A path with no "." makes substring throw, and the cut
            // fails.
            String outputFile = StorageDirs.getAppDir(this) + "/Videos/video" + r + videoPath.substring(videoPath.lastIndexOf("."));
            // "-ss" before "-i" makes ffmpeg seek the input before reading, "-t" caps the output
            // duration, and both codecs are copied as they are.
            String[] command = {"ffmpeg", "-ss", startTime, "-i", videoPath, "-t", length, "-vcodec", "copy", "-acodec", "copy", "-y", outputFile};
            ffmpegLoader.run(CommandHelper.prepareCommand(command), StorageDirs.getAppDir(this), getApplicationContext());
            CommandHelper.copyToFolder(logPath, storageDir);
        } catch (FfmpegException e1) {
            cutFailed = true;

        } catch (Throwable e) {
            // Catching Throwable also turns Errors, not only exceptions, into a "Failed" toast
            // instead of ending the thread.
            cutFailed = true;
        } finally {
            if (wakeLock.isHeld())
                wakeLock.release();
        }

        String msg = "Failed";
        if (!cutFailed)
            msg = CommandHelper.getResultMessage(logPath);

        final String finalMessage = msg;
        // Posted to the UI thread because view and VideoView calls must happen there. It replays
        // the chosen slice from the left thumb the same way the start branch of togglePlayback
        // does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoCutterAct.this, finalMessage, Toast.LENGTH_LONG).show();
                playButton.setImageResource(R.drawable.pause);
                videoView.seekTo(sliceSeekBar.getLeftProgress());
                videoView.start();
                sliceSeekBar.setSliceBlocked(true);
                sliceSeekBar.showPlayingProgress(sliceSeekBar.getLeftProgress());
                playbackHandler.requestTick();
            }
        });
    }

    private void initVideoPlayer() {
        // The listener is set before the path so the seek bar is set up once the player knows the
        // duration.
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setVideoPath(videoPath);
    }

    /**
     * Starting always seeks back to the left thumb, not to where playback was paused. The slice
     * stays locked while playing and is unlocked on pause, so thumbs can only be dragged while the
     * video is stopped.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playButton.setImageResource(R.drawable.play);
            videoView.pause();
            sliceSeekBar.setSliceBlocked(false);
            sliceSeekBar.hidePlayingProgress();
        } else {
            playButton.setImageResource(R.drawable.pause);
            videoView.seekTo(sliceSeekBar.getLeftProgress());
            videoView.start();
            sliceSeekBar.setSliceBlocked(true);
            sliceSeekBar.showPlayingProgress(sliceSeekBar.getLeftProgress());
            playbackHandler.requestTick();
        }
    }

    private com.google.android.gms.ads.InterstitialAd createFullScreenAd() {
        com.google.android.gms.ads.InterstitialAd mInterstitialAdmob = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAdmob.setAdUnitId(getString(R.string.interstitial_full_screen));
        mInterstitialAdmob.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("", "onAdFailedToLoad: " + i);
            }

            @Override
            public void onAdClosed() {
                // Loads a new ad each time one is closed, so showFullScreenAd has one ready for
                // its next call.
                loadFullScreenAd();
            }

            @Override
            public void b() {

            }

            @Override
            public void a() {
            }
        });
        return mInterstitialAdmob;
    }

    private void loadFullScreenAd() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // fullScreenAd must already be created; onCreate calls createFullScreenAd first.
        fullScreenAd.loadAd(adRequest);
    }

    private void showFullScreenAd() {
        // If no ad has loaded yet, nothing is shown and no error is raised.
        if (fullScreenAd != null && fullScreenAd.isLoaded()) {
            fullScreenAd.show();
        }
    }

    /**
     * Duration is only known once the player is prepared, so the seek bar range and the play
     * button are set up here. Until then the button has no listener and pressing it does nothing.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {

            sliceSeekBar.setSeekBarChangeListener(new SliceChangeListener());
            sliceSeekBar.setMaxValue(mediaPlayer.getDuration());
            sliceSeekBar.setLeftProgress(0);
            sliceSeekBar.setRightProgress(mediaPlayer.getDuration());
            // The thumbs must stay at least a tenth of the video apart; a 60,000 ms video gives a
            // minimum gap of 6,000 ms.
            sliceSeekBar.setProgressMinDiff(mediaPlayer.getDuration() / 10);

            playButton.setOnClickListener(new PlayClickListener());
        }

        /**
         * cutVideo reads the start and end from these labels, so they must follow the thumbs for
         * the cut to match the slice.
         */
        class SliceChangeListener implements VideoSliceSeekBar.SeekBarChangeListener {
            @Override
            public void onValuesChanged(int leftProgress, int rightProgress) {
                startTimeText.setText(formatTime(leftProgress, true));
                endTimeText.setText(formatTime(rightProgress, true));
            }
        }

        class PlayClickListener implements OnClickListener {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        }
    }

    class ProgressPollThread extends Thread {
        /**
         * Created along with the thread, so it takes logPath as it is when startCutting runs.
         */
        ProgressTracker logReader = new ProgressTracker(logPath);
        public void run() {
            int progress;
            // Polls the log every 300 ms while ffmpeg runs. Any exception, including an interrupt
            // during sleep, ends polling without a message.
            try {
                while (true) {
                    Thread.sleep(300);
                    progress = logReader.getProgress();
                    // 0 means no progress has been read yet. The loop ends only when getProgress
                    // returns exactly 100 or throws.
                    if (progress == 0) {
                        continue;

                    } else if (progress < 100) {
                        progressDialog = new ProgressDialog(VideoCutterAct.this);
                        progressDialog.setProgress(progress);
                    } else if (progress == 100) {
                        // The tracker is reset before the loop ends, once 100 has been read.
                        logReader.reset();
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the position modulo one hour, so hours are dropped: 3,725,000 ms shows "02:05", unlike
     * formatTime, which would give "62:05".
     */
    protected void updateCurrentTime() {
        long millis = videoView.getCurrentPosition();
        int seconds = (int) (millis % 60000 / 1000);
        int minutes = (int) (millis % 3600000 / 60000);
        currentTimeText.setText((minutes < 10 ? "0" + minutes : minutes) +
                ":" + (seconds < 10 ? "0" + seconds : seconds));
    }

    public void startTimer() {
        clockThread = new ClockThread();
        clockThread.start();
    }

    /**
     * onDestroy stops this loop with an interrupt. One that arrives during sleep is caught and
     * breaks the loop, and one that arrives between sleeps is seen by isInterrupted.
     */
    class ClockThread extends Thread {

        public void run() {
            while (!isInterrupted()) {
                try {
                    // Update every 1 seconds
                    Thread.sleep(1000);

                    // The text view can only be changed on the UI thread, so each update is posted
                    // there.
                    runOnUiThread(new ClockUpdateRunnable());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        class ClockUpdateRunnable implements Runnable {
            public void run() {
                // Current time we got at run time
                updateCurrentTime();
            }
        }
    }


    public void startCutting() {

        waitDialog = new Dialog(VideoCutterAct.this, android.R.style.Theme_Translucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_progress);
        waitDialog.setCanceledOnTouchOutside(true);
        // setCancelable(false) comes after setCanceledOnTouchOutside, so neither back nor an
        // outside touch closes the dialog; only CutHandler dismisses it.
        waitDialog.setCancelable(false);
        waitDialog.show();

        // Start Cutting
        new CutThread().start();
        // Runs at the same time as the cut, reading the log file that the ffmpeg run writes.
        new ProgressPollThread().start();
    }

    class CutThread extends Thread {
        public void run() {
            try {
                cutVideo();
                // Message 0 dismisses the wait dialog without calling fExit. cutVideo catches its
                // own failures, so this line still runs after a failed cut.
                dismissHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                Log.e("threadmessage", e.getMessage());
            }
        }
    }

    /**
     * Any message closes the wait dialog; only what == -1 also calls fExit, and the shown code
     * sends only 0.
     */
    class CutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            waitDialog.dismiss();
            if (msg.what == -1) {
                ffmpegLoader.fExit(getApplicationContext());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the crop button is registered with this listener, in onCreate.
        switch (v.getId()) {
            case R.id.img_crop_done:
                // Pausing first stops the tick loop at its next check, so the slice is unlocked
                // while the cut runs.
                saved = true;
                videoView.pause();
                startCutting();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The views must be looked up before initVideoPlayer, because the prepared callback uses
        // the seek bar, labels and play button.
        setContentView(R.layout.act_video_cutter);
        fullScreenAd = createFullScreenAd();
        loadFullScreenAd();

        UILApplication.getInstance();
       
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        doneButton = (ImageView) findViewById(R.id.done);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving this screen is allowed only after a cut has started. It clears the task,
                // opens CreationActivity with "ToHome" set, then shows the full-screen ad if one
                // has loaded.
                if (saved) {
                    Intent openContent = new Intent(getApplicationContext(), CreationActivity.class);
                    openContent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    openContent.putExtra("ToHome", true);
                    startActivity(openContent);
                    showFullScreenAd();
                } else {
                    Toast.makeText(VideoCutterAct.this, "First save the video", Toast.LENGTH_SHORT).show();
                }
            }
        });


        Intent intent = getIntent();
        videoPath = intent.getStringExtra("filepath");

        findViewById(R.id.img_crop_done).setOnClickListener(this);
        startTimeText = (TextView) findViewById(R.id.txt_crop_video_start_time);
        endTimeText = (TextView) findViewById(R.id.txt_crop_video_end_time);
        currentTimeText = (TextView) findViewById(R.id.txt_current_time);
        videoView = (VideoView) findViewById(R.id.crop_videoview);
        sliceSeekBar = (VideoSliceSeekBar) findViewById(R.id.crop_seekbar);
        playButton = (ImageView) findViewById(R.id.video_control_btn);

        initVideoPlayer();


        // For Video cutting
        storageDir = StorageDirs.getAppDir(this);
        originalPath = videoPath;

        workDir = StorageDirs.getAppDir(this) + "/";
        // The log sits in the app folder, and both cutVideo and ProgressPollThread read it from
        // there.
        logPath = workDir + "vk.log";
        CommandHelper.prepareWorkFolder(this, workDir);
        CommandHelper.prepareOutputFolder(this, storageDir);
        startTimer();

        adLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        // The ad overlay is hidden after 5 s whatever happens to the ad load, so it cannot block
        // the editor for long.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adLayout.setVisibility(View.GONE);

            }
        }, 5000);

        // Ad Included
        loadInterstitialAd();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the clock thread so it stops posting time updates after the activity is gone.
        clockThread.interrupt();
    }

    /**
     * Created on the UI thread as a field, so ticks run on the main thread and can touch the
     * VideoView and seek bar directly.
     */
    private class PlaybackHandler extends Handler {

        /**
         * Stays true from requestTick until the message is handled, so repeat calls in that time
         * add no extra message.
         */
        private boolean queued = false;
        private Runnable tickTask = new TickRunnable();

        private void requestTick() {
            if (!queued) {
                queued = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message message) {
            queued = false;
            sliceSeekBar.showPlayingProgress(videoView.getCurrentPosition());
            // Ticks continue while the video plays and has not reached the right thumb. For
            // example, with the right thumb at 47,900 ms, a position of 47,950 ms pauses playback,
            // unlocks the slice and hides the playhead.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < sliceSeekBar.getRightProgress()) {
                postDelayed(tickTask, 50);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                sliceSeekBar.setSliceBlocked(false);
                sliceSeekBar.hidePlayingProgress();
            }
        }

        class TickRunnable implements Runnable {
            @Override
            public void run() {
                // Goes back through requestTick so the queued check also covers the delayed ticks.
                requestTick();
            }
        }
    }
}
