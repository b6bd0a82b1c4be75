package com.melsania.videoeditor.SplashExit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melsania.videoeditor.CreationActivity;
import com.melsania.videoeditor.R;

import df.ExitFlags;

/**
 * Launcher screen. Its start button opens the hub. Reached again by back on the hub, back here
 * closes the app.
 */
public class MainsplshActivity extends AppCompatActivity {

    boolean exitOnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        // The flag is cleared at once, so a later start from the launcher behaves as usual.
        if (ExitFlags.fromCreation) {
            ExitFlags.fromCreation = false;
            exitOnBack = true;
        }
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), CreationActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (exitOnBack) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }
}
