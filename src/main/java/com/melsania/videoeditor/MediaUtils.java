/*
 * Holds static state shared across the app's screens and adapters: the media path lists the
 * adapters display, crop and video size values, and preference key names. It also formats
 * millisecond durations as clock text, creates folders under external storage, and deletes files
 * and folders recursively. Its loaders fill the image, video and audio lists from a folder and
 * delete files too small to be valid media.
 */
package com.melsania.videoeditor;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaUtils {

    public static float videoWidth, videoHeight;
    public static String selectedPath,appName = "VEditor";
    public static float cropLeft,cropTop, cropRight;
    public static ArrayList<String> savedFiles = new ArrayList<String>();

    public static ArrayList<String> pendingFiles = new ArrayList<String>();
    public static ArrayList<String> selectedFiles = new ArrayList<String>();
    /**
     * ImageAdapter, VideoAdapter and AudioAdapter keep references to imageFiles, videoFiles and
     * audioFiles taken when each adapter is created, so replacing these lists with new objects
     * would leave those adapters on the old ones.
     */
    public static ArrayList<String> imageFiles = new ArrayList<String>();
    public static ArrayList<String> videoFiles = new ArrayList<String>();
    public static ArrayList<String> audioFiles = new ArrayList<String>();
    public static ArrayList<String> recordedFiles = new ArrayList<String>();

    /**
     * Computed once when the class loads, from appName's starting value, which gives
     * "VEditor_PREF"; later changes to appName do not alter it.
     */
    public static final String prefsName = appName +"_PREF";
    public static String gcmTokenKey = "PREF_GCMTOKEN";
    private static SharedPreferences preferences = null;

    /**
     * Splits milliseconds into whole hours, minutes and seconds and drops any remainder: 3,725,000
     * gives 1, 2 and 5 and returns "1:02:05", while 65,000 has no hour part and returns "01:05".
     */
    public static String formatDuration(final long milliseconds)
    {
        String duration = "";
        int hr = (int)(milliseconds / 3600000);
        int min = (int)(milliseconds - (hr * 3600000L)) / 60000;
        int sec = (int)((milliseconds - (hr * 3600000L) - (min * 60000)) / 1000);
        if (hr > 0) duration += "" + hr + ":";
        duration += (min < 10 ?  "0" + min : "" + min) + ":"
                + (sec < 10 ? "0" + sec : "" + sec);
        return duration;
    }
    /**
     * Builds the same text as formatDuration for every input, including the hour only when it is
     * nonzero.
     */
    public static String formatDurationShort(final long milliseconds)
    {
        String duration = "";
        int hr = (int)(milliseconds / 3600000);
        int min = (int)(milliseconds - (hr * 3600000L)) / 60000;
        int sec = (int)((milliseconds - (hr * 3600000L) - (min * 60000)) / 1000);
        if (hr > 0) duration += "" + hr + ":";
        duration += (min < 10 ?  "0" + min : "" + min) + ":"
                + (sec < 10 ? "0" + sec : "" + sec);
        return duration;
    }

    /**
     * Deletes children before their folder, because File.delete removes only empty folders; a path
     * that does not exist is left alone.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursively(child);

            fileOrDirectory.delete();
        }
    }


    /**
     * path is taken relative to the external storage root; the result is true when the folder
     * already exists or mkdirs creates it, and false otherwise.
     */
    public static boolean createFolder(String path) {
        String URI_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        File mediaStorage = new File(URI_PATH,path);
        if (mediaStorage.exists()){
            return true;
        }
        else{
            mediaStorage.mkdirs();
            if (!mediaStorage.exists()) {
                Log.e("Problem :: ", "Problem creating Image folder");
                return false;
            }
            else{
                Log.v("Done directory ", "Path - " + path);
            }
        }
        return true;
    }

    /**
     * Appends to imageFiles without clearing it, so loading the same folder twice lists its files
     * twice.
     */
    public static void loadImages(File f) {
        File[] listFile;
        listFile = f.listFiles();
        if (listFile != null)
            Arrays.sort(listFile, FileSorter.fileOrder);
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                String path = listFile[i].toString();
                File file = new File(path);
                // Files of 100 bytes or less are left out of the list and deleted from storage.
                if ((file.length() > 100)){ //skip invalid images
                    imageFiles.add(path);
                }
                else{
                    deleteRecursively(file);
                }
                System.out.println(path);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }

    public static void loadVideos(File f) {
        File[] listFile;
        listFile = f.listFiles();
        // Arrays.sort throws NullPointerException when listFiles returned null, so this catch lets
        // that case reach the "Empty Folder" branch below; a comparator failure is skipped as
        // well, and the files keep whatever order they have.
        try{
        Arrays.sort(listFile, FileSorter.fileOrder);}
        catch(RuntimeException ignored){

        }
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                String path = listFile[i].toString();
                File file = new File(path);
                // Videos and audio use a 256-byte threshold, against 100 bytes for images; smaller
                // files are deleted.
                if ((file.length() > 256)){ //avoid non existing videos
                    videoFiles.add(path);
                }
                else{
                    deleteRecursively(file);
                    Log.i("Invalid Video", "Delete Video");
                }
                System.out.println(path);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }


    static class Mp3FileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The match is case-sensitive: "song.mp3" passes but "song.MP3" does not.
            return (name.endsWith(".mp3"));
        }

    }

    public static void loadAudio(File f) {
        File[] listFile;
        // Only .mp3 names are listed, so other files in the folder are neither added nor deleted.
        listFile = f.listFiles(new Mp3FileFilter());
        if (listFile != null)
            Arrays.sort(listFile, FileSorter.fileOrder);
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                String path = listFile[i].toString();
                File file = new File(path);
                if ((file.length() > 256)){ //skip invalid audio files
                    audioFiles.add(path);
                }
                else{
                    deleteRecursively(file);
                }
                System.out.println(path);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }
}
