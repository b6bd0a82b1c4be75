/*
 * Plays the video whose path comes in the "filepath" extra, lets the user enter a new width and
 * height in a dialog, and then runs an ffmpeg scale command on a worker thread, writing the output
 * to the app dir's Videos folder. The source size is stored by the player's prepared callback and
 * read by the dialog and by the ratio-keeping text watchers, which rewrite one size field whenever
 * the other changes. While the command runs, a wait dialog stays up; a handler bound to the
 * activity's thread dismisses it when the worker posts its message, and a second thread polls the
 * progress log. A one-second ticker thread keeps the time labels and seek bar current until
 * onDestroy interrupts it. Interstitial ads are loaded on create, and the done button leaves for
 * the creations screen only after the scale dialog has been opened.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.netcompss.loader.LoadJNI;

import java.util.Random;

import storage.StorageDirs;
import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import ffmpeg.ProgressTracker;

/**
 * Registers itself as the click listener of the scale button only, so onClick here sees just that
 * view.
 */
public class ScaleVideoAct extends Activity implements View.OnClickListener {

    ImageView backButton;
    ImageView doneButton;
    TextView currentTimeText;
    TextView lengthText;
    /**
     * Source frame size, filled by onPrepared; both stay 0 until then, which updateOtherDimension
     * treats as not ready.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Last sizes computed by updateOtherDimension; the ffmpeg command reads the edit fields
     * instead.
     */
    int scaleWidth;
    int scaleHeight;
    SeekBar seekBar;
    String filePath;
    VideoView videoView;
    ImageView playButton;
    LoadJNI loadJNI;
    /**
     * Built once in the constructor so the same instances can be removed and added again around
     * programmatic edits.
     */
    TextWatcher heightWatcher;
    TextWatcher widthWatcher;
    EditText heightEdit;
    EditText widthEdit;
    CheckBox ratioCheckBox;
    Dialog scaleDialog;
    String appDir = null;
    String originalPath = null;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    InterstitialAd interstitialAd;

    //ads
    RelativeLayout adLayout;
    /**
     * Created at field init, so it handles messages on the thread that builds the activity, which
     * lets the worker thread dismiss the wait dialog through it.
     */
    Handler completionHandler = new CompletionHandler();
    /**
     * Starts true, so both watchers keep the ratio until the checkbox reports a change.
     */
    boolean ratioLocked = true;
    Random random = new Random();
    public ProgressDialog progressDialog;
    /**
     * Set in onCreate to outputDir plus "vk.log"; scaleVideo reads the result from it and
     * ProgressTracker polls it.
     */
    String logPath = null;
    /**
     * Reset at the start of every scaleVideo run, so a previous failure does not carry over.
     */
    private boolean ffmpegFailed = false;
    public Dialog waitDialog;
    String outputDir = null;
    long duration = 0;
    long position = 0;
    /**
     * Its parity picks play or pause in PlayClickListener; onCompletion sets it back to 0.
     */
    int clickCount = 0;
    boolean firstPlay = true;
    boolean finished = false;
    /**
     * Set when the scale dialog is opened, not when a run succeeds; the done button checks it.
     */
    boolean saved;
    Thread ticker;

    public ScaleVideoAct() {
        heightWatcher = new HeightWatcher();
        widthWatcher = new WidthWatcher();
    }

    /**
     * Recomputes the dimension that was not edited so the output keeps the source aspect ratio. An
     * empty field, or a source size that onPrepared has not set yet, leaves both values unchanged.
     */
    private void updateOtherDimension(boolean updateHeight) {
        if (updateHeight) {
            if (widthEdit.getText().toString().equals("") || videoWidth == 0)
                return;
            // The other field's watcher is removed while writing to it, so that setText does not
            // fire that watcher and recompute this field in turn, which would bounce edits back
            // and forth.
            this.heightEdit.removeTextChangedListener(this.heightWatcher);
            // Text that is not a plain integer makes parseInt throw here.
            scaleWidth = Integer.parseInt(widthEdit.getText().toString());
            // Integer division truncates: for a 1920x1080 source, width 1280 gives 1280*1080/1920
            // = 720, and width 1000 gives 1080000/1920 = 562.
            scaleHeight = scaleWidth * videoHeight / videoWidth;
            heightEdit.setText(String.valueOf(scaleHeight));
            heightEdit.addTextChangedListener(heightWatcher);
        } else {
            if (this.heightEdit.getText().toString().equals("") || videoHeight == 0)
                return;
            widthEdit.removeTextChangedListener(widthWatcher);
            scaleHeight = Integer.parseInt(heightEdit.getText().toString());
            scaleWidth = scaleHeight * videoWidth / videoHeight;
            widthEdit.setText(String.valueOf(scaleWidth));
            widthEdit.addTextChangedListener(widthWatcher);
        }
    }

