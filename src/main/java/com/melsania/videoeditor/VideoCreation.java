/*
 * Lists the video paths held in MediaUtils.videoFiles and lets the user play or delete each one.
 * The list and a welcome screen for the empty case are set up in onCreate, which also starts
 * loading an interstitial ad behind a progress overlay. Tapping a row opens an action dialog. Play
 * first hands the video to another app and falls back to an in-app player dialog; delete removes
 * the file and rebuilds the list. The player dialog's views are stored in activity fields, which
 * the inner listener classes and ProgressTracker all share, and a single handler drives a progress
 * loop every 100 ms.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

public class VideoCreation extends android.support.v7.app.AppCompatActivity {
    public ListView videoList;
    VideoAdapter adapter;
    RelativeLayout welcomeScreen;
    Uri videoUri;
    VideoView videoView;
    ImageButton playButton;
    TextView timeText;
    TextView durationText;
    private SeekBar seekBar;
    /**
     * Counts play-button taps in the current player dialog; only its parity matters to
     * PlayPauseListener.
     */
    int playToggleCount = 0;
    /**
     * Screen size in pixels, read once in onCreate and used to size the player dialog.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Created when the activity object is built, so its posts run on that thread's looper. All
     * progressTracker posts and removals go through this one handler.
     */
    Handler handler = new Handler();
    /**
     * A single shared instance, so one removeCallbacks(progressTracker) call clears every pending
     * run of it, however many were queued.
     */
    Runnable progressTracker = new ProgressTracker();
    ImageView backButton;
    InterstitialAd interstitialAd;
    RelativeLayout adProgressLayout;
    AudioManager audioManager;

    /**
     * Creates the ad with the placement id from resources and loads it. The ad is shown from
     * onAdLoaded as soon as it arrives, not on a user action.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // On a load error the overlay stays up for 2 more seconds before it is hidden,
                // instead of vanishing at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // isAdLoaded is checked before show() so that show() runs only on an ad that
                // finished loading.
                if (interstitialAd != null) {
                    if (interstitialAd.isAdLoaded()) {
                        adProgressLayout.setVisibility(View.GONE);
                        interstitialAd.show();
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
        });
        // Loading is asynchronous. The outcome reaches only the listener above, after this method
        // has returned.
        interstitialAd.loadAd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.act_video_creation);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        videoList = (ListView) findViewById(R.id.video_list);
        welcomeScreen = (RelativeLayout) findViewById(R.id.cv_wc_screen);
        adapter = new VideoAdapter(this);
        // The adapter is built from this activity and later told to refresh with
        // notifyDataSetChanged after deletions rebuild MediaUtils.videoFiles.
        videoList.setAdapter(adapter);

        // The welcome screen appears only when no videos were found, and again when the last
        // one is deleted.
        if (MediaUtils.videoFiles.size() > 0) {
            welcomeScreen.setVisibility(View.GONE);
        } else {
            welcomeScreen.setVisibility(View.VISIBLE);
        }

        // Row taps open the play/delete dialog through VideoItemClickListener.
        videoList.setOnItemClickListener(new VideoItemClickListener());

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Hides the ad overlay after 5 seconds whatever the ad does. The overlay is hidden even if
        // no listener callback ever arrives.
        adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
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
        // An open player dialog's tracker would go on re-posting itself.
        handler.removeCallbacks(progressTracker);
    }

    /**
     * Used when the player dialog opens and when a PlayPauseListener tap resumes playback. Each
     * call adds one more pending tracker run.
     */
    private void startPlayback() {
        videoView.start();
        scheduleProgressUpdate();
    }

    /**
     * The first tracker run comes 100 ms later, and from then on the tracker re-posts itself.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(progressTracker, 100);
    }

    /**
     * Holds the tapped row's position. Each button handler below reads
     * MediaUtils.videoFiles.get(position) again when it runs, not when the row was tapped.
     */
    class VideoItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(VideoCreation.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_video, null);
            dialog.setView(dialogLayout);

            final AlertDialog alertDialog = dialog.create();
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before the lookups below, so that its view, the inflated
            // dialog_video layout, is installed in the window and the two rows can be found.
            alertDialog.show();
            LinearLayout delete = (LinearLayout) alertDialog.findViewById(R.id.b5);
            LinearLayout play = (LinearLayout) alertDialog.findViewById(R.id.b1);

            play.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(View view) {

                    // The action dialog closes before playback starts, both when an external app
                    // plays and when the in-app player does.
                    alertDialog.dismiss();
                    try {

                        Intent create_intent = new Intent();
                        create_intent.setAction(Intent.ACTION_VIEW);
                        videoUri = Uri.parse(MediaUtils.videoFiles.get(position));
                        create_intent.setDataAndType(videoUri, "video/*");
                        startActivity(create_intent);
                    } catch (ActivityNotFoundException anfe) {
                        // No external player available: play the video in an in-app dialog
                        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        // While this activity is in front, the hardware volume keys then control
                        // the music stream, which the VideoView plays on.
                        VideoCreation.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                        final Dialog dialog = new Dialog(VideoCreation.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_video_play);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        // However the dialog closes, its tracker stops.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                handler.removeCallbacks(progressTracker);
                            }
                        });
                        dialog.show();
                        // The size is applied after show(). For example, on a 1080×1920 screen the
                        // player is 1070 pixels wide and 1920 high.
                        dialog.getWindow().setLayout(screenWidth - 10, screenHeight);
                        WindowManager.LayoutParams params = dialog.getWindow()
                                .getAttributes();
                        // Sets this window's brightness to half, on the 0 to 1 scale, while the
                        // player dialog is in front.
                        params.screenBrightness = 0.5f;
                        dialog.getWindow().setAttributes(params);
                        // These assignments replace the activity fields, so ProgressTracker,
                        // SeekBarChangeListener and PlayPauseListener now act on this dialog's
                        // views.
                        videoView = (VideoView) dialog.findViewById(R.id.vvVideo);
                        playButton = (ImageButton) dialog.findViewById(R.id.btnPlay);
                        seekBar = (SeekBar) dialog.findViewById(R.id.seekBarVideo);
                        timeText = (TextView) dialog.findViewById(R.id.txtTime);
                        durationText = (TextView) dialog
                                .findViewById(R.id.txtDuration);
                        String videoName = StringUtils.substringBetween(MediaUtils.videoFiles.get(position), "/", ".");
                        TextView txtAudioTitle = (TextView) dialog
                                .findViewById(R.id.txtAudioTitle);
                        ImageButton delete = (ImageButton) dialog.findViewById(R.id.btndeleteaudio);
                        videoUri = Uri.parse(MediaUtils.videoFiles.get(position));
                        videoView.setVideoURI(videoUri);
                        // Playback and the progress loop start as soon as the URI is set, before
                        // any tap.
                        startPlayback();
                        String name = null;
                        // Names longer than 20 characters are cut. A 25-character name keeps its
                        // first 20 and gains "...", giving 23 characters; a name of exactly 20 is
                        // shown whole.
                        if (videoName.length() > 20)
                            name = videoName.substring(0, 20) + "...";
                        else
                            name = videoName;
                        txtAudioTitle.setText(name);
                        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

                        playToggleCount = 0;
                        playButton.setOnClickListener(new PlayPauseListener());

                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Closing the player first fires its dismiss listener, which stops
                                // the tracker before the confirmation appears.
                                dialog.dismiss();
                                // The confirmation uses a translucent full-screen theme with no
                                // title bar.
                                final Dialog deletedialog = new Dialog(VideoCreation.this, android.R.style.Theme_Translucent);
                                deletedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                deletedialog.setContentView(R.layout.dialog_delete);
                                deletedialog.setCanceledOnTouchOutside(true);
                                deletedialog.setCancelable(true);

                                TextView yes = (TextView) deletedialog.findViewById(R.id.delete_yes);
                                yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (MediaUtils.videoFiles
                                                .contains(MediaUtils.videoFiles.get(position))) {

                                            // The file is deleted with
                                            // MediaUtils.deleteRecursively. The shared list is
                                            // then emptied and refilled from the VEditor/Videos
                                            // folder under MediaUtils.selectedPath, rather than
                                            // dropping one entry.
                                            File videoFile = new File(MediaUtils.videoFiles.get(position));
                                            MediaUtils.deleteRecursively(videoFile);
                                            MediaUtils.videoFiles.clear();
                                            MediaUtils.loadVideos(new File(MediaUtils.selectedPath + "/VEditor/Videos/"));
                                            // The adapter is told the list changed, and the
                                            // welcome screen is shown again if the reload found no
                                            // videos.
                                            adapter.notifyDataSetChanged();
                                            welcomeScreen.setVisibility(MediaUtils.videoFiles.size() > 0 ? View.GONE : View.VISIBLE);
                                        }
                                        // The toast and the dismiss run after the if block, so
                                        // they happen whether or not its branch ran.
                                        Toast.makeText(VideoCreation.this, "Video Deleted Successfully!!", Toast.LENGTH_SHORT).show();
                                        deletedialog.dismiss();
                                    }
                                });

                                TextView no = (TextView) deletedialog.findViewById(R.id.delete_no);
                                no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        deletedialog.dismiss();
                                    }
                                });
                                deletedialog.show();
                            }
                        });
                        // Returning true for every key means the dialog's own key handling never
                        // runs. The back key is therefore handled here by pausing and dismissing.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    videoView.pause();
                                    dialog.dismiss();
                                    // The play button is given the pause drawable when the dialog
                                    // is closed with back.
                                    playButton.setBackgroundResource(R.drawable.pause);
                                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                                }
                                // This is a separate if from the volume-up branch, but the key
                                // codes differ, so at most one adjustment happens per event.
                                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                                }
                                return true;
                            }
                        });
                    }
                }
            });
            // This is the same confirm-and-delete flow as the player's delete button, started
            // directly from the action dialog.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    final Dialog deletedialog = new Dialog(VideoCreation.this, android.R.style.Theme_Translucent);
                    alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    deletedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deletedialog.setContentView(R.layout.dialog_delete);
                    deletedialog.setCanceledOnTouchOutside(true);
                    deletedialog.setCancelable(true);

                    TextView yes = (TextView) deletedialog.findViewById(R.id.delete_yes);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MediaUtils.videoFiles
                                    .contains(MediaUtils.videoFiles.get(position))) {

                                File videoFile = new File(MediaUtils.videoFiles.get(position));
                                MediaUtils.deleteRecursively(videoFile);
                                MediaUtils.videoFiles.clear();
                                MediaUtils.loadVideos(new File(MediaUtils.selectedPath + "/VEditor/Videos/"));
                                adapter.notifyDataSetChanged();
                                welcomeScreen.setVisibility(MediaUtils.videoFiles.size() > 0 ? View.GONE : View.VISIBLE);
                            }
                            Toast.makeText(VideoCreation.this, "Video Deleted Successfully!!", Toast.LENGTH_SHORT).show();
                            deletedialog.dismiss();
                        }
                    });

                    TextView no = (TextView) deletedialog.findViewById(R.id.delete_no);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deletedialog.dismiss();
                        }
                    });
                    deletedialog.show();
                }
            });
            alertDialog.show();
        }
    }

    /*------------SeekBar Progress Change Listener---------*/
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        // When Progress value changed
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        }

        /*-----------When Seek starts-------------*/
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(progressTracker);
        }

        /*------------When Seek stops------------*/
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(progressTracker);
            // The bar's units are milliseconds, because the tracker sets its max to the duration
            // and its progress to the position. The progress can go straight to seekTo. The field
            // is named explicitly because the parameter seekBar shadows it.
            videoView.seekTo(VideoCreation.this.seekBar.getProgress());
            // Updates resume only after the seek, so the tracker does not pull the thumb back
            // while the user drags it.
            scheduleProgressUpdate();
        }
    }

    class PlayPauseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The first tap after a dialog opens lands on 1, which is odd, so it pauses; playback
            // was already started by startPlayback(). The count starts again at 0 in each new
            // player dialog.
            ++playToggleCount;
            // An even count resumes playback and the progress loop, so a second tap with the count
            // at 2 plays again. An odd count pauses, but the tracker keeps running.
            if (playToggleCount % 2 == 0) {
                startPlayback();
                playButton.setBackgroundResource(R.drawable.pause);
            } else {
                videoView.pause();
                playButton.setBackgroundResource(R.drawable.play);
            }
        }
    }

    /**
     * Runs every 100 ms while posted. It copies the player's position and duration, both in
     * milliseconds, into the seek bar and the two time labels.
     */
    class ProgressTracker implements Runnable {
        @Override
        public void run() {
            // The progress is set before the max. Until the max is raised to the duration on the
            // same tick, a position past the current max may be clamped.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            // Re-posting here keeps the loop alive until callbacks are removed, as closing the
            // dialog does. Every post of progressTracker adds another pending run.
            handler.postDelayed(this, 100);
            // The labels are filled through MediaUtils.formatDuration from the same millisecond
            // values as the bar.
            durationText.setText(""
                    + MediaUtils.formatDuration(videoView
                    .getDuration()));
            timeText.setText(""
                    + MediaUtils.formatDuration(videoView
                    .getCurrentPosition()));

            // The icon follows the player's real state on every tick, so it switches back to play
            // by itself once the video stops, whatever the tap count's parity says.
            if (videoView.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.pause);
            }
            if (!videoView.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.play);
            }
        }
    }
}
