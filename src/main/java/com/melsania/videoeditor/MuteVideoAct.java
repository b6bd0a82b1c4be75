/*
 * Plays the video named by the "filepath" extra with a seek bar, time labels and a play/pause
 * button. The mute button runs ffmpeg to copy the video stream without audio into the app's Videos
 * folder. The press opens a blocking wait dialog and starts ConvertThread, which runs muteAudio
 * off the UI thread and then messages ResultHandler to dismiss the dialog, while
 * ProgressMonitorThread polls the shared vk.log. TimerThread refreshes the labels and the bar
 * every second until onDestroy interrupts it. onCreate must set appDir and logFile before any
 * conversion starts. Done leads to CreationActivity only after a save and shows an AdMob
 * interstitial, and a second interstitial from the com.facebook.ads library shows as soon as it
 * loads.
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

import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import ffmpeg.ProgressTracker;
import storage.StorageDirs;

public class MuteVideoAct extends Activity implements View.OnClickListener {
    boolean videoSaved;
    String videoPath;
    TextView lengthText;
    TextView currentTimeText;
    SeekBar seekBar;
    VideoView videoView;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    RelativeLayout adProgressLayout;
    InterstitialAd fbInterstitialAd;

    /**
     * Same pattern as the image screen: the listener is attached before loadAd, and both the error
     * and loaded paths hide adProgressLayout, which onCreate assigns before calling this method.
     */
    private void loadInterstitialAd() {
        fbInterstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        fbInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                    adProgressLayout.setVisibility(View.GONE);
                    fbInterstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        fbInterstitialAd.loadAd();
    }


    /**
     * Called only from ConvertThread, so it runs off the UI thread. It holds a partial wake lock
     * so the CPU keeps running during the ffmpeg job, creates a fresh LoadJNI and clears
     * conversionFailed for this run. Any Throwable, including one from a path without an
     * extension, marks the run failed, and the lock is released in finally either way. The result
     * text is "Failed" or the message CommandHelper reads from the log.
     */
    private void muteAudio() {
        PowerManager pm;
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wl.acquire();
        int rNum = random.nextInt(10000);
        ffmpegLoader = new LoadJNI();
        conversionFailed = false;
        try {
            // The output name is "video", a number from 0 to 9999 and the source extension, e.g.
            // "video4821.mp4" in the Videos folder the hub lists. A path with no "." makes
            // substring throw, and the run fails.
            String midVideoPath = StorageDirs.getAppDir(MuteVideoAct.this) + "/Videos/" + "video" + rNum + videoPath.substring(videoPath.lastIndexOf("."));
            // copy the video stream unchanged and drop the audio track
            String cmd[] = {"ffmpeg", "-i", videoPath, "-c", "copy", "-an", midVideoPath};
            // The command goes through CommandHelper.prepareCommand and runs with the app
            // directory as its work folder, the same directory that holds the vk.log polled by
            // ProgressMonitorThread.
            ffmpegLoader.run(CommandHelper.prepareCommand(cmd), StorageDirs.getAppDir(this), getApplicationContext());
            CommandHelper.copyToFolder(logFile, appDir);
        } catch (FfmpegException e) {
            conversionFailed = true;
        } catch (Throwable e) {
            conversionFailed = true;
        } finally {
            if (wl.isHeld())
                wl.release();
        }
        final String result = conversionFailed ? "Failed" : CommandHelper.getResultMessage(logFile);
        // Toast and VideoView must be touched on the UI thread, so the result and the restart of
        // playback are posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MuteVideoAct.this, result, Toast.LENGTH_LONG).show();
                videoView.start();
            }
        });
    }

    /**
     * Creates the AdMob interstitial for the interstitial_full_screen unit. onAdClosed requests a
     * new ad so one can be ready for the next Done click, and a failed load is only logged with
     * its error code.
     */
    private com.google.android.gms.ads.InterstitialAd createAdMobInterstitial() {
        com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void b() {

            }

            @Override
            public void onAdClosed() {
                requestAdMobAd();
            }

            @Override
            public void a() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("", "onAdFailedToLoad: " + errorCode);
            }
        });
        return interstitial;
    }

    /**
     * Each call starts a new load with a default request. showAdMobAd shows the ad only once
     * isLoaded reports true; otherwise the Done click shows no ad.
     */
    private void requestAdMobAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adMobInterstitial.loadAd(adRequest);
    }

    private void showAdMobAd() {
        if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
        }
    }

    /**
     * Seeks only on user drags, because the timer's setProgress calls also fire onProgressChanged
     * with fromUser false. Playback resumes from the new position.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                videoView.seekTo(progress);
                videoView.start();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    /**
     * Created as a field while the activity is built, so it is bound to the main thread's looper
     * and may dismiss the wait dialog. ConvertThread sends 0 when muteAudio returns, and a what of
     * -1 additionally calls fExit on the loader.
     */
    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            waitDialog.dismiss();
            if (msg.what == -1) {
                ffmpegLoader.fExit(getApplicationContext());
            }
        }
    }

    /**
     * muteAudio catches failures of the ffmpeg run itself, so message 0 follows a failed run too.
     * An exception that escapes muteAudio skips the message and is only logged.
     */
    class ConvertThread extends Thread {
        public void run() {
            try {
                muteAudio();
                messageHandler.sendEmptyMessage(0);
            } catch (Exception io) {
                Log.e("threadmessage", io.getMessage());
            }
        }
    }

    /**
     * Moves the bar to the current position. If the view reports it is not playing, it pauses the
     * view and rewinds the bar to 0 instead.
     */
    public void updateSeekBar() {
        seekBar.setProgress(videoView.getCurrentPosition());
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play);
        } else {
            videoView.pause();
            seekBar.setProgress(0);
        }
    }

    /**
     * Ticks once a second until interrupted. An interrupt during sleep throws InterruptedException
     * and breaks the loop, which is how onDestroy stops it. Each tick posts the label and bar
     * update to the UI thread.
     */
    class TimerThread extends Thread {
        public void run() {
            while (!isInterrupted()) {
                try {
                    Thread.sleep(1000);

                    runOnUiThread(new UpdateRunnable());
                } catch (InterruptedException e) {
                    break;
                }

            }
        }

        class UpdateRunnable implements Runnable {
            public void run() {
                updateTimeLabels();
                if (videoView.getCurrentPosition() != 0) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                }
            }
        }
    }

    /**
     * For example, 125000 ms gives 125000 / 60000 = 2 and 125000 % 60000 / 1000 = 5, so both labels
     * show "02:05". Minutes are not wrapped at 60: 3725000 ms shows "62:05".
     */
    protected void updateTimeLabels() {
        // VideoView reports -1 until the media is prepared. In integer math -1 / 60000 and -1 %
        // 60000 / 1000 are both 0, so the labels then read "00:00".
        int duration = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();

        int durationMinutes = duration / 60000;
        int durationSeconds = duration % 60000 / 1000;
        String durationString = "" + (durationMinutes < 10 ? "0" + durationMinutes : durationMinutes) + ":"
                + (durationSeconds < 10 ? "0" + durationSeconds : durationSeconds);
        int currentMinutes = currentPosition / 60000;
        int currentSeconds = currentPosition % 60000 / 1000;
        String currentString = "" + (currentMinutes < 10 ? "0" + currentMinutes : currentMinutes) + ":"
                + (currentSeconds < 10 ? "0" + currentSeconds : currentSeconds);

        lengthText.setText(durationString);
        currentTimeText.setText(currentString);
    }

    /**
     * Reset to false at the start of each muteAudio and set true if the ffmpeg run throws. It is
     * read once afterwards to pick the result text.
     */
    private boolean conversionFailed = false;

    /**
     * A new loader is created for each conversion in muteAudio, and ResultHandler uses the latest
     * one.
     */
    LoadJNI ffmpegLoader;
    String appDir = null;
    String sourcePath = null;
    private Handler messageHandler = new ResultHandler();
    public Dialog waitDialog;
    public ProgressDialog progressDialog;

    /**
     * Covers the screen with a non-cancelable translucent dialog, then starts the conversion and
     * the log poller together; ResultHandler dismisses the dialog when ConvertThread reports back.
     * logFile must already be set, because ProgressMonitorThread builds its tracker from it when
     * constructed.
     */
    public void showWaitDialog() {
        waitDialog = new Dialog(this, android.R.style.Theme_Translucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_progress);
        waitDialog.setCanceledOnTouchOutside(true);
        waitDialog.setCancelable(false);
        waitDialog.show();
        new ConvertThread().start();
        new ProgressMonitorThread().start();
    }

    /**
     * Polls the tracker every 300 ms. A value from 1 to 99 builds a ProgressDialog carrying that
     * percentage, and 100 resets the tracker and ends the loop. Any exception, including an
     * interrupt during sleep, also ends the loop silently.
     */
    class ProgressMonitorThread extends Thread {
        ProgressTracker tracker = new ProgressTracker(logFile);

        @Override
        public void run() {
            try {
                while (true) {
                    sleep(300);
                    int progressPercentage = tracker.getProgress();
                    if (progressPercentage != 0 && progressPercentage < 100) {
                        progressDialog = new ProgressDialog(MuteVideoAct.this);
                        progressDialog.setProgress(progressPercentage);
                    } else if (progressPercentage == 100) {
                        tracker.reset();
                        break;
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Supplies the 0 to 9999 number in each output file name.
     */
    Random random = new Random();
    String logFile = null;
    String appDirPrefix = null;
    long duration = 0;
    long position = 0;
    /**
     * Play/pause state: the parity of clickCount decides the next action, and the completion
     * listener resets all three fields.
     */
    int clickCount = 0;
    boolean startedOnce = true;
    boolean stopped = false;
    TimerThread timerThread;
    ImageView backButton, doneButton, playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_mute_video);

        // Created and requested up front so the ad can be ready by the time Done is pressed after
        // a save.
        adMobInterstitial = createAdMobInterstitial();
        requestAdMobAd();

        UILApplication.getInstance();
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
                // videoSaved is set as soon as the mute button is pressed, before the conversion
                // finishes. Done then opens CreationActivity with "ToHome" set to true, and the
                // flags clear the task so this screen and those below it are removed. The AdMob ad
                // is shown afterwards if it has loaded.
                if (videoSaved) {
                    Intent home = new Intent(getApplicationContext(), CreationActivity.class);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    home.putExtra("ToHome", true);
                    startActivity(home);
                    showAdMobAd();
                } else
                    Toast.makeText(MuteVideoAct.this, "First save the video", Toast.LENGTH_SHORT).show();
            }
        });

        // The path in the "filepath" extra is both played here and used as the ffmpeg input;
        // muteAudio needs it to contain a "." for the output extension.
        videoPath = this.getIntent().getStringExtra("filepath");

        findViewById(R.id.img_mute_done).setOnClickListener(this);
        videoView = findViewById(R.id.mute_videoview);
        currentTimeText = findViewById(R.id.txt_mute_video_current_time);
        lengthText = findViewById(R.id.txt_mute_video_length);
        seekBar = findViewById(R.id.seekbar_mute_video_flow);
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();
        setupMediaListeners();

        // These must be set here, before any conversion: muteAudio reads appDir and logFile, and
        // ProgressMonitorThread builds its tracker on logFile, which is vk.log inside the app
        // directory.
        appDir = StorageDirs.getAppDir(MuteVideoAct.this);
        sourcePath = videoPath;
        appDirPrefix = StorageDirs.getAppDir(MuteVideoAct.this) + "/";
        logFile = appDirPrefix + "vk.log";

        CommandHelper.prepareWorkFolder(MuteVideoAct.this, appDirPrefix);
        CommandHelper.prepareOutputFolder(MuteVideoAct.this, appDir);

        playButton = findViewById(R.id.btnplay);
        // These values are read right after setVideoPath, before the media is prepared, so they
        // and the seek bar max may be -1 here. PreparedListener sets the real max once the media
        // is ready.
        duration = videoView.getDuration();
        position = videoView.getCurrentPosition();

        seekBar.setMax(videoView.getDuration());

        videoView.start();
        updateSeekBar();

        playButton.setOnClickListener(new PlayPauseListener());

        adProgressLayout = findViewById(R.id.ll_Ad_Progress);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);
        loadInterstitialAd();
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            seekBar.setMax(videoView.getDuration());
        }
    }

    public void setupMediaListeners() {

        // The timer starts here and runs until onDestroy interrupts it.
        timerThread = new TimerThread();
        timerThread.start();

        videoView.setOnPreparedListener(new PreparedListener());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        // Completion rewinds the bar and shows the play icon. clickCount is reset, so the next
        // click starts playback.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                seekBar.setProgress(0);
                playButton.setBackgroundResource(R.drawable.play);
                startedOnce = true;
                stopped = false;
                clickCount = 0;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Marks the video as saved at once and pauses playback while the wait dialog runs the
        // conversion; muteAudio restarts the video when it finishes.
        if (v.getId() == R.id.img_mute_done) {
            videoSaved = true;
            videoView.pause();
            showWaitDialog();
        }
    }

    /**
     * Each click increments clickCount. An odd count starts playback and shows the pause icon, an
     * even count pauses and shows the play icon, and stopped forces a pause. After a completion
     * resets the count to 0, the first click makes it 1 and plays, and the second makes it 2 and
     * pauses.
     */
    class PlayPauseListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            clickCount++;
            if (startedOnce) {
                startedOnce = false;
            }
            if (stopped || clickCount % 2 == 0) {
                videoView.pause();
                seekBar.setProgress(videoView.getCurrentPosition());
                playButton.setBackgroundResource(R.drawable.play);
            } else {
                videoView.start();

                updateSeekBar();
                playButton.setBackgroundResource(R.drawable.pause);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the timer ends its loop, so it stops posting label and bar updates once the
        // activity is destroyed.
        timerThread.interrupt();
    }
}
