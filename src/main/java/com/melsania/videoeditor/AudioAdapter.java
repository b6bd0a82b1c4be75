/*
 * Supplies one list row for each path in MediaUtils.audioFiles, showing the file name, the
 * duration read from the file's metadata, and a share button that sends the file through a
 * chooser. getView inflates and sizes a row only when it is given no recycled view, and keeps the
 * row's child views in a ViewHolder stored as the row's tag. It then points one
 * MediaMetadataRetriever, owned by the adapter, at the row's file to read the duration. A runtime
 * failure while filling the row falls to the outer catch, which still shows the title and a
 * possibly blank duration but clears the share listener.
 */
package com.melsania.videoeditor;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioAdapter extends BaseAdapter {

    /**
     * This is the same list object as MediaUtils.audioFiles, not a copy, so getCount counts the
     * paths that MediaUtils.loadAudio appends.
     */
    ArrayList<String> audioPaths = MediaUtils.audioFiles;
    AudioCreation activity;
    /**
     * One retriever serves every row: each bind calls setDataSource for that row's file before
     * extracting, so the duration read belongs to the file set most recently.
     */
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public AudioAdapter(AudioCreation activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return audioPaths.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the path; callers that need the path index audioPaths
        // with it.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        String duration = null;
        try {
        DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;

        if (view == null){
            view = LayoutInflater.from(activity).inflate(R.layout.layout_audio_item, viewGroup, false);
            holder = new ViewHolder();
            try {
                // A row is the full screen width and a fifth of the screen height, e.g. a 1080 x
                // 1920 pixel screen gives rows of 1080 x 384.
                view.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight/5));
                view.setPadding(1, 1, 1, 5);

                holder.videoIcon = (ImageView)view.findViewById(R.id.imgIconVideo);
                holder.shareIcon = (ImageView)view.findViewById(R.id.imgIconshare);
                holder.titleText = (TextView)view.findViewById(R.id.txtAudioTitle);
                holder.durationText = (TextView) view.findViewById(R.id.textDURATION);

                // Storing the holder on the row lets a recycled view passed back in later skip the
                // findViewById lookups.
                view.setTag(holder);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            } catch (RuntimeException e) {
                // retry reading the file with an empty header map
                retriever.setDataSource(String.valueOf(audioPaths.get(i)), new HashMap());
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // Takes the text between the last '/' and the last '.', e.g.
                // "/sdcard/VEditor/song.mp3" gives "song".
                final String audioName = StringUtils.substringBetween(audioPaths.get(i), "/", ".");

                String title = null;
                // Names longer than 22 characters are cut to their first 19 plus "..", so a
                // 25-character name shows as 21 characters, while a 22-character name is shown
                // whole.
                if (audioName.length()>22){
                    title = audioName.substring(0, 19)+"..";
                }
                else
                    title = audioName;

                holder.titleText.setText(title);
                holder.durationText.setText(MediaUtils.formatDuration(Long.valueOf(duration).longValue()));
                holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationContext().getResources().getString(R.string.app_name));
                        final Uri uri = Uri.fromFile(new File(Uri.parse(audioPaths.get(i)).getPath()));
                        shareIntent.setType("audio/*");
                        Uri audioUri = FileProvider.getUriForFile(activity,
                                "com.melsania.videoeditor.provider", new File(uri.getPath()));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
                        activity.startActivity(Intent.createChooser(shareIntent, "Share Audio using"));
                    }
                });
                return view;
            }
        }

            // Reached both by fresh rows after setup and by recycled rows, which read the holder
            // back from the row's tag.
            holder = (ViewHolder)view.getTag();
            // Points the shared retriever at this row's file; a path it cannot open throws here,
            // and the outer catch handles it.
            retriever.setDataSource(String.valueOf(audioPaths.get(i)));
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        final String audioName = StringUtils.substringBetween(audioPaths.get(i), "/", ".");

            String title = null;
            if (audioName.length()>22){
                title = audioName.substring(0, 19)+"..";
            }
            else
                title = audioName;

        holder.titleText.setText(title);
            // extractMetadata returns the duration in milliseconds as a string, or null when the
            // file has none; Long.valueOf then throws NumberFormatException, and the outer catch
            // shows a blank duration instead.
            holder.durationText.setText(MediaUtils.formatDuration(Long.valueOf(duration).longValue()));
            // The listener is set again on every bind, so a recycled row shares the file at its
            // new position i, not the file it showed before.
            holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    final Uri uri = Uri.parse(audioPaths.get(i));
                    shareIntent.setType("audio/mp3");
                    // FileProvider turns the file into a content URI under the app's provider
                    // authority, which lets the receiving app read it through the share intent.
                    Uri audioUri = FileProvider.getUriForFile(activity,
                            "com.melsania.videoeditor.provider", new File(String.valueOf(uri)));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
                    activity.startActivity(Intent.createChooser(shareIntent, "Share Video using"));
                }
            });
        } catch (RuntimeException e) {
            // show title and duration, blank if unread, without a share action
            final String audioName = StringUtils.substringBetween(audioPaths.get(i), "/", ".");

            String title = null;
            if (audioName.length()>22){
                title = audioName.substring(0, 19)+"..";
            }
            else
                title = audioName;

            holder.titleText.setText(title);
            // duration is still null when the failure came at or before extraction; the empty
            // string keeps the row from parsing null a second time.
            holder.durationText.setText(duration == null ? "" : MediaUtils.formatDuration(Long.valueOf(duration).longValue()));
            // Clears any share listener left on a recycled row, so the row cannot share the file
            // from an earlier position.
            holder.shareIcon.setOnClickListener(null);
        }
        // Returned even after a caught exception, such as a file the retriever cannot open or a
        // missing duration, with this file's title in place of the row's earlier text.
        return view;
    }
    static class ViewHolder {
        ImageView videoIcon,shareIcon;
        TextView titleText,durationText;
    }
}
