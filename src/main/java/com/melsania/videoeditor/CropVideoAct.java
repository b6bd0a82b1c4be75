package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.netcompss.loader.LoadJNI;

import java.util.Random;

import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;
import ffmpeg.ProgressTracker;
import storage.StorageDirs;

/**
 * Activity which crops a video on a background thread (and shows a 'loading' style progress dialog)
 */
public class CropVideoAct extends Activity implements OnClickListener{

    private boolean cropFailed = false;
    public Dialog progressDialog;
    public ProgressDialog dialog;

    ImageView playButton;
    SeekBar seekBar;
    TextView lengthText;
    TextView currentTimeText;

    VideoView videoView;
    RelativeLayout adProgressLayout;
    CropImageView cropView;
    ImageView backButton;
    ImageView doneButton;
    private com.google.android.gms.ads.InterstitialAd interstitialAds;

    InterstitialAd fbInterstitialAd;
    boolean doneClicked;
    String filePath;
    String appDir = null;
    String originalPath = null;
    String outputDir = null;
    Handler handler = new DismissHandler();
    Random r = new Random();
    String logPath = null;
    LoadJNI vk;

    long videoLength = 0;
    long currentVideoFlow = 0;
    ProgressTicker ticker;
    boolean isVideoStarted = true;
    boolean isPlaying = false;

