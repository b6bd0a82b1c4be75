/*
 * Plays the video named by the "filepath" extra and lets the user rotate it a quarter turn either
 * way by running ffmpeg through LoadJNI, while showing interstitial ads. A rotate tap runs
 * onClick, then startRotation, which shows a loading dialog and starts two threads: a worker that
 * runs rotateVideo and a ProgressWatcher that polls the ffmpeg log. The worker then posts message
 * 0 to MessageHandler on the main thread to dismiss the dialog. A ProgressTicker thread separately
 * refreshes the time labels and seek bar once a second through runOnUiThread. The worker thread
 * writes ffmpeg and hasFailed, and the other threads read logFilePath and videoView.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.netcompss.loader.LoadJNI;

import java.util.Random;

import storage.StorageDirs;
import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import ffmpeg.ProgressTracker;

public class RotateVideoAct extends Activity implements View.OnClickListener {

    VideoView videoView;
    TextView currentTimeView, lengthView;
    SeekBar seekBar;
    /**
     * Path from the launching intent. It is the ffmpeg input and also supplies the output's file
     * extension.
     */
    String videoPath;
    /**
     * Created anew for each rotation in rotateVideo. MessageHandler reads it only for message -1.
     */
    LoadJNI ffmpeg;
    public Dialog loadingDialog;
    public ProgressDialog rotateProgress;
    ImageView playButton, backButton, doneButton;
    /**
     * Built while the activity is constructed on the main thread, so the messages sent by the
     * worker thread are handled on the UI thread.
     */
    Handler handler = new MessageHandler();
    Random random = new Random();
    String logFilePath = null;
    String workDir = null;
    long duration = 0;
    long position = 0;
    /**
     * The parity of the tap count picks play or pause in PlayClickListener. The completion
     * listener resets it to 0.
     */
    int clickCount = 0;
    boolean notYetPlayed = true;
    boolean playbackPaused = false;
    RelativeLayout adLayout;
    /**
     * Written by the worker thread and read there right after the ffmpeg run to choose the toast
     * text.
     */
    private boolean hasFailed = false;
    /**
     * Started in setupListeners and interrupted in onDestroy.
     */
    ProgressTicker ticker;
    String appDir = null;
    String originalPath = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_rotate_video);
        // The Google interstitial is created and its first load is requested at startup, so it may
        // be ready when done is tapped.
        gmsInterstitial = createGmsAd();
        requestGmsAd();
        UILApplication.getInstance();
        videoPath = getIntent().getStringExtra("filepath");
        findViewById(R.id.btn_rotate_clockvise).setOnClickListener(this);
        findViewById(R.id.btn_rotate_anticlockvise).setOnClickListener(this);

        videoView = (VideoView) findViewById(R.id.rotate_videoview);

        currentTimeView = (TextView) findViewById(R.id.txt_rotate_video_current_time);

        lengthView = (TextView) findViewById(R.id.txt_rotate_video_length);

        seekBar = (SeekBar) findViewById(R.id.seekbar_rotate_video_flow);

        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();

        // Runs after videoView and seekBar are assigned, because it attaches listeners to both and
        // starts the ticker.
        this.setupListeners();
        this.appDir = StorageDirs.getAppDir(this);
        originalPath = videoPath;
        // workDir ends in "/", so the log lives at appDir + "/vk.log". The same path feeds
        // rotateVideo and ProgressWatcher.
        workDir = StorageDirs.getAppDir(this) + "/";
        logFilePath = workDir + "vk.log";
        CommandHelper.prepareWorkFolder(this, workDir);
        CommandHelper.prepareOutputFolder(this, appDir);
        playButton = (ImageView) findViewById(R.id.btnplay);
        duration = videoView.getDuration();
        position = videoView.getCurrentPosition();
        // Seek bar units are milliseconds, matching getCurrentPosition and seekTo.
        // PreparedListener sets the max again once the player knows the length.
        seekBar.setMax(videoView.getDuration());

        videoView.start();
        refreshPlayback();

        playButton.setOnClickListener(new PlayClickListener());
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        doneButton = (ImageView) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts the result screen with NEW_TASK | CLEAR_TASK, which clears the current
                // task (this activity included), then shows the Google ad only if one has loaded.
                Intent i = new Intent(getApplicationContext(), CreationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("ToHome", true);
                startActivity(i);
                showGmsAdIfReady();
            }
        });
        adLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        // Hides the ad overlay after 5 seconds whether or not an ad arrived. The Facebook
        // callbacks may hide it sooner.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLayout.setVisibility(View.GONE);
            }
        }, 5000);
        loadFacebookAd();
    }

    /**
     * Loads a Facebook interstitial and shows it as soon as it loads. On error the overlay is
     * hidden after 2 seconds, and the other callbacks do nothing.
     */
    private void loadFacebookAd(){
        fbInterstitial = new InterstitialAd(this, getString(R.string.fb_interstitial));
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.i("hr","onError:n "+adError.getErrorCode()+" "+adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad when it's loaded
                if (fbInterstitial!= null && fbInterstitial.isAdLoaded()) {
                    adLayout.setVisibility(View.GONE);
                    fbInterstitial.show();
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
        fbInterstitial.loadAd();
    }

    private com.google.android.gms.ads.InterstitialAd gmsInterstitial;
    InterstitialAd fbInterstitial;

    /**
     * Builds the Google interstitial. Closing it requests a fresh ad so a later done tap can show
     * one again, and load failures are only logged with their code.
     */
    private com.google.android.gms.ads.InterstitialAd createGmsAd() {
        com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.interstitial_full_screen));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestGmsAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("", "onAdFailedToLoad: " + i);
            }

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        });
        return ad;
    }

    private void requestGmsAd() {
        AdRequest request = new AdRequest.Builder().build();

        gmsInterstitial.loadAd(request);
    }

    private void showGmsAdIfReady() {
        if (gmsInterstitial != null && gmsInterstitial.isLoaded()) {
            gmsInterstitial.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the ticker ends its loop, either through the isInterrupted check or through
        // the InterruptedException thrown from sleep.
        ticker.interrupt();
    }


    // index 0 rotates clockwise (transpose=1), index 1 anticlockwise (transpose=2)
    private void rotateVideo(int index) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the encode runs with the screen off.
        // It is taken once the output path is known, every path below releases it, and the
        // isHeld checks stop a second release.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        int ran = random.nextInt(10000);
        // Output goes in the Videos folder as "video" plus a random number from 0 to 9999 plus the
        // input's extension. For example, "/x/clip.mp4" with ran 42 gives appDir + "/Videos/video42.mp4".
        // The input path must contain a dot, or substring(-1) throws and the rotation ends here.
        // "-y" lets ffmpeg overwrite a file left by an earlier run that drew the same number.
        String outputPath = StorageDirs.getAppDir(this) + "/Videos/video" + ran + videoPath.substring(videoPath.lastIndexOf("."));
        // Acquired only after outputPath is built, so a path without a dot throws before any lock
        // is held.
        wl.acquire();
        ffmpeg = new LoadJNI();
        hasFailed = false;
        // onClick passes only 0 or 1. Any other index would run no command but still copy the log
        // and report its result.
        if (index == 0) {
            try {
                ffmpeg.run(CommandHelper.prepareCommand(new String[]{"ffmpeg", "-y", "-i", videoPath, "-strict", "experimental", "-vf", "transpose=1", outputPath}), StorageDirs.getAppDir(this), getApplicationContext());
            } catch (FfmpegException e) {
                hasFailed = true;
                if (wl.isHeld())
                    wl.release();
            } catch (Throwable e) {
                hasFailed = true;
                if (wl.isHeld())
                    wl.release();
            }
        } else if (index == 1) {
            try {
                ffmpeg.run(CommandHelper.prepareCommand(new String[]{"ffmpeg", "-y", "-i", videoPath, "-strict", "experimental", "-vf", "transpose=2", outputPath}), StorageDirs.getAppDir(this), getApplicationContext());
            } catch (Throwable e) {
                // Any error still falls through to the release and the message below, so the
                // dialog is dismissed.
                e.printStackTrace();
                hasFailed = true;
            }
        }
        // The log is copied to appDir whether or not the run succeeded, before the result message
        // is read from it.
        CommandHelper.copyToFolder(logFilePath, appDir);
        if (wl.isHeld())
            wl.release();
        // A caught failure shows "Failed". Otherwise CommandHelper turns the log's contents into
        // the toast text.
        final String message = hasFailed ? "Failed" : CommandHelper.getResultMessage(logFilePath);
        // rotateVideo runs on the worker thread, so the toast and the playback restart are posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(RotateVideoAct.this, message, Toast.LENGTH_LONG).show();
                videoView.start();

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view return early and start no rotation. Pausing first keeps
        // playback stopped during the encode, and rotateVideo restarts it afterwards.
        int index = -1;
        switch (v.getId()) {
            case R.id.btn_rotate_clockvise:
                videoView.pause();

                index = 0;
                break;

            case R.id.btn_rotate_anticlockvise:
                videoView.pause();

                index = 1;
                break;

            default:
                return;
        }
        startRotation(index);

    }

    public void startRotation(final int index) {
        loadingDialog = new Dialog(this, android.R.style.Theme_Translucent);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_progress);
        // Because setCancelable(false) comes after setCanceledOnTouchOutside(true), neither back
        // nor an outside touch closes the dialog; only the handler's dismiss does. Swapping the
        // two calls would make it cancelable again.
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // The success path and the exception path both send message 0, so the dialog closes even
        // when rotateVideo throws outside its own catch blocks.
        new Thread() {
            public void run() {
                try {
                    rotateVideo(index);
                    handler.sendEmptyMessage(0);

                } catch (Exception e) {
                    Log.e("threadmessage", "rotation failed", e);
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
        // Runs alongside the worker and reads the same log file that ffmpeg writes.
        new ProgressWatcher().start();
    }

    /**
     * Polls the ffmpeg log every 300 ms. The loop ends only when getProgress reports 100, after
     * resetting the tracker. Any exception ends it silently, with no retry.
     */
    class ProgressWatcher extends Thread {
        ProgressTracker tracker;

        ProgressWatcher() {
            tracker = new ProgressTracker(logFilePath);
        }

        public void run() {
            try {
                while (true) {
                    sleep(300);
                    final int p = tracker.getProgress();
                    // A reading of 0 means no progress yet, and a value above 100 matches neither
                    // branch, so the loop keeps polling in both cases.
                    if (p != 0 && p < 100) {
                        rotateProgress = new ProgressDialog(
                                RotateVideoAct.this);
                        rotateProgress.setProgress(p);

                    } else if (p == 100) {
                        tracker.reset();
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Every message dismisses the dialog. Only what == -1 also calls ffmpeg.fExit, and
            // startRotation sends 0.
            loadingDialog.dismiss();
            if (message.what == -1) {
                ffmpeg.fExit(getApplicationContext());
            }
        }
    }

    /**
     * Starts the once-a-second ticker and wires the player and seek bar. On completion the bar,
     * icon and tap state go back to their initial values, so the next tap (count 1) plays.
     */
    public void setupListeners() {
        ticker = new ProgressTicker();
        ticker.start();
        videoView.setOnPreparedListener(new PreparedListener());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        seekBar.setProgress(0);
                        playButton.setBackgroundResource(R.drawable.play);
                        playbackPaused = false;
                        notYetPlayed = true;
                        clickCount = 0;
                    }
                });
    }

    /**
     * Example: tap 1 has an odd count, so it starts playback and shows the pause icon. Tap 2 has
     * an even count, so it pauses, syncs the bar and shows the play icon. onCreate already started
     * playback, so tap 1 mostly changes the icon.
     */
    class PlayClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            clickCount++;
            if (notYetPlayed) {

                notYetPlayed = false;
            }

            if (!playbackPaused && (clickCount % 2) != 0) {

                videoView.start();
                refreshPlayback();
                playButton
                        .setBackgroundResource(R.drawable.pause);


            } else if (playbackPaused || (clickCount % 2) == 0) {

                videoView.pause();
                // Syncs the bar to the paused position right away instead of waiting up to a
                // second for the ticker.
                seekBar.setProgress(videoView.getCurrentPosition());
                playButton.setBackgroundResource(R.drawable.play);

            }
        }
    }

    /**
     * Every second, posts a UiUpdateTask to the main thread until it is interrupted.
     */
    class ProgressTicker extends Thread {
        public void run() {
            while (!isInterrupted())
                try {
                    Thread.sleep(1000L);
                    runOnUiThread(new UiUpdateTask());
                } catch (InterruptedException e) {
                    return;
                }
        }

        class UiUpdateTask implements Runnable {

            public void run() {
                updateTimeLabels();
                // A position of 0 leaves the bar where it is instead of snapping it back.
                if (videoView.getCurrentPosition() != 0) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                }
            }
        }
    }

    /**
     * If the player reports that it is playing, this sets the play icon. Otherwise it pauses and
     * resets the bar to 0. PlayClickListener then sets the pause icon after calling it.
     */
    public void refreshPlayback() {


        seekBar.setProgress(videoView.getCurrentPosition());
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play);
        } else {
            videoView.pause();
            seekBar.setProgress(0);
        }

    }

    protected void updateTimeLabels() {
        // Both values are in milliseconds from the VideoView and are split into minutes and
        // seconds below.
        int totalDuration = videoView.getDuration();
        int currentLocation = videoView.getCurrentPosition();

        // Worked example: 125500 ms gives 5 seconds and 2 minutes. Minutes are not wrapped at 60,
        // so 3725000 ms (1 h 2 min 5 s) shows minute 62.
        int seconds = totalDuration % 60000 / 1000;
        int currentSeconds = currentLocation % 60000 / 1000;
        int minutes = totalDuration / 60000, currentMinutes = currentLocation / 60000;
        // Both the total length and the current time below are zero-padded ("02:05").
        lengthView.setText((minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds));
        currentTimeView.setText((currentMinutes < 10 ? ("0" + currentMinutes)
                : currentMinutes)
                + ":"
                + (currentSeconds < 10 ? ("0" + currentSeconds)
                : currentSeconds)
        );
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        /**
         * Runs once the media is prepared, when getDuration returns the real length, so the bar's
         * range covers the whole clip.
         */
        public void onPrepared(MediaPlayer mediaplayer) {
            seekBar.setMax(videoView.getDuration());
        }
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

            // Only user drags seek and resume playback. The ticker's setProgress calls arrive with
            // fromUser false, so they do not seek back into the player.
            if (fromUser) {
                videoView.seekTo(progress);
                videoView.start();

            }

        }

        public void onStartTrackingTouch(SeekBar seekbar) {

        }

        public void onStopTrackingTouch(SeekBar seekbar) {

        }

    }

}
