/*
 * Plays the video whose path arrives in the "filepath" extra and lets the user grab still frames
 * from it into a strip of thumbnails. A camera tap pauses playback and refreshes currentTimeStamp
 * through updateTimeLabels. CaptureTask then runs ffmpeg off the UI thread to write a JPEG at that
 * position, decodes it into screenshots and redraws the strip. ProgressThread refreshes the labels
 * and the seek bar once a second, and the play, seek and completion listeners share the finished
 * and paused flags. Two interstitials run alongside: a com.facebook.ads one shown as soon as it
 * loads, and a Google one shown when leaving through the done button.
 */
package com.melsania.videoeditor;

import storage.StorageDirs;
import ffmpeg.CommandHelper;
import ffmpeg.FfmpegException;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.loader.LoadJNI;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class TakePhotoAct extends Activity implements OnClickListener {
   
   
    VideoView videoView;
    FloatingActionButton cameraButton;
    TextView currentTimeView;
    TextView lengthView;
    SeekBar seekBar;
    ImageView playButton,doneButton;
    RelativeLayout adProgressLayout;
    String filePath;
    /**
     * Seconds with milliseconds, such as "125.040", used as the ffmpeg -ss value; updateTimeLabels
     * rewrites it both on each timer tick and on each camera tap.
     */
    String currentTimeStamp = null;
    /**
     * Written by captureFrame on the background thread and read by finishCapture on the UI thread;
     * each capture overwrites it.
     */
    String capturedImagePath;
    LinearLayout photosLayout;
    /**
     * Grows by one bitmap per capture and is never trimmed; showScreenshots rebuilds the whole
     * strip from it, oldest first.
     */
    ArrayList<Bitmap> screenshots = new ArrayList<>();
    Random random = new Random();
    long duration=0L;
    long position=0L;
    boolean finished = true;
    boolean paused = false;

    com.facebook.ads.InterstitialAd interstitialAd;
    private InterstitialAd googleInterstitial;
    ImageView backButton;
    /**
     * Started in initListeners and interrupted in onDestroy.
     */
    ProgressThread progressThread;

    /**
     * Requests the com.facebook.ads interstitial named by a string resource. On load it hides the
     * overlay and shows the ad at once, over the player. On error it hides the overlay 2 s later.
     */
    private void loadInterstitialAd() {


        interstitialAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);

            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Shows the ad only if it is still held and reports itself loaded.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    adProgressLayout.setVisibility(View.GONE);
                    interstitialAd.show();

                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }

        });
        interstitialAd.loadAd();
    }
    /**
     * Removes every thumbnail view and inflates one layout_take_photo per bitmap, so each call
     * costs time in proportion to the number of captures.
     */
    private void showScreenshots() {
        photosLayout.removeAllViews();
        for (int i=0; i<screenshots.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.layout_take_photo,null);

            ImageView screenshotView = (ImageView) view.findViewById(R.id.img_screenshot);
            screenshotView.setImageBitmap(screenshots.get(i));
            photosLayout.addView(view);
        }
    }

    /**
     * Built once in onCreate. onAdClosed requests a fresh ad, so a later showGoogleAd can find one
     * loaded again.
     */
    private InterstitialAd createGoogleInterstitial() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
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
                loadGoogleAd();
            }
        });
        return interstitialAd;
    }

    /**
     * Needs googleInterstitial to be assigned already; onCreate calls this only after
     * createGoogleInterstitial.
     */
    private void loadGoogleAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        googleInterstitial.loadAd(adRequest);
    }

    /**
     * Does nothing if the ad has not finished loading.
     */
    private void showGoogleAd() {
        if (googleInterstitial != null && googleInterstitial.isLoaded())
            googleInterstitial.show();
    }

    /**
     * Copies the position in ms to the seek bar. If the video is not playing, it pauses it and
     * puts the bar back to 0.
     */
    public void updateProgress() {
        seekBar.setProgress(videoView.getCurrentPosition());
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play);
         } else {
            videoView.pause();
            seekBar.setProgress(0);
        }
    }
    protected void updateTimeLabels() {
        int totalTime = videoView.getDuration();
        int currentTime = videoView.getCurrentPosition();
        // Hours count as minutes. For example, 3 725 000 ms gives 62 min and 5 s.
        int totalMins = totalTime / (1000 * 60);
        int totalSecs = totalTime % (1000 * 60 * 60) % (1000 * 60) / 1000;
        int currentMins = currentTime / (1000 * 60);
        int currentSecs = currentTime % (1000 * 60 * 60) % (1000 * 60) / 1000;
        lengthView.setText((totalMins < 10 ? "0" + totalMins : totalMins) + ":" + (totalSecs < 10 ? "0" + totalSecs : totalSecs));
        // Both labels are zero-padded ("02:05"); ffmpeg gets the position in seconds ("125.040").
        currentTimeView.setText((currentMins < 10 ? "0" + currentMins : currentMins) + ":" + (currentSecs < 10 ? "0" + currentSecs : currentSecs));
        // Locale.US keeps the digits ASCII for ffmpeg, and %03d pads the milliseconds, so 125 007
        // ms gives "125.007" rather than "125.7".
        currentTimeStamp = currentTime / 1000 + "." + String.format(Locale.US, "%03d", currentTime % 1000);
    }
    public void initListeners() {
            // Posts a label and seek-bar refresh to the UI thread once per second, until onDestroy
            // interrupts it.
            progressThread = new ProgressThread();
            progressThread.start();
            // The seek bar's maximum is set again here, once the real duration is known.
            videoView.setOnPreparedListener(new PreparedHandler());
            seekBar.setOnSeekBarChangeListener(new SeekHandler());
            videoView.setOnCompletionListener(new CompletionHandler());
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The camera button is the only view that uses this activity as its listener.
        switch (view.getId()) {

            case R.id.img_camera:
                // Paused so the shown frame stays put, and currentTimeStamp is refreshed to where
                // it stopped.
                videoView.pause();
                updateTimeLabels();
                        // An AsyncTask instance runs only once, so each tap builds a new one; the
                        // task has no parameters.
                        CaptureTask captureTask = new CaptureTask(this);
                        captureTask.execute(new String[0]);
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        googleInterstitial = createGoogleInterstitial();
        loadGoogleAd();
        setContentView(R.layout.act_take_photo);
        doneButton = (ImageView)findViewById(R.id.done);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CreationActivity.class);
                // CLEAR_TASK with NEW_TASK empties the back stack, so this activity goes away and
                // back cannot return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("ToHome",true);
                startActivity(intent);
                showGoogleAd();
            }
        });
                UILApplication.getInstance();
            backButton = (ImageView)findViewById(R.id.back);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Used both as the VideoView source and as the ffmpeg -i input.
            filePath = getIntent().getStringExtra("filepath");

        videoView = (VideoView)findViewById(R.id.grab_videoview);
        cameraButton = (FloatingActionButton)findViewById(R.id.img_camera);
        cameraButton.setOnClickListener(this);
        currentTimeView = (TextView)findViewById(R.id.txt_video_current_time);
        lengthView = (TextView)findViewById(R.id.txt_video_length);
        seekBar = (SeekBar)findViewById(R.id.seekbar_video_flow);
        photosLayout = (LinearLayout)findViewById(R.id.ll_scroll_photos);
        videoView.setVideoPath(filePath);
        videoView.requestFocus();
        videoView.start();
        initListeners();

            playButton = (ImageView)findViewById(R.id.btnplay);
            duration = videoView.getDuration();
            position  = videoView.getCurrentPosition();
            // Read before the player is prepared; PreparedHandler sets the maximum again
            // afterwards.
            seekBar.setMax(videoView.getDuration());
            videoView.start();
            updateProgress();
            playButton.setOnClickListener(new PlayButtonListener());
            adProgressLayout = (RelativeLayout)findViewById(R.id.ll_Ad_Progress);
            // Hides the overlay after 5 s whether or not an ad has arrived.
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
        // Ends ProgressThread's loop, either through the sleep's InterruptedException or through
        // the isInterrupted check.
        progressThread.interrupt();
    }

    /**
     * onPreExecute shows a dialog, doInBackground runs captureFrame off the UI thread, and
     * onPostExecute hands the result to finishCapture back on the UI thread.
     */
    public class CaptureTask extends AsyncTask {
        ProgressDialog progressDialog;
        Activity activity;
        public CaptureTask(Activity activity){
            this.activity = activity;
        }

        protected Integer captureFrame(String... params) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while ffmpeg works; the finally block
            // releases it whether or not ffmpeg fails.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
            wl.acquire();
            // The range is 0–9999. A repeated number overwrites the earlier image in the Images
            // folder.
            int imgName=random.nextInt(10000);
            // The file goes to the app directory as Images/images<N>.jpg.
            capturedImagePath = StorageDirs.getAppDir(TakePhotoAct.this)+"/Images/images"+imgName+".jpg";
            LoadJNI vk = new LoadJNI();
            Log.e("mills", " " + currentTimeStamp);
            try {
                // extract a single frame at the current position
                String[] complexCommand = {"ffmpeg", "-ss", currentTimeStamp, "-i", filePath, "-vf",
                        "scale=800:-1", "-vframes", "1", capturedImagePath};
                vk.run(CommandHelper.prepareCommand(complexCommand), StorageDirs.getAppDir(TakePhotoAct.this), getApplicationContext());
            } catch (FfmpegException e) {
                Log.e("ffmpeg4android", "vk run exeption.", e);
            } finally {
                if (wl.isHeld()) {
                    wl.release();
                } else {
                    Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
                }
            }
            return 0;
        }

        /**
         * Dismisses the dialog, resumes playback, then decodes the JPEG into the list and redraws
         * the strip.
         */
        protected void finishCapture(Integer mark) {
            progressDialog.dismiss();
            videoView.start();
            screenshots.add(BitmapFactory.decodeFile(capturedImagePath));
            showScreenshots();
            super.onPostExecute(mark);
        }
        protected void updateCaptureProgress(Integer... numbers) {  }

        @Override
        protected Object doInBackground(Object[] params) {
            return captureFrame((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            finishCapture((Integer)o);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Capturing image...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateCaptureProgress((Integer[])values);
        }
    }
    /**
     * Sleeps one second, then posts UiUpdater to the UI thread, because the views may only be
     * touched there.
     */
    class ProgressThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    Thread.sleep(1000);
                    runOnUiThread(new UiUpdater());
                } catch (InterruptedException e){
                    break;
                }
            }
        }
        class UiUpdater implements Runnable {
            @Override
            public void run() {
                updateTimeLabels();
                // A position of 0 leaves the bar as it is, so a reset to 0 made by updateProgress
                // or CompletionHandler stays.
                if (videoView.getCurrentPosition() != 0){
                    seekBar.setProgress(videoView.getCurrentPosition());
                }
            }
        }
    }
    /**
     * A click pauses a playing video and starts a paused one. A true paused flag forces a pause.
     */
    class PlayButtonListener implements View.OnClickListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            // finished is cleared on the first click after a completion.
            if(finished){
                finished = false;
            }
            if (paused||videoView.isPlaying()) {
                videoView.pause();
                seekBar.setProgress(videoView.getCurrentPosition());
                playButton.setBackgroundResource(R.drawable.play);
            }

            else{
                videoView.start();
                updateProgress();
                playButton.setBackgroundResource(R.drawable.pause);
            }
        }
    }
    class PreparedHandler implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The maximum is the duration in ms, so progress values are positions that seekTo
            // takes directly.
            seekBar.setMax(videoView.getDuration());
        }
    }
    class CompletionHandler implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Resets the bar and icon and sets finished, ready for the next start.
            seekBar.setProgress(0);
            playButton.setBackgroundResource(R.drawable.play);
            paused = false;
            finished = true;
        }
    }
    class SeekHandler implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from the code also reach this listener, and the fromUser check
            // keeps them from causing a seek.
            if (fromUser){
                videoView.seekTo(progress);
                // Dragging the bar also resumes playback.
                videoView.start();
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    }

}
