/*
 * Lists the saved images from the shared MediaUtils.imageFiles path list in a grid. A tap opens a
 * titleless dialog that previews the file and offers share and delete buttons. JPEG and PNG files
 * go into a ZoomImageView by URI, and GIFs go through the ImageRequestBuilder loader. Deleting
 * removes the MediaStore row and the file, clears and reloads the shared list, rebinds a fresh
 * adapter and toggles the empty-state layout. An ad overlay covers the screen until one of three
 * things happens: an interstitial loads and is shown, two seconds pass after a load error, or five
 * seconds go by.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;

import imageloader.ImageRequestBuilder;

public class ImageCreation extends AppCompatActivity {
    RelativeLayout emptyLayout;
    GridView gridView;
    ImageAdapter adapter;
    int dialogHeight;
    ImageView backButton;
    RelativeLayout adProgressLayout;
    InterstitialAd interstitialAd;

    /**
     * Builds an interstitial for the fb_interstitial placement and shows it as soon as it loads.
     * The listener is attached before loadAd, so every callback reaches it. Only onError and
     * onAdLoaded act, and both hide adProgressLayout, so onCreate must assign that view before
     * calling this method.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // A failed load still leaves the overlay up for two more seconds before hiding it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the ad only when the SDK reports it as loaded, hiding the overlay first.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    adProgressLayout.setVisibility(View.GONE);
                    interstitialAd.show();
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
        setContentView(R.layout.act_photo_creation);
        gridView =  findViewById(R.id.gridView2);
        emptyLayout =  findViewById(R.id.cv_wc_screen);
        adapter = new ImageAdapter(ImageCreation.this);
        gridView.setAdapter(adapter);


        // The dialog height depends on orientation so the preview fits. For example, 1920x1080
        // landscape gives 1920 / 2.1 = 914, and 1080x1920 portrait gives 1920 / 1.5 = 1280.
        // The cast truncates.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width > height) {
            dialogHeight = (int) (width / 2.1);
        } else {
            dialogHeight = (int) (height / 1.5);
        }

        // Checked at creation and again after each delete.
        if (MediaUtils.imageFiles.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final Dialog d = new Dialog(ImageCreation.this);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.dialog_photo);
                d.setCancelable(true);
                d.show();
                // The size is applied after show. The width is the screen width read in onCreate
                // minus 10 pixels, and the height is dialogHeight; a 1080x1920 portrait screen
                // gives 1070 x 1280.
                d.getWindow().setLayout(width - 10, dialogHeight);
                String name = StringUtils.substringBetween(MediaUtils.imageFiles.get(position), "/", ".");
                TextView txtImageTitle = (TextView) d.findViewById(R.id.txtImageTitle);
                ImageButton imgShare = (ImageButton) d.findViewById(R.id.imgShare);
                ImageButton imgDelete = (ImageButton) d.findViewById(R.id.btndeleteImage);
                // The stored entry is a plain path, so the parsed Uri's string form is that same
                // path, and the extension check and the share below both use it.
                final Uri uri = Uri.parse(MediaUtils.imageFiles.get(position));

                // Titles over 20 characters are cut, so a 26-character name shows its first 20
                // characters followed by "...".
                if (name.length() > 20)
                    txtImageTitle.setText(name.substring(0, 20) + "...");
                else
                    txtImageTitle.setText(name);


                // The extension is the text after the last "."; for ".../clip.jpeg" that is
                // "jpeg". With no "." lastIndexOf gives -1 and ext becomes the whole string. The
                // checks use contains, so any extension holding one of these words matches, and a
                // file that matches none leaves both preview views as the layout defines them.
                String ext = uri.toString().substring(uri.toString().lastIndexOf(".") + 1);

                if((ext.contains("jpeg")) || (ext.contains("png")) || (ext.contains("jpg"))){
                    ZoomImageView imgView = (ZoomImageView) d.findViewById(R.id.imgView);
                    imgView.setVisibility(View.VISIBLE);
                    imgView.setImageURI(uri);
                } else if(ext.contains("gif")){
                    ImageView img = (ImageView) d.findViewById(R.id.imgViewgif);
                    img.setVisibility(View.VISIBLE);
                    // The GIF is loaded from the raw path, with the overlay drawable as the
                    // placeholder until it arrives.
                    ImageRequestBuilder.with(ImageCreation.this).load(MediaUtils.imageFiles.get(position)).placeholder(R.drawable.overlay).prepare().into(img);
                }

                imgShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                        share.setType("image/*");
                        // getUriForFile returns a content URI only if the authority matches a
                        // provider declared for the app and the file lies under one of its
                        // configured paths; otherwise it throws.
                        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageCreation.this, "com.melsania.videoeditor.provider", new File(String.valueOf(uri))));
                        startActivity(Intent.createChooser(share, "Share Image using"));
                    }
                });
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (MediaUtils.imageFiles.contains(MediaUtils.imageFiles.get(position))) {
                            // All three reads of position happen before clear, so they still name
                            // the tapped entry of the old list. After the reload, the same index
                            // may name another file.
                            ImageCreation.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{MediaUtils.imageFiles.get(position)});
                            MediaUtils.deleteRecursively(new File(MediaUtils.imageFiles.get(position)));
                            // The list is cleared and reloaded from the Images folder under
                            // selectedPath. A new adapter is then set so the grid is rebuilt, and
                            // the empty layout follows the new list size.
                            MediaUtils.imageFiles.clear();
                            MediaUtils.loadImages(new File(MediaUtils.selectedPath + "/VEditor/Images/"));
                            adapter = new ImageAdapter(ImageCreation.this);
                            gridView.setAdapter(adapter);
                            emptyLayout.setVisibility(MediaUtils.imageFiles.size() > 0 ? View.GONE : View.VISIBLE);
                            d.dismiss();
                        }
                        Toast.makeText(ImageCreation.this, "Photo Deleted Successfully!!", Toast.LENGTH_SHORT).show();
                    }
                });

                // The listener returns true for every key, so the dialog consumes all key events;
                // only Back acts, and it dismisses the dialog.
                d.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        if (i == KeyEvent.KEYCODE_BACK) {
                            d.dismiss();
                        }
                        return true;
                    }
                });
            }
        });

       backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adProgressLayout = findViewById(R.id.ll_Ad_Progress);
        // Hides the ad overlay after five seconds whether or not the ad has loaded.
        new Handler().postDelayed(new Runnable() {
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

}
