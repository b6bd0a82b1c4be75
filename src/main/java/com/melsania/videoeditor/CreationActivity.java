/*
 * Acts as the hub screen: its buttons open the edit, image, audio and video screens, and back
 * opens the splash-exit screen. On API 23 and later, if either storage permission is missing, it
 * requests them and sets up data only after the result comes back. Otherwise it sets up data
 * straight away. Data setup creates the three VEditor folders, resets the shared MediaUtils lists,
 * dimensions and crop values, and rescans the folders. An interstitial ad is loaded on creation,
 * shown from the edit button when ready, and loaded again each time it is closed.
 */
package com.melsania.videoeditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melsania.videoeditor.SplashExit.MainsplshActivity;

import java.io.File;

public class CreationActivity extends AppCompatActivity {

    ImageView iconView;
    ImageView editButton;
    ImageView imageButton;
    ImageView audioButton;
    ImageView videoButton;
    View rootView;
    /**
     * Request code passed with the permission request and checked again in
     * onRequestPermissionsResult.
     */
    int permissionRequestCode = 4;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermissions() {
        // The result arrives asynchronously in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, this.permissionRequestCode);
    }

    /**
     * The listener's onAdClosed() loads a new ad, so a fresh one is requested each time it fires.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        return interstitialAd;
    }

    /**
     * Each call sends a fresh request built with default options.
     */
    private void loadInterstitialAd() {
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only if it has finished loading. Otherwise it does nothing and does not request
     * another ad.
     */
    private void showInterstitialAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    private InterstitialAd interstitialAd;

    /**
     * Folders are created before the scan, so on a first run the scans find the directories.
     */
    public void initAppData() {
        createMediaFolders();
        resetAndScanMedia();
    }

    /**
     * Creates the same three VEditor folders that resetAndScanMedia scans.
     */
    public void createMediaFolders() {
        MediaUtils.createFolder("/VEditor/Audios");
        MediaUtils.createFolder("/VEditor/Images");
        MediaUtils.createFolder("/VEditor/Videos");
    }

    /**
     * Lists are cleared before loading, so each scan starts from empty. AudioCreation's delete
     * follows the same clear-then-load order for audio.
     */
    public void resetAndScanMedia() {
        MediaUtils.videoFiles.clear();
        MediaUtils.audioFiles.clear();
        MediaUtils.imageFiles.clear();
        MediaUtils.videoWidth = 0.0F;
        MediaUtils.videoHeight = 0.0F;
        MediaUtils.cropLeft = 0.0F;
        MediaUtils.cropTop = 0.0F;
        MediaUtils.cropRight = 0.0F;
        // Root of external storage. AudioCreation builds the Audios path from it when rescanning.
        MediaUtils.selectedPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).toString();
        MediaUtils.loadVideos(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VEditor/Videos/"));
        MediaUtils.loadAudio(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VEditor/Audios/"));
        MediaUtils.loadImages(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/VEditor/Images/"));
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so this screen is not finished. The splash-exit screen is started
        // on top of it.
        df.ExitFlags.fromCreation = true;
        startActivity(new Intent(getApplicationContext(), MainsplshActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_creation);
        // Content root used as the Snackbar anchor when permissions are refused.
        this.rootView = findViewById(android.R.id.content);
        this.interstitialAd = createInterstitialAd();
        loadInterstitialAd();
        this.iconView = (ImageView) findViewById(R.id.imgicon);
        this.iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.editButton = (ImageView) findViewById(R.id.edit);
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit screen is started first, then the interstitial is shown over it if it
                // is loaded.
                startActivity(new Intent(getApplicationContext(), FirstPageAct.class));
                showInterstitialAd();
            }
        });
        this.imageButton = (ImageView) findViewById(R.id.image);
        this.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ImageCreation.class));
            }
        });
        this.audioButton = (ImageView) findViewById(R.id.audio);
        this.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), AudioCreation.class));
            }
        });
        this.videoButton = (ImageView) findViewById(R.id.video);
        this.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), VideoCreation.class));
            }
        });
        // A check result of 0 means granted. Below API 23 the code does not check and goes
        // straight to setting up data.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0)) {
            requestStoragePermissions();
        } else {
            initAppData();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the default handling.
        if (requestCode != this.permissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Proceed only when both results came back and the first one was granted
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initAppData();
        } else {
            // Without the grant, the media folders are neither created nor scanned.
            Snackbar.make(rootView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // Only the default behaviour.
        super.onResume();
    }


}