    /**
     * Creates an interstitial from a string resource id and shows it as soon as it loads, hiding
     * the loading layout first; a load error hides that layout 2000 ms later instead.
     */
    private void loadFbAd() {
        //facebook ad
        interstitialAd = new InterstitialAd(ScaleVideoAct.this,
                getString(R.string.fb_interstitial));
        // Set a listener to get notified when the ad was loaded.
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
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
        };
        interstitialAd.setAdListener(interstitialAdListener);

        interstitialAd.loadAd();
    }

    /**
     * Builds a new dialog on each call, filled with the source size; before onPrepared has run
     * both fields show 0.
     */
    private void showScaleDialog() {
        scaleDialog = new Dialog(this);
        scaleDialog.setContentView(R.layout.dialog_scale_video);
        scaleDialog.setCanceledOnTouchOutside(false);
        scaleDialog.setTitle("Scale Setting");
        widthEdit = (EditText) scaleDialog.findViewById(R.id.edt_txt_width);
        heightEdit = (EditText) scaleDialog.findViewById(R.id.edt_txt_height);
        widthEdit.setText(String.valueOf(videoWidth));
        heightEdit.setText(String.valueOf(videoHeight));
        ratioCheckBox = (CheckBox) scaleDialog.findViewById(R.id.check_box_ratio);
        scaleDialog.findViewById(R.id.btn_txt_scale_ok).setOnClickListener(new OkClickListener());
        scaleDialog.findViewById(R.id.btn_txt_scale_cancel).setOnClickListener(new CancelClickListener());
        ratioCheckBox.setOnCheckedChangeListener(new RatioCheckListener());
        // The watchers are attached only after the fields are filled, so the prefill does not
        // trigger a ratio recompute.
        heightEdit.addTextChangedListener(heightWatcher);
        widthEdit.addTextChangedListener(widthWatcher);
        scaleDialog.show();
    }

    /**
     * Runs on the worker thread from startScaling and blocks until ffmpeg ends; a partial wake
     * lock keeps the CPU running during the encode and is released in finally even when the run
     * throws.
     */
    private void scaleVideo() {
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wakeLock.acquire();

        int picNum = random.nextInt(10000);
        String appDirPath = StorageDirs.getAppDir(this);
        loadJNI = new LoadJNI();
        ffmpegFailed = false;

        try {
            // The output goes to the app dir's Videos folder with a random number from 0 to 9999
            // and the source extension. For example, "/a/clip.mp4" with 42 gives appDir +
            // "/Videos/video42.mp4". A path with no "." makes substring throw, and the run fails.
            String scaledVideoPath = appDirPath + "/Videos/video" + picNum + filePath.substring(filePath.lastIndexOf("."));

            // The fields are joined as typed, so 1280 and 720 give "scale=1280:720"; "-c:a copy"
            // passes the audio stream through without re-encoding.
            String scale = widthEdit.getText().toString() + ":" + heightEdit.getText().toString();
            String[] cmds = CommandHelper.prepareCommand(new String[]{"ffmpeg",
                    "-i", filePath, "-filter:v", "scale=" + scale,
                    "-c:a", "copy", scaledVideoPath});

            String workFolder = StorageDirs.getAppDir(this);

            loadJNI.run(cmds, workFolder, getApplicationContext());
            CommandHelper.copyToFolder(logPath, appDir);
        } catch (FfmpegException e) {
            ffmpegFailed = true;
        } catch (Throwable e) {
            ffmpegFailed = true;
        } finally {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        // The toast shows "Failed" when this run threw. Otherwise it shows the result read from
        // the log at logPath.
        final String result = ffmpegFailed ? "Failed" : CommandHelper.getResultMessage(logPath);
        // The toast and the restart of playback touch views, so they are posted to the UI thread
        // from this worker.
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("WrongConstant")
            public void run() {
                Toast.makeText(ScaleVideoAct.this, result, Toast.LENGTH_LONG).show();
                videoView.start();
            }
        });
    }

    /**
     * The onAdClosed callback reloads the ad, so a later showAdMobAd can find a fresh one loaded.
     */
    private com.google.android.gms.ads.InterstitialAd createAdMobAd() {
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(this.getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("", "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void b() {
            }

            @Override
            public void onAdClosed() {
                loadAdMobAd();
            }
        });
        return interstitialAd;
    }

    /**
     * Needs mInterstitialAd to be set; onCreate creates it before the first load.
     */
    private void loadAdMobAd() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing when no ad has loaded yet, so the caller never waits on it.
     */
    private void showAdMobAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Opening the dialog sets saved and pauses playback; OK or Cancel decides what happens
        // next.
        if (view.getId() == R.id.img_video_scale_done) {
            saved = true;
            videoView.pause();
            showScaleDialog();
        }
    }

    /**
     * Reacts in afterTextChanged, while WidthWatcher reacts in onTextChanged; each writes the
     * opposite field.
     */
    class HeightWatcher implements TextWatcher {

        public void afterTextChanged(Editable editable) {
            if (ratioLocked) {
                updateOtherDimension(false);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
        }
    }

    class OkClickListener implements View.OnClickListener {
        public void onClick(View view) {
            scaleDialog.dismiss();
            // The dialog is dismissed before the run starts, and the scale string is read later
            // from its still-referenced fields.
            startScaling();

        }
    }

    /**
     * Odd tap counts play and even ones pause, so the first tap (count 1) starts the video and the
     * second (count 2) pauses it; finished being true forces a pause.
     */
    class PlayClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            clickCount++;
            if (firstPlay) {
                firstPlay = false;
            }
            if (finished || clickCount % 2 == 0) {
                videoView.pause();
                seekBar.setProgress(videoView.getCurrentPosition());
                playButton.setBackgroundResource(R.drawable.play);
            } else {
                videoView.start();
                syncPlayback();
                playButton.setBackgroundResource(R.drawable.pause);
            }
        }
    }

    /**
     * Copies the current position into the seek bar; if the video is not playing, it pauses and
     * sets the bar back to 0.
     */
    public void syncPlayback() {
        seekBar.setProgress(videoView.getCurrentPosition());
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play);
        } else {
            videoView.pause();
            seekBar.setProgress(0);
        }
    }

    /**
     * Shows a wait dialog that cannot be cancelled, then starts two threads: one runs scaleVideo
     * and then signals completionHandler, the other polls the progress log.
     */
    public void startScaling() {
        waitDialog = new Dialog(this, android.R.style.Theme_Translucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(R.layout.dialog_progress);
        waitDialog.setCanceledOnTouchOutside(true);
        waitDialog.setCancelable(false);
        waitDialog.show();
        Thread scaleVideoThread = new Thread() {
            public void run() {
                try {
                    scaleVideo();
                    // Sent only after scaleVideo returns; what is 0, so the handler just dismisses
                    // the wait dialog.
                    completionHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.e("threadmessage", e.getMessage());
                }
            }

        };
        scaleVideoThread.start();

        Thread progressThread = new Thread() {
            // Built when the thread object is constructed, so it uses logPath as it is at that
            // moment.
            ProgressTracker progressTracker = new ProgressTracker(logPath);

            public void run() {
                try {
                    while (true) {
                        int progress = progressTracker.getProgress();
                        // A reading of 0 or above 100 keeps polling; a reading from 1 to 99 makes
                        // a new ProgressDialog holding that value; only exactly 100 ends the loop
                        // and resets the tracker.
                        if (progress != 0 && progress < 100) {
                            progressDialog = new ProgressDialog(ScaleVideoAct.this);
                            progressDialog.setProgress(progress);
                        } else if (progress == 100) {
                            break;
                        }
                    }
                    progressTracker.reset();
                } catch (Exception e) {
                }
            }
        };
        progressThread.start();

    }

    /**
     * Dismisses the dialog and resumes playback without starting a run.
     */
    class CancelClickListener implements View.OnClickListener {
        public void onClick(View view) {
            scaleDialog.dismiss();
            videoView.start();
        }
    }

    /**
     * A what of -1 also calls loadJNI.fExit; startScaling sends 0.
     */
    class CompletionHandler extends Handler {
        public void handleMessage(Message message) {
            waitDialog.dismiss();
            if (message.what == -1) {
                loadJNI.fExit(getApplicationContext());
            }
        }
    }

    /**
     * Converts milliseconds to whole minutes and seconds within the minute, so minutes are not
     * wrapped at 60. For 3725000 ms, both labels show "62:05", zero-padded.
     */
    protected void updateTimeLabels() {
        int totalTime = videoView.getDuration();
        int currentTime = videoView.getCurrentPosition();
        int totalMins = totalTime / 60000;
        // The remainder drops whole minutes and the division by 1000 drops milliseconds, so
        // 3725000 gives 5 seconds.
        int totalSecs = totalTime % 60000 / 1000;
        int currentMins = currentTime / 60000;
        int currentSecs = currentTime % 60000 / 1000;
        lengthText.setText((totalMins < 10 ? "0" + totalMins : totalMins) + ":"
                + (totalSecs < 10 ? "0" + totalSecs : totalSecs));
        currentTimeText.setText((currentMins < 10 ? "0" + currentMins : currentMins) + ":"
                + (currentSecs < 10 ? "0" + currentSecs : currentSecs));
    }

    public void setupMediaListeners() {
        // Sleeps one second between updates and posts the view work to the UI thread.
        ticker = new Thread() {
            public void run() {
                // The interrupt flag check stops the loop between sleeps, and the catch below
                // stops it when the interrupt arrives during a sleep.
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                        runOnUiThread(new ProgressUpdater());
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            class ProgressUpdater implements Runnable {
                public void run() {
                    updateTimeLabels();
                    // A position of 0 leaves the seek bar as it is.
                    if (videoView.getCurrentPosition() != 0)
                        seekBar.setProgress(videoView.getCurrentPosition());
                }
            }
        };
        ticker.start();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaplayer) {
                // The bar's max is the duration in milliseconds, so progress maps one to one onto
                // seekTo positions.
                seekBar.setMax(videoView.getDuration());
                videoWidth = mediaplayer.getVideoWidth();
                videoHeight = mediaplayer.getVideoHeight();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekbar, int progress, boolean isFromUser) {
                // Only user drags seek; setProgress calls from code arrive with isFromUser false,
                // so they do not restart playback.
                if (isFromUser) {
                    videoView.seekTo(progress);
                    videoView.start();
                }
            }

            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaplayer) {
                seekBar.setProgress(0);
                playButton.setBackgroundResource(R.drawable.play);
                // Resets the tap state, so the next play tap counts as 1 and starts playback
                // again.
                finished = false;
                firstPlay = true;
                clickCount = 0;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    class RatioCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Unchecking stops both watchers from rewriting the other field; checking again resumes on
         * the next edit.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ratioLocked = isChecked;
        }
    }

    class WidthWatcher implements TextWatcher {

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charsequence, int start, int before, int count) {
            // Fires on every keystroke in the width field while the ratio is locked.
            if (ratioLocked)
                updateOtherDimension(true);
        }
    }

    /**
     * Order matters: seekBar is assigned before setupMediaListeners uses it, and logPath is set
     * before any run can read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_scale_video);

        //admob ad
        mInterstitialAd = createAdMobAd();
        loadAdMobAd();

        UILApplication.getInstance();

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneButton = (ImageView) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to CreationActivity in a new cleared task with "ToHome" set to true, then
                // shows the AdMob ad only if one has loaded.
                if (saved) {
                    Intent intent = new Intent(getApplicationContext(), CreationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("ToHome", true);
                    startActivity(intent);
                    showAdMobAd();
                } else {
                    Toast.makeText(ScaleVideoAct.this, "First save the video", Toast.LENGTH_SHORT).show();
                }

            }
        });

        filePath = getIntent().getStringExtra("filepath");
        findViewById(R.id.img_video_scale_done).setOnClickListener(this);
        videoView = (VideoView) findViewById(R.id.scale_videoview);
        currentTimeText = (TextView) findViewById(R.id.txt_scale_video_current_time);
        lengthText = (TextView) findViewById(R.id.txt_scale_video_length);
        seekBar = (SeekBar) findViewById(R.id.seekbar_scale_video_flow);
        videoView.setVideoPath(filePath);
        videoView.requestFocus();
        videoView.start();
        setupMediaListeners();
        appDir = StorageDirs.getAppDir(this);
        originalPath = filePath;
        outputDir = StorageDirs.getAppDir(this) + "/";
        logPath = outputDir + "vk.log";
        CommandHelper.prepareWorkFolder(this, outputDir);
        CommandHelper.prepareOutputFolder(this, appDir);
        playButton = (ImageView) findViewById(R.id.btnplay);
        duration = videoView.getDuration();
        position = videoView.getCurrentPosition();
        // This max is set again by onPrepared once the real duration is known.
        seekBar.setMax(videoView.getDuration());
        videoView.start();
        syncPlayback();
        playButton.setOnClickListener(new PlayClickListener());


        adLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        // Hides the ad loading layout after 5000 ms whatever the ad's outcome.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adLayout.setVisibility(View.GONE);
            }
        }, 5000);

        //facebook ad
        loadFbAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticker, so it no longer posts updates to views of a destroyed activity.
        ticker.interrupt();
    }


}
