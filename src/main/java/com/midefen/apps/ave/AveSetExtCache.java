/*
 * Application subclass that sends the app's cache directory to external storage. When the storage
 * state is "mounted", it returns Android/data/<package>/cache under the storage root; otherwise it
 * returns the platform's internal cache directory.
 */
package com.midefen.apps.ave;

import android.app.Application;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;

public class AveSetExtCache extends Application {

    /**
     * The field is still false when the constructor reads it, so StrictMode defaults are never
     * enabled there.
     */
    boolean isEnabled = false;

    public AveSetExtCache() {
        if (isEnabled) {
            StrictMode.enableDefaults();
        }
    }

    @Override
    public File getCacheDir() {
        File cachePath = getExternalCachePath();
        if (cachePath != null) {
            return cachePath;
        }
        return super.getCacheDir();
    }

    private File getExternalCachePath(){
        File externalStorage;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            externalStorage = Environment.getExternalStorageDirectory();
            return new File(externalStorage, "Android/data/" + getPackageName() + "/cache");
        }
        return null;
    }
}
