package com.melsania.videoeditor;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class UILApplication extends Application {

    /**
     * Log or request TAG
     */
    public static final String TAG = "UILApplication";

    /**
     * UILApplication static instance to get anywhere.
     */
    private static UILApplication instance;
    public Bitmap bitmap = null;
    /**
     * Returns null until onCreate runs, and instance is assigned only after the image loader is
     * set up.
     */
    public static synchronized UILApplication getInstance() {
        return UILApplication.instance;
    }

    public static void initImageLoader(Context context) {
        // Image loader configuration with a 50 MiB disk cache and LIFO task order.
        do_.d_2.a_2 config = new do_.d_2.a_2(context);
        // NORM_PRIORITY - 2 is 5 - 2 = 3.
        config.a(Thread.NORM_PRIORITY - 2);
        config.a();
        config.a(new dl.c_2());
        // 50 × 1024 × 1024 = 52 428 800 bytes.
        config.b(50 * 1024 * 1024); // 50 MiB
        config.a(dp.b_2.LIFO);
        config.b();

        do_.c_2.a().a(config.c());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        instance = this;

    }



}
