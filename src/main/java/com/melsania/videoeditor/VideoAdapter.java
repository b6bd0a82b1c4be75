/*
 * Supplies one list row for each path in MediaUtils.videoFiles, with the file name, its duration,
 * a share button and a thumbnail loaded through ImageRequestBuilder. getView reuses recycled rows
 * through a ViewHolder tag and reads durations with one MediaMetadataRetriever owned by the
 * adapter. When filling a row fails with a runtime exception, the catch reads the file once more
 * and shows the title with any duration it obtained, without a share action. The thumbnail is then
 * requested in both cases, but not after the early return inside row creation.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import imageloader.ImageRequestBuilder;

public class VideoAdapter extends BaseAdapter {

    /**
     * Holds a reference to MediaUtils.videoFiles itself, so the videos MediaUtils.loadVideos
     * appends there are counted.
     */
    ArrayList<String> videoPaths = MediaUtils.videoFiles;
    VideoCreation activity;
    /**
     * One retriever serves every row and is pointed at each row's file before the duration is
     * read.
     */
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    public VideoAdapter(VideoCreation activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return videoPaths.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        try {

            DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;

        if (view == null){
            // Uses the same row layout as AudioAdapter, so the view ids looked up below belong to
            // the audio item.
            view = LayoutInflater.from(activity).inflate(R.layout.layout_audio_item, viewGroup, false);
            holder = new ViewHolder();
            try {
                // A row is the full screen width by a fifth of the screen height, e.g. a 720 x
                // 1280 pixel screen gives rows of 720 x 256.
                view.setLayoutParams(new AbsListView.LayoutParams(screenWidth, screenHeight/5));
                view.setPadding(1, 1, 1, 5);
                holder.videoIcon = (ImageView)view.findViewById(R.id.imgIconVideo);
                holder.shareIcon = (ImageView)view.findViewById(R.id.imgIconshare);
                holder.titleText = (TextView)view.findViewById(R.id.txtAudioTitle);
                holder.duration = (TextView) view.findViewById(R.id.textDURATION);
                view.setTag(holder);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            } catch (RuntimeException e) {
                // retry reading the file with an empty header map; the thumbnail is not loaded here
                retriever.setDataSource(String.valueOf(videoPaths.get(i)), new HashMap());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                final String videoName = StringUtils.substringBetween(videoPaths.get(i), "/", ".");
                String title = null;
                // A 30-character name becomes its first 19 characters plus "..", while a name of
                // 22 characters or fewer is shown whole.
                if (videoName.length()>22){
                    title = videoName.substring(0, 19)+"..";
                }
                else
                    title = videoName;

                holder.titleText.setText(title);
                holder.duration.setText(MediaUtils.formatDuration(Long.valueOf(duration).longValue()));
                holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        final Uri uri = Uri.parse(videoPaths.get(i));
                        shareIntent.setType("video/mp4");
                        Uri videoUri = FileProvider.getUriForFile(activity,
                                "com.melsania.videoeditor.provider", new File(String.valueOf(uri)));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                        activity.startActivity(Intent.createChooser(shareIntent, "Share Video using"));
                    }
                });
                return view;
            }
        }

            // Fresh rows after setup and recycled rows both read the holder back from the row's
            // tag here.
            holder = (ViewHolder)view.getTag();
            // A path the retriever cannot open throws here and is handled by the outer catch.
            retriever.setDataSource(String.valueOf(videoPaths.get(i)));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        final String videoName = StringUtils.substringBetween(videoPaths.get(i), "/", ".");
            String title = null;
            if (videoName.length()>22){
                title = videoName.substring(0, 19)+"..";
            }
            else
                title = videoName;

            holder.titleText.setText(title);
            // A missing duration makes extractMetadata return null, and Long.valueOf then throws
            // NumberFormatException, which sends the row to the outer catch.
            holder.duration.setText(MediaUtils.formatDuration(Long.valueOf(duration).longValue()));
            // The listener is set again on every bind, so a recycled row shares the video at its
            // new position i.
            holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    final Uri uri = Uri.parse(videoPaths.get(i));
                    shareIntent.setType("video/mp4");
                    // The parsed path is turned back into a File, and FileProvider maps it to a
                    // content URI under the app's provider authority that the chosen app can read.
                    Uri videoUri = FileProvider.getUriForFile(activity,
                            "com.melsania.videoeditor.provider", new File(String.valueOf(uri)));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    activity.startActivity(Intent.createChooser(shareIntent, "Share Video using"));
                }
            });
        } catch (RuntimeException e) {
            // Retries with an empty header map; a file it cannot open either, or one with no
            // duration, shows its title alone and no share action.
            String duration = null;
            try {
                // The second attempt uses the overload that takes request headers; its own failure
                // is swallowed so that the title is still shown.
                retriever.setDataSource(String.valueOf(videoPaths.get(i)), new HashMap());
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } catch (RuntimeException retryFailed) {
            }

            final String videoName = StringUtils.substringBetween(videoPaths.get(i), "/", ".");
            String title = null;
            if (videoName.length()>22){
                title = videoName.substring(0, 19)+"..";
            }
            else
                title = videoName;

            holder.titleText.setText(title);
            // An empty duration text replaces the time when neither read produced a value.
            holder.duration.setText(duration == null ? "" : MediaUtils.formatDuration(Long.valueOf(duration).longValue()));
            // Clears any share listener left on a recycled row, so it cannot share a video from an
            // earlier position.
            holder.shareIcon.setOnClickListener(null);
        }
        // The thumbnail is requested as a bitmap from the video path with a center crop on every
        // bind that reaches here, so recycled rows get the image for their new position.
        ImageRequestBuilder.with(activity).load(videoPaths.get(i)).asBitmap().centerCrop().into(holder.videoIcon);
        return view;
    }
    static class ViewHolder {
        ImageView videoIcon,shareIcon;
        TextView titleText,duration;
    }
}
