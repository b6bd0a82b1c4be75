/*
 * Fills a grid with square cells, one for each path in MediaUtils.imageFiles, and loads each
 * picture through ImageRequestBuilder with a placeholder and a center crop. The size of each cell
 * comes from the screen width divided into columns of about 100 density-independent pixels, with
 * at most four columns.
 */
package com.melsania.videoeditor;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import imageloader.ImageRequestBuilder;

public class ImageAdapter extends BaseAdapter {

    /**
     * Holds a reference to MediaUtils.imageFiles itself, so the images MediaUtils.loadImages
     * appends there are what getCount reports.
     */
    ArrayList<String> imagePaths = MediaUtils.imageFiles;
    ImageCreation activity;

    public ImageAdapter(ImageCreation activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Counts how many 100dp columns fit across the display: a 1080-pixel-wide screen at
        // density 3.0 gives 1080 / 300 = 3.6, truncated to 3, so each cell is 360 x 360 pixels.
        int columns = (int) (display.getWidth() / (activity.getResources().getDisplayMetrics().density * 100));
        if(columns>4)columns=4;//max column size

        if (view == null){
            view = LayoutInflater.from(activity).inflate(R.layout.layout_photo_item, viewGroup, false);
            holder = new ViewHolder();
            view.setLayoutParams(new ViewGroup.LayoutParams(screenWidth / columns, screenWidth/ columns));
            view.setPadding(1, 1, 1, 1);

            holder.image = (ImageView)view.findViewById(R.id.image);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
         }

        // Runs for fresh and recycled cells alike, so a reused cell is given the image for its new
        // position.
        ImageRequestBuilder.with(activity).load(imagePaths.get(i)).placeholder(R.drawable.overlay)
                .centerCrop().into(holder.image);

        return view;
    }
    static class ViewHolder {
        ImageView image;
    }
}
