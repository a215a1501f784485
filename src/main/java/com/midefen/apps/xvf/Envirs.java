package com.midefen.apps.xvf;

import android.os.Environment;

import java.io.File;

/**
 * Static settings and paths shared by the app's screens.
 */
public final class Envirs {
    /**
     * The app's folder on external storage, ending in "/".
     */
    public static String SD_DIR = Environment.getExternalStorageDirectory() + "/Android/data/com.midefen.apps.ave/";
    public static String MyEncoding = "UTF-8";
    public static int MinCharsToSearch = 3;
    public static String AtLeast = "Type at least " + MinCharsToSearch + " characters.";
    public static int MaxThumbsToDisplay = 30;

    /**
     * The own photo folder: PHOTO_BIRDS_DIR holds one index page per species, BUSQ_FILE is the
     * local photo search index and BUSQALL_FILE the whole one (written by Rebuildbusqtot).
     */
    public static File PHOTO_DIR, PHOTO_BIRDS_DIR, BUSQ_FILE, BUSQALL_FILE;

    static {
        newEnvirs(new File(SD_DIR, "photos"));
    }

    private Envirs() {
    }

    public static void newEnvirs(String photodir) {
        newEnvirs(new File(photodir));
    }

    public static void newEnvirs(File photodir) {
        PHOTO_DIR = photodir;
        PHOTO_BIRDS_DIR = new File(photodir, "birdindexframes");
        BUSQ_FILE = new File(photodir, "busq.txt");
        BUSQALL_FILE = new File(photodir, "busqtot.txt");
    }
}
