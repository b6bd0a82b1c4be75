/*
 * Lets the user play a chosen video, pick a speed factor and write a re-timed copy with an ffmpeg
 * command, while also showing two kinds of interstitial ads. onCreate reads the "filepath" extra,
 * starts playback in the VideoView, wires the play button and seek bar, and starts a one-second
 * timer thread that refreshes the time labels. The speed button pauses playback and opens a dialog
 * whose seek bar sets playbackSpeed. OK then shows a wait dialog and starts two threads: one runs
 * processVideo and one polls the ffmpeg log for progress. The worker ends by messaging handler on
 * the main thread, which closes the wait dialog.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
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
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.netcompss.loader.LoadJNI;

import storage.StorageDirs;
import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import ffmpeg.ProgressTracker;

import java.text.DecimalFormat;
import java.util.Random;

public class SlowFastVideoAct extends Activity implements View.OnClickListener {

    InterstitialAd fbInterstitialAd;
    /**
     * Set by OK in the speed dialog. The done button only moves on to CreationActivity once it is
     * true.
     */
    boolean videoSaved;
    private com.google.android.gms.ads.InterstitialAd fullScreenAd;
    ImageView doneButton;
    public ProgressDialog progressDialog;
    SeekBar speedSeekBar;
    TextView indexText;
    LoadJNI ffmpegLoader;
    Dialog settingDialog;
    /**
     * Factor written into the setpts filter. It stays 1.0 until the speed seek bar moves, and
     * showSettingDialog does not reset it between dialogs.
     */
    float playbackSpeed = 1.0f;
    private boolean ffmpegFailed = false;
    public Dialog waitDialog;
    String cacheDir = null;
    String sourcePath = null;
    /**
     * Created while the activity is built on the main thread, so the no-argument Handler binds to
     * that looper and handleMessage runs there even when the worker thread sends.
     */
    Handler handler = new MessageHandler();
    Random random = new Random();
    /**
     * Set in onCreate to vk.log under the app directory. processVideo copies it and
     * ProgressPollThread builds its tracker from it, so both need onCreate to have run first.
     */
    String logPath = null;
    String baseDir = null;
    long duration = 0;
    long position = 0;
    ImageView playButton;
    VideoView videoView;
    TextView currentTimeText, lengthText;
    SeekBar progressSeekBar;
    /**
     * True at start and after each completion; the next play-button click clears it.
     */
    boolean restartPending = true;
    boolean paused = false;
    ImageView backButton;
    String filePath;
    RelativeLayout adProgressLayout;
    /**
     * One-second label refresher, started in setupPlayback and interrupted in onDestroy.
     */
    Thread timer;

    /**
     * Requests the Facebook interstitial and shows it as soon as it loads, hiding adProgressLayout
     * at that moment. On an error the layout is hidden two seconds later instead. onCreate also
     * hides the same layout after five seconds, so whichever hide runs first takes effect.
     */
    private void loadInterstitialAd() {
        fbInterstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        fbInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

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
                // Shown straight from the load callback, so the ad appears over the editor
                // whenever loading completes.
                if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                    adProgressLayout.setVisibility(View.GONE);
                    fbInterstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        fbInterstitialAd.loadAd();
    }

    /**
     * Builds a new dialog on each call and rebinds indexText and speedSeekBar to its views, which
     * SpeedSeekListener then writes to. Touches outside the dialog do not close it.
     */
    private void showSettingDialog() {
        settingDialog = new Dialog(SlowFastVideoAct.this);
        settingDialog.setContentView(R.layout.dialog_slow_fast);
        settingDialog.setCanceledOnTouchOutside(false);
        settingDialog.setTitle("Slow/Fast Setting");
        indexText = (TextView) settingDialog.findViewById(R.id.txt_index);
        settingDialog.findViewById(R.id.btn_ok).setOnClickListener(new OkClickListener());
        settingDialog.findViewById(R.id.btn_cancel).setOnClickListener(new CancelClickListener());
        speedSeekBar = (SeekBar) settingDialog.findViewById(R.id.seekbar_setting);
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener());
        settingDialog.show();
    }

    /**
     * Runs on ProcessVideoThread and blocks there until ffmpeg finishes, holding a partial wake
     * lock so the CPU keeps running with the screen off. Any Throwable from building or running
     * the command marks the run as failed instead of escaping, and the finally block releases the
     * lock either way. The result toast and the restart of the source video are posted to the UI
     * thread.
     */
    private void processVideo() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wakeLock.acquire();
        ffmpegFailed = false;

        // Output names differ only by this number, so two runs that draw the same value write to
        // the same file, and -y lets ffmpeg overwrite it.
        int randInt = random.nextInt(10000);

        ffmpegLoader = new LoadJNI();
        // Scales the presentation timestamps: a factor above 1 slows the video down, below 1 speeds it up
        String slowFastCmd = "setpts=" + playbackSpeed + "*PTS";
        try {
            // The name is "Videos/video", a number from 0 to 9999 and the input's extension. A
            // filePath with no "." makes lastIndexOf return -1, substring then throws, and the run
            // fails.
            final String outFileStr = StorageDirs.getAppDir(this) + "/Videos/video" + randInt +
                    filePath.substring(filePath.lastIndexOf("."));
            // The float is printed by string concatenation, so a factor of 0.7 gives
            // "setpts=0.7*PTS". -an drops the audio, so the copy is silent, and -r 60, mpeg4 and
            // 2097k fix the frame rate, codec and bitrate whatever the source uses.
            String[] prepCmds = {"ffmpeg", "-y", "-i", filePath, "-strict", "experimental", "-an", "-filter:v",
                    slowFastCmd, "-b", "2097k", "-r", "60", "-vcodec", "mpeg4", outFileStr};
            // Runs synchronously, with the app directory as the working folder. ProgressPollThread
            // reads progress from the same logPath while this call is still running.
            ffmpegLoader.run(CommandHelper.prepareCommand(prepCmds), StorageDirs.getAppDir(this)
                    , getApplicationContext());
            CommandHelper.copyToFolder(logPath, cacheDir);
            // The isHeld guards keep the finally block from releasing a lock that was already
            // released here after a successful run.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (FfmpegException e) {
            ffmpegFailed = true;
        } catch (Throwable e) {
            ffmpegFailed = true;
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        // ffmpegFailed is cleared at the start of each run and set by any failure in it.
        final String result = ffmpegFailed ? "Failed" : CommandHelper.getResultMessage(logPath);
        // Toast and VideoView calls must be made on the UI thread. Restarting the VideoView
        // resumes the source clip, not the new file.
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(SlowFastVideoAct.this, result, Toast.LENGTH_LONG).show();
                videoView.start();
            }
        });
    }

    /**
     * Builds the Google interstitial and reloads it each time it closes, so a fresh ad is ready
     * for the next showFullScreenAd. Load failures are only logged.
     */
    private com.google.android.gms.ads.InterstitialAd createFullScreenAd() {
        com.google.android.gms.ads.InterstitialAd fullScreenAd = new com.google.android.gms.ads.InterstitialAd(this);
        fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        fullScreenAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("", "onAdFailedToLoad: " + i);
            }

            @Override
            public void b() {
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadFullScreenAd();
            }

            @Override
            public void a() {
            }
        });

        return fullScreenAd;
    }

    /**
     * Uses the fullScreenAd field, so onCreate must assign the result of createFullScreenAd before
     * the first call.
     */
    private void loadFullScreenAd() {
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
        fullScreenAd.loadAd(builder.build());
    }

    /**
     * Does nothing when no ad has loaded yet.
     */
    private void showFullScreenAd() {
        if (fullScreenAd != null && fullScreenAd.isLoaded()) {
            fullScreenAd.show();
        }
    }

    /**
     * Moves the progress bar to the current position. If the player is not playing, it pauses the
     * player and puts the bar back at 0.
     */
    public void syncPlayState() {
        progressSeekBar.setProgress(videoView.getCurrentPosition());
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play);
        } else {
            videoView.pause();
            progressSeekBar.setProgress(0);
        }
    }

    /**
     * Shows a full-screen translucent wait dialog, then starts the worker and the progress poller
     * together, so both run while the dialog is up.
     */
    public void showProgressDialog() {
        waitDialog = new Dialog(this, android.R.style.Theme_Translucent);
        // It must be requested before setContentView.
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_progress);
        waitDialog.setCanceledOnTouchOutside(true);
        waitDialog.setCancelable(false);
        waitDialog.show();
        new ProcessVideoThread().start();
        new ProgressPollThread().start();
    }

    /**
     * Called once a second by the timer thread through runOnUiThread; both values are in
     * milliseconds.
     */
    protected void updateTimeLabels() {
        String updateLabels;
        int totalLen = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();
        // Hours count as minutes, so 3725000 ms (1 h 2 min 5 s) shows as 62 minutes 5 seconds.
        int durationMinutes = totalLen / 60000;
        int durationSeconds = (totalLen % 60000) /
                1000;
        int currentMinutes = currentPosition / 60000;
        int currentSeconds = (currentPosition % 60000) /
                1000;
        // Both labels are zero-padded, so 125000 ms shows as "02:05".
        updateLabels = (durationMinutes < 10 ? "0" + durationMinutes : durationMinutes) +
                ":" + (durationSeconds < 10 ? "0" + durationSeconds : durationSeconds);
        lengthText.setText(updateLabels);
        updateLabels = (currentMinutes < 10 ? "0" + currentMinutes : currentMinutes) +
                ":" + (currentSeconds < 10 ? "0" + currentSeconds : currentSeconds);
        currentTimeText.setText(updateLabels);
    }

    /**
     * Starts the label timer and wires the VideoView and the progress seek bar. The bar works in
     * milliseconds because its max is set to the duration once the video is prepared.
     */
    public void setupPlayback() {

        timer = new Thread() {
            @Override
            public void run() {
                // This ticks once a second until the thread is interrupted, which onDestroy does.
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                        // Views may only be touched on the UI thread, so each tick posts the work
                        // instead of doing it here.
                        runOnUiThread(new TimeUpdateTask());
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            class TimeUpdateTask implements Runnable {
                @Override
                public void run() {
                    updateTimeLabels();
                    if (videoView.getCurrentPosition() != 0) {
                        progressSeekBar.setProgress(videoView.getCurrentPosition());
                    }
                }
            }
        };
        timer.start();
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The bar's range equals the duration in ms, so progress values map straight to
                // seekTo positions.
                progressSeekBar.setMax(videoView.getDuration());
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer's own setProgress calls also fire this listener, with fromUser false.
                // Without this check, every tick would trigger a seek.
                if (fromUser) {
                    videoView.seekTo(progress);
                    // A drag resumes playback even from pause, and it does not change the play
                    // button's icon.
                    videoView.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Resets the bar and the icon after playback ends, so the next play-button click sees a
        // stopped player and calls start.
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                progressSeekBar.setProgress(0);
                playButton.setBackgroundResource(R.drawable.play);
                paused = false;
                restartPending = true;
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the speed button uses the activity itself as its listener. Pausing first keeps the
     * video still while the dialog is open.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.img_video_slow_fast_done) {
            videoView.pause();
            showSettingDialog();
        }
    }

    /**
     * Order matters here: fullScreenAd must exist before loadFullScreenAd runs, filePath must be
     * read before the VideoView gets it, and playButton must be found before syncPlayState and its
     * listener use it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_slow_fast_video);
        fullScreenAd = createFullScreenAd();
        loadFullScreenAd();

        UILApplication.getInstance();
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SlowFastVideoAct.this.onBackPressed();
            }
        });
        doneButton = (ImageView) findViewById(R.id.done);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoSaved) {
                    // CLEAR_TASK together with NEW_TASK drops this activity and everything beneath
                    // it, so back from CreationActivity does not return here. The Google ad is
                    // shown after the new activity starts.
                    Intent intent = new Intent(getApplicationContext(), CreationActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ToHome", true);
                    startActivity(intent);
                    showFullScreenAd();
                } else {
                    Toast.makeText(SlowFastVideoAct.this, "First save the video", Toast.LENGTH_SHORT).show();
                }

            }
        });
        filePath = getIntent().getStringExtra("filepath");
        findViewById(R.id.img_video_slow_fast_done).setOnClickListener(this);
        videoView = (VideoView) findViewById(R.id.slow_fast_videoview);
        currentTimeText = (TextView) findViewById(R.id.txt_slow_video_current_time);
        lengthText = (TextView) findViewById(R.id.txt_slow_video_length);
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar_slow_video_flow);

        videoView.setVideoPath(filePath);
        videoView.requestFocus();
        videoView.start();
        setupPlayback();
        // cacheDir and baseDir both come from the app directory; logPath sits directly inside it
        // as vk.log.
        cacheDir = StorageDirs.getAppDir(this);
        sourcePath = filePath;
        baseDir = StorageDirs.getAppDir(this) + "/";
        logPath = baseDir + "vk.log";
        CommandHelper.prepareWorkFolder(this, baseDir);
        CommandHelper.prepareOutputFolder(this, cacheDir);
        playButton = (ImageView) findViewById(R.id.btnplay);
        duration = videoView.getDuration();
        position = videoView.getCurrentPosition();
        // The duration may not be known yet at this point, which is why onPrepared sets the max
        // again.
        progressSeekBar.setMax(videoView.getDuration());
        videoView.start();
        syncPlayState();
        playButton.setOnClickListener(new PlayPauseListener());

        adProgressLayout = findViewById(R.id.ll_Ad_Progress);
        // Hides the ad spinner after five seconds, even if the Facebook ad is still loading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);

        loadInterstitialAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the label timer so it no longer posts updates to this destroyed activity's views.
        timer.interrupt();
    }

    /**
     * Runs on the main thread. Every message closes the wait dialog, and a what of -1 also calls
     * fExit on the loader. ProcessVideoThread sends 0 on both of its paths.
     */
    class MessageHandler extends Handler {
        public void handleMessage(Message msg) {
            waitDialog.dismiss();
            if (msg.what == -1) {
                ffmpegLoader.fExit(getApplicationContext());
            }
        }
    }

    /**
     * Polls the tracker every 300 ms while processVideo runs. A progress of 0, or anything above
     * 100, keeps it waiting. Exactly 100 resets the tracker and ends the thread. Any exception,
     * including an interrupt during sleep, also ends it. Values from 1 to 99 go into a new
     * ProgressDialog stored in the progressDialog field.
     */
    class ProgressPollThread extends Thread {
        ProgressTracker tracker;

        ProgressPollThread() {
            this.tracker = new ProgressTracker(logPath);
        }

        public void run() {
            int currentProgress;
            while (true) {
                try {
                    sleep(300);
                    currentProgress = this.tracker.getProgress();
                    if (currentProgress == 0 || currentProgress >= 100) {
                        if (currentProgress == 100) {
                            this.tracker.reset();
                            return;
                        }
                        continue;
                    }
                    progressDialog = new ProgressDialog(SlowFastVideoAct.this);
                    progressDialog.setProgress(currentProgress);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Keeps the blocking ffmpeg run off the main thread.
     */
    class ProcessVideoThread extends Thread {
        public void run() {
            try {
                processVideo();
                // The wait dialog is only dismissed through this message, after processVideo
                // returns or throws.
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                Log.e("threadmessage", "processing failed", e);
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Resumes the video that onClick paused. playbackSpeed keeps whatever value the seek bar set
     * before Cancel was pressed.
     */
    class CancelClickListener implements OnClickListener {
        public void onClick(View v) {
            settingDialog.dismiss();
            videoView.start();
        }
    }

    /**
     * Maps the seek position to playbackSpeed in two pieces. Above 50 the factor is (progress -
     * 40) / 10, so 70 gives 3.0 and 51 gives 1.1. Below 50 it is progress / 50 + 0.2, so 0 gives
     * 0.2 and 25 gives 0.7. The label shows at most two decimals.
     */
    class SpeedSeekListener implements OnSeekBarChangeListener {
        // 50 is normal speed; higher values raise the factor, lower values reduce it
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress == 50) {
                playbackSpeed = 1.0f;
            } else if (progress > 50) {
                playbackSpeed = (progress - 50.0f + 10.0f) / 10.0f;
            } else if (progress < 50) {
                playbackSpeed = (progress / 50.0f) + 0.2f;
            }
            indexText.setText(new DecimalFormat("##.##").format(playbackSpeed));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    class OkClickListener implements OnClickListener {
        public void onClick(View v) {
            // videoSaved is set once OK starts the processing; Cancel leaves it as it was.
            videoSaved = true;
            settingDialog.dismiss();
            showProgressDialog();
        }
    }

    class PlayPauseListener implements OnClickListener {
        @SuppressLint({"WrongConstant"})
        public void onClick(View v) {
            if (restartPending) {
                // first click since start or since playback completed
                restartPending = false;
            }
            // The player's own state decides: a click plays a paused video and pauses a playing
            // one, also after completion or a seek.
            if (!paused && !videoView.isPlaying()) {// play
                videoView.start();
                syncPlayState();
                playButton.setBackgroundResource(R.drawable.pause);
            } else {
                videoView.pause();
                // Pausing snaps the bar to the exact current position instead of waiting for the
                // next timer tick.
                progressSeekBar.setProgress(videoView.getCurrentPosition());
                playButton.setBackgroundResource(R.drawable.play);
            }
        }
    }
}
