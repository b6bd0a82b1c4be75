/*
 * Shows the saved audio files held in MediaUtils.audioFiles as a list and plays a tapped file in a
 * translucent dialog with a seek bar, play/pause, a time display and a delete button. Each tap
 * releases the previous MediaPlayer, creates a new one and points the shared fields mediaPlayer,
 * seekBar, timeText and playButton at the new dialog's views, which the listeners and the ticking
 * task then read. While playing, updateSeekBar and PlaybackProgressTask post each other on the
 * handler once a second, and the loop stops as soon as the player is no longer playing. On
 * creation an interstitial ad is loaded and shown once ready, with a progress overlay that is
 * hidden on load, on error or after five seconds.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

public class AudioCreation extends AppCompatActivity {
    ListView audioList;
    RelativeLayout emptyLayout;
    AudioManager audioManager;
    /**
     * Replaced by a fresh adapter after a delete so the list reflects the rescanned files.
     */
    AudioAdapter adapter;

    /**
     * Playback position in milliseconds, refreshed on each tick and shown when elapsed time is
     * selected.
     */
    private long currentPosition = 0;
    /**
     * One player per tapped item. It stays null until the first tap, which is why the release
     * calls check for null.
     */
    MediaPlayer mediaPlayer;
    ImageButton playButton;
    /**
     * Starts false, so the elapsed time is what the display shows first.
     */
    boolean showRemaining;
    /**
     * Only its parity matters. It is reset to 0 when a dialog starts playing, so the first
     * Play/Pause tap makes it 1 (odd) and pauses.
     */
    int clickCount = 0;
    String remainingTime;
    TextView timeText;
    SeekBar seekBar;
    long duration = 0;
    /**
     * Main-thread handler that carries the once-a-second ticks, and the one cleared in onDestroy.
     */
    final Handler handler = new Handler();
    ImageView backButton;
    RelativeLayout adProgressLayout;
    InterstitialAd interstitialAd;

    /**
     * A touch changes the playback position only while playing. When paused, the bar can be
     * dragged but the player is not moved.
     */
    private void seekToProgress(View v) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(((SeekBar) v).getProgress());
        }
    }

    /**
     * Builds the ad from the unit id in resources and shows it from onAdLoaded as soon as loading
     * finishes. onCreate calls it once.
     */
    private void loadInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));

        this.interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // On failure the overlay stays up for two more seconds before being hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The listener can fire after the ad field is reassigned, so the ad is checked for
                // null and for being loaded before it is shown.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    adProgressLayout.setVisibility(View.GONE);
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Loading is asynchronous, so what happens next is decided by the listener callbacks
        // above.
        interstitialAd.loadAd();
    }

    // Refreshes the seek bar and the elapsed or remaining time display
    class PlaybackProgressTask implements Runnable {
        public void run() {
            updateSeekBar();
            // Read after updateSeekBar, so the display uses the position from this tick.
            currentPosition = mediaPlayer.getCurrentPosition();
            // Duration minus position is zero or positive, e.g. 180000 - 30000 = 150000 ms, and
            // one '-' is prefixed below.
            remainingTime = MediaUtils.formatDurationShort(mediaPlayer.getDuration()
                    - mediaPlayer.getCurrentPosition());
            if (showRemaining) {
                timeText.setText("-" + remainingTime);
            } else {
                timeText.setText(MediaUtils.formatDuration(currentPosition));
            }
            // The last tick after playback ends or pauses still runs, and it puts the play icon
            // back and leaves an odd count, so the next Play/Pause tap starts.
            if (!mediaPlayer.isPlaying()) {
                playButton.setBackgroundResource(R.drawable.play);
                clickCount = 1;
            }
        }
    }

    /**
     * Sets the bar to the current position in milliseconds. While playing, it schedules a
     * PlaybackProgressTask 1000 ms later, and that task calls this method again, so a bar updates
     * at about 1, 2, 3 s and so on. Once the player stops, no tick is posted, the player is paused
     * and the bar goes back to 0, which ends the loop.
     */
    public void updateSeekBar() {
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer.isPlaying()) {
            handler.postDelayed(new PlaybackProgressTask(), 1000);
        } else {
            mediaPlayer.pause();
            seekBar.setProgress(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the default back behaviour, so this screen finishes.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audio_creation);

        this.audioList = (ListView) findViewById(R.id.audio_list);
        this.emptyLayout = (RelativeLayout) findViewById(R.id.cv_wc_screen);
        this.adapter = new AudioAdapter(this);
        this.audioList.setAdapter(this.adapter);
        // Checked when the screen is created and after each delete.
        if (MediaUtils.audioFiles.size() > 0) {
            this.emptyLayout.setVisibility(View.GONE);
        } else {
            this.emptyLayout.setVisibility(View.VISIBLE);
        }

        this.audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("WrongConstant")
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // While this screen is in front, the hardware volume keys change the music stream.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // The earlier tap's player, paused when its dialog closed, is let go.
                if (mediaPlayer != null)
                    mediaPlayer.release();
                // From API 24 the file is exposed as a content URI through FileProvider, with the
                // package name plus ".provider" as the authority. Older versions pass a plain file
                // URI.
                if (Build.VERSION.SDK_INT > 23) {
                    Uri uriview = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(MediaUtils.audioFiles.get(position)));
                    // MediaPlayer.create returns null when the file cannot be prepared. The player
                    // calls inside the try block then throw a NullPointerException, which is
                    // caught below.
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), uriview);
                } else
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(MediaUtils.audioFiles.get(position))));

                final Dialog dialog = new Dialog(AudioCreation.this, android.R.style.Theme_Translucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_audioplay);
                dialog.setCancelable(true);
                dialog.show();
                String selectedaudio = StringUtils.substringBetween(MediaUtils.audioFiles.get(position), "/", ".");
                TextView audiotv = (TextView) dialog.findViewById(R.id.txtAudioTitle);
                ImageButton deleteaudio = (ImageButton) dialog.findViewById(R.id.btndeleteaudio);
                // These shared fields now point at this dialog's views, so the ticking task and
                // the listeners update the open dialog.
                timeText = (TextView) dialog.findViewById(R.id.txttime);
                playButton = (ImageButton) dialog.findViewById(R.id.btnplay);
                if (MediaUtils.audioFiles.get(position) != null) {
                    // Titles longer than 20 characters are cut. For example, a 25-character name
                    // shows its first 20 characters followed by "...mp3".
                    if (selectedaudio.length() > 20)
                        audiotv.setText(selectedaudio.substring(0, 20) + "...mp3");
                    else
                        audiotv.setText(selectedaudio);
                    seekBar = (SeekBar) dialog.findViewById(R.id.seekBarAudio);

                    try {
                        // Holds a partial wake lock while playing, so the CPU keeps running when
                        // the screen turns off.
                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        duration = mediaPlayer.getDuration();
                        currentPosition = mediaPlayer.getCurrentPosition();
                        // Because the maximum is the duration in milliseconds, the progress values
                        // and seekTo use the same unit.
                        seekBar.setMax(mediaPlayer.getDuration());
                        mediaPlayer.start();
                        clickCount = 0;
                        // Starts the once-a-second tick loop for this dialog.
                        updateSeekBar();
                        playButton.setBackgroundResource(R.drawable.pause);

                        class SeekBarTouchListener implements View.OnTouchListener {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                seekToProgress(v);
                                // Returning false lets the seek bar still handle the touch and
                                // move its thumb.
                                return false;
                            }
                        }
                        seekBar.setOnTouchListener(new SeekBarTouchListener());

                        // Odd click counts pause, even ones resume
                        class PlayPauseListener implements View.OnClickListener {
                            @Override
                            public void onClick(View v) {
                                clickCount++;
                                // Trace: the count is 0 after opening. A tap makes it 1 and
                                // pauses, the next makes it 2 and resumes. When playback ends, the
                                // tick sets it to 1, so the next tap makes it 2 and starts again.
                                if (clickCount % 2 != 0) {
                                    mediaPlayer.pause();
                                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                    playButton.setBackgroundResource(R.drawable.play);
                                } else {
                                    mediaPlayer.start();
                                    // Restarts the tick loop, which stopped when playback paused.
                                    updateSeekBar();
                                    playButton.setBackgroundResource(R.drawable.pause);
                                }
                            }
                        }
                        playButton.setOnClickListener(new PlayPauseListener());
                        deleteaudio.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                }
                                // Deletes the file, then clears and rescans the Audios folder
                                // under MediaUtils.selectedPath. It then rebuilds the adapter and
                                // updates the empty view before closing the dialog. The paused
                                // player is kept until the next tap or onDestroy.
                                if (MediaUtils.audioFiles.contains(MediaUtils.audioFiles.get(position))) {
                                    MediaUtils.deleteRecursively(new File(MediaUtils.audioFiles
                                            .get(position)));
                                    MediaUtils.audioFiles.clear();
                                    MediaUtils.loadAudio(new File(MediaUtils.selectedPath + "/VEditor/Audios/"));
                                    adapter = new AudioAdapter(AudioCreation.this);
                                    audioList.setAdapter(adapter);
                                    emptyLayout.setVisibility(MediaUtils.audioFiles.size() > 0 ? View.GONE : View.VISIBLE);
                                    dialog.dismiss();
                                }
                                Toast.makeText(AudioCreation.this, "Audio Deleted Successfully!!", Toast.LENGTH_SHORT)
                                        .show();

                            }
                        });
                        // Each tap switches between the remaining and the elapsed time, leaving
                        // clickCount to Play/Pause. The change appears at the next tick, which
                        // only comes while playing.
                        class ToggleTimeDisplayListener implements View.OnClickListener {
                            @Override
                            public void onClick(View v) {
                                showRemaining = !showRemaining;
                            }
                        }
                        timeText.setOnClickListener(new ToggleTimeDisplayListener());
                        // Returns true for every key, so all keys are consumed here. Back pauses
                        // and closes the dialog, the volume keys change the music stream and show
                        // the system volume UI, and other keys do nothing.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                    }
                                    dialog.dismiss();

                                }
                                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_RAISE,
                                            AudioManager.FLAG_SHOW_UI);
                                }
                                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                    audioManager.adjustStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            AudioManager.ADJUST_LOWER,
                                            AudioManager.FLAG_SHOW_UI);
                                }
                                return true;
                            }
                        });

                    } catch (NullPointerException e) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), AudioCreation.this.getResources().getString(R.string.error_audio_load_failed), Toast.LENGTH_SHORT).show();

                    }

                }

            }
        });

        this.backButton = (ImageView) findViewById(R.id.back);
        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.adProgressLayout = (RelativeLayout) findViewById(R.id.ll_Ad_Progress);
        // Hides the overlay after five seconds whatever the ad does, so a slow load does not leave
        // it covering the list.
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
        // The player and its pending ticks go with the screen.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null)
            mediaPlayer.release();
    }
}