    /**
     * This dismisses the progress dialog once the worker thread has finished
     */
    class DismissHandler extends Handler {
        /**
         * Any message closes the progress dialog; only what == -1 also passes the application
         * context to vk.fExit. CropWorker sends 0.
         */
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            if (msg.what == -1) {
                vk.fExit(getApplicationContext());
            }
        }
    }

    /**
     * This initiate the progress dialog, and starts the worker thread for the ffmpeg command
     */

    public void startCropping() {
        // A new dialog is built on every crop. setCancelable(false) runs after
        // setCanceledOnTouchOutside(true) and overrides it, so neither back nor an outside touch
        // closes the dialog. Only DismissHandler closes it.
        progressDialog = new Dialog(CropVideoAct.this,android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // create the thread for running the ffmpeg command in the background
        new CropWorker().start();

        // create the progress tracker which watches the log file for the progress
        new ProgressWatcher().start();

    }

    /**
     * This class creates the ffmpeg working thread
     */

    class CropWorker extends Thread {
        @Override
        public void run() {

            try {
                cropVideo();
                // Sent once cropVideo returns. By then cropVideo has already posted the result
                // toast, so this message just closes the dialog.
                handler.sendEmptyMessage(0);

            } catch (Exception e) {
                Log.e("threadmessage", "crop failed", e);
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * This method is builds the ffmpeg command and gives it to the jni for execution.
     */

    private void cropVideo() {

        // handle the wake lock for long runs
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off during a long encode. The
        // finally block below releases it on every path out of the try.
        WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
        wl.acquire();
        cropFailed = false;

        int rnd =r.nextInt(10000);
        vk = new LoadJNI();

        try {
            // The output is the app folder + "/Videos/video" + a random 0-9999 + the source
            // extension, e.g. "/x/clip.mp4" with rnd 42 gives "<appDir>/Videos/video42.mp4". A
            // filePath with no '.' makes substring(-1) throw, and the crop fails.
            String destName = StorageDirs.getAppDir(this) + "/Videos/video" +rnd+filePath.substring(filePath.lastIndexOf("."));
            cropView.getCroppedBitmap();
            // With cropWidth 640, cropHeight 360, cropX 10, cropY 20 the filter argument is
            // "crop=640:360: 10:20". "-c:a copy" passes audio through unchanged; only the video
            // stream is filtered.
            vk.run(CommandHelper.prepareCommand(new String[]{"ffmpeg", "-i", filePath,"-filter:v","crop="+cropView.cropWidth+":"
                    +cropView.cropHeight+":" +" "+ cropView.cropX+":"+ cropView.cropY,"-c:a","copy",destName}),
                    StorageDirs.getAppDir(this),
                    getApplicationContext());

            // The log is copied only after the command has returned.
            CommandHelper.copyToFolder(this.logPath, this.appDir);

        } catch (FfmpegException e) {
            // Any failure sets cropFailed; only a run that ends normally has its message read
            // from the log.
            cropFailed = true;

        } catch (Throwable e) {
            cropFailed = true;
        } finally {
            // release the wake lock if needed
            if (wl.isHeld())
                wl.release();
        }

        final String message = cropFailed ? "Failed" :  CommandHelper.getResultMessage(this.logPath);
        // This runs on CropWorker, so the toast and the restart of playback are posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("WrongConstant")
            public void run() {
                Toast toast = Toast.makeText(CropVideoAct.this, message, Toast.LENGTH_LONG);
                toast.show();
                videoView.start();

            }
        });

    }    /**
     * This class reads the progress from the log file and sets it on a progress dialog
     */


    class ProgressWatcher extends Thread {
        ProgressTracker tracker;

        ProgressWatcher() {
            // create the progress tracker and set its log file location
            tracker = new ProgressTracker(CropVideoAct.this.logPath);

        }

        @Override
        public void run() {
            int curProg;
            // Polls every 300 ms. 0 keeps polling, 1-99 keeps polling, and 100 resets the tracker
            // and ends the loop. Any exception, including an interrupt during sleep, also ends it.
            while (true) {
                try {
                    sleep(300);
                    curProg = tracker.getProgress();
                    if (curProg != 0 && curProg < 100) {
                        dialog = new ProgressDialog(CropVideoAct.this);
                        dialog.setProgress(curProg);
                        continue;
                    }

                    if (curProg == 100) {
                        tracker.reset();
                        break;
                    }

                } catch (Exception e) {
                    break;
                }

            }

        }
    }

    private com.google.android.gms.ads.InterstitialAd createInterstitialAd() {
        // Create the InterstitialAd and set the adUnitId.
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        // Defined in res/values/strings.xml
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("", "onAdFailedToLoad: " + i);
            }

            @Override
            public void b() {
            }

            @Override
            public void onAdClosed() {
                // Requests a new ad every time this callback fires, so another one is ready for
                // the next showInterstitialAd call.
                requestInterstitialAd();
            }
        });
        return interstitialAd;
    }

    private void requestInterstitialAd() {
        interstitialAds.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void showInterstitialAd() {
        if (interstitialAds != null && interstitialAds.isLoaded()) {
            interstitialAds.show();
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
        ticker.interrupt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_video_crop);



        interstitialAds = createInterstitialAd();
        requestInterstitialAd();

        UILApplication.getInstance();
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneButton = (ImageView) findViewById(R.id.done);
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // doneClicked becomes true as soon as a crop is started, not when it finishes.
                // NEW_TASK | CLEAR_TASK drops this activity and the rest of the back stack.
                if (doneClicked) {
                    Intent i = new Intent(getApplicationContext(), CreationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("ToHome", true);
                    startActivity(i);
                    showInterstitialAd();
                } else
                    Toast.makeText(CropVideoAct.this, "First save the video", 
                            Toast.LENGTH_SHORT).show();
            }
        });



        videoView =(VideoView)findViewById(R.id.crop_videoview);
        cropView =(CropImageView)findViewById(R.id.cropImageView);

        findViewById(R.id.img_video_crop_done).setOnClickListener(this);

        currentTimeText = (TextView) findViewById(R.id.txt_crop_video_current_time);
        lengthText = (TextView) findViewById(R.id.txt_crop_video_length);
        seekBar = (SeekBar) findViewById(R.id.seekbar_crop_video_flow);


        // get the file url from the previous activity
        Intent i = getIntent();
        filePath = i.getStringExtra("filepath");


        videoView.setVideoPath(filePath);
        videoView.requestFocus();
        videoView.start();

        cropView.setCropMode(CropImageView.CropMode.RATIO_FREE);
        // ThumbnailUtils returns null when it cannot read a frame; the crop view then gets no
        // bitmap and a crop reports Failed. Otherwise it gets a blank ARGB_8888 bitmap of the
        // frame's size rather than the frame itself, so the video playing underneath stays visible.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        if (bitmap != null) {
            Bitmap customBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            cropView.setImageBitmap(customBitmap);
        }
        setupPlayer();

        // logPath must be set before startCropping, because the ProgressWatcher constructor reads
        // it. outputDir must be set before logPath.
        appDir = StorageDirs.getAppDir(this);
        originalPath = filePath;
        outputDir = StorageDirs.getAppDir(this) + "/";
        logPath = outputDir + "vk.log";

        CommandHelper.prepareWorkFolder(this, this.outputDir);
        CommandHelper.prepareOutputFolder(this, this.appDir);


        playButton = (ImageView) findViewById(R.id.btnplay);

        // VideoView returns -1 for duration until the player is prepared. PreparedListener resets
        // the seek bar max to the real duration.
        videoLength = videoView.getDuration();
        currentVideoFlow = videoView.getCurrentPosition();
        seekBar.setMax(videoView.getDuration());
        videoView.start();

        updatePlaybackState();

        OnClickListener playPauseListener = new OnClickListener() {

            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                if (isVideoStarted) {
                    isVideoStarted = false;
                }


                // The player's own state decides the action: a click plays a paused video and
                // pauses a playing one. isPlaying is not changed by this listener.
                if (!isPlaying && !videoView.isPlaying()) {
                    videoView.start();
                    updatePlaybackState();

                    playButton.setBackgroundResource(R.drawable.pause);

                } else {
                    videoView.pause();
                    seekBar.setProgress(videoView.getCurrentPosition());

                    playButton.setBackgroundResource(R.drawable.play);
                }
            }
        };

        playButton.setOnClickListener(playPauseListener);

        adProgressLayout= (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        // Hides the ad placeholder after 5 s whether or not an ad has loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgressLayout.setVisibility(View.GONE);

            }
        },5000);
        loadFbInterstitialAd();

    }


    private void loadFbInterstitialAd() {
        fbInterstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        fbInterstitialAd.setAdListener(new InterstitialAdListener() {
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
                Log.i("hr", "onError:n "+adError.getErrorCode()+" "+adError.getErrorMessage());

                // On an ad error the placeholder is hidden after 2 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);


                    }
                },2000);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                    // The ad is shown as soon as it loads, and its placeholder is hidden first.
                    adProgressLayout.setVisibility(View.GONE);
                    fbInterstitialAd.show();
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
        fbInterstitialAd.loadAd();

    }


    public void updatePlaybackState() {
        seekBar.setProgress(videoView.getCurrentPosition());
        // When the video is not playing, this also pauses it and puts the seek bar back to 0.
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play);
        } else {
            videoView.pause();
            seekBar.setProgress(0);
        }

    }

    protected void updateTimeLabels() {
        int duration = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();

        // Hours count as minutes. E.g. 3,725,000 ms is 62 min 5 s, and both labels are
        // zero-padded, so 125,000 ms shows as "02:05".
        int durMin = duration / (1000 * 60);
        int durSecs = ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);


        int curMin = currentPosition / (1000 * 60);
        int curSecs = ((currentPosition % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        lengthText.setText((durMin < 10 ? "0" + durMin : durMin)
                + ":" + (durSecs < 10 ? "0" + durSecs : durSecs));

        currentTimeText.setText((curMin < 10 ? "0" + curMin : curMin)
                + ":" + (curSecs < 10 ? "0" + curSecs : curSecs));
    }

    public void setupPlayer() {
        // The ticker posts a label and seek bar update every second. It stops only when
        // interrupted, which onDestroy does.
        ticker = new ProgressTicker();
        ticker.start();
        videoView.setOnPreparedListener(new PreparedListener());
        seekBar.setOnSeekBarChangeListener(new SeekListener());

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                seekBar.setProgress(0);
                playButton.setBackgroundResource(R.drawable.play);
                isPlaying = false;
                isVideoStarted = true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.img_video_crop_done) {
            doneClicked = true;
            videoView.pause();
            startCropping();

        }
        
    }

    class ProgressTicker extends Thread {
        public void run() {
            while (!isInterrupted()) {
                try {
                    Thread.sleep(1000);
                    runOnUiThread(new UpdateTask());
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        class UpdateTask implements Runnable { 
            public void run() {
                updateTimeLabels();
                if (videoView.getCurrentPosition() != 0) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                }
            }
        }
    }
      
    class PreparedListener implements MediaPlayer.OnPreparedListener {
        public void onPrepared(MediaPlayer mp) {
            seekBar.setMax(videoView.getDuration());
        }

    }

    class SeekListener implements SeekBar.OnSeekBarChangeListener {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only user drags seek; setProgress calls from code arrive with fromUser false and
                // do not loop back into seekTo. Playback resumes after a seek.
                videoView.seekTo(progress);
                videoView.start();

            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
