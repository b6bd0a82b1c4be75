/*
 * Sets up Universal Image Loader once per process and keeps a static reference to the running
 * Application. onCreate sets up the loader first and then stores the instance, so getInstance
 * returns null until onCreate has run.
 */
package com.melsania.videoeditor;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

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
    public static synchronized UILApplication getInstance() {
        return UILApplication.instance;
    }

    public static void initImageLoader(Context context) {
        // Image loader configuration with a 50 MiB disk cache and LIFO task order.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY - 2 gives priority 3, so loading threads run below normal.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // The memory cache keeps one decoded size per image.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // The most recent request is loaded first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        ImageLoader.getInstance().init(config.build());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        instance = this;

    }



}
