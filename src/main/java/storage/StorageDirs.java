package storage;

import android.content.Context;
import android.os.Environment;

import com.melsania.videoeditor.MediaUtils;

/**
 * The app's folder on external storage, which holds the ffmpeg work files and the folders the hub
 * lists.
 */
public class StorageDirs {

    /**
     * <external storage>/VEditor
     */
    public static String getAppDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MediaUtils.appName;
    }
}
