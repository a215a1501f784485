package com.midefen.apps.xvf;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;

/**
 * Rebuilds the whole photo search index (Envirs.BUSQALL_FILE's name in the photo folder): one
 * line a picture, its path relative to the folder. Then the activity is told through
 * OnRebuildFinished.
 */
public class Rebuildbusqtot extends MyAsyncTask {
    public interface OnRebuildFinished {
        void updateimagefolder(SharedPreferences sharedPrefs);
    }

    final SearchOut SearchOut = new SearchOut();
    final String photoFolder;
    final boolean quiet;
    int count = -1;

    /**
     * quiet: the caller's third argument, read here as "no toast with the count".
     */
    public Rebuildbusqtot(Activity activity, String photoFolder, boolean quiet) {
        super(activity);
        this.photoFolder = photoFolder;
        this.quiet = quiet;
    }

    @Override
    public void doInBackground() {
        if (photoFolder == null) return;
        File folder = new File(photoFolder);
        StringBuilder sb = new StringBuilder();
        count = 0;
        for (String path : SearchOut.grep(activity, "(?i)\\.(jpe?g|png|gif|webp)$", photoFolder)) {
            if (count++ > 0) sb.append("\n");
            sb.append(path.substring(folder.getAbsolutePath().length() + 1));
        }
        if (!SearchOut.appendtofile(activity, new File(folder, Envirs.BUSQALL_FILE.getName()), false, sb.toString(), null, null)) count = -1;
    }

    @Override
    public void onPostExecute() {
        if (!quiet) SearchOut.info(activity, count < 0 ? "Photo index NOT rebuilt" : "Photo index: " + count + " photos");
        if (activity instanceof OnRebuildFinished)
            ((OnRebuildFinished) activity).updateimagefolder(PreferenceManager.getDefaultSharedPreferences(activity));
    }
}
