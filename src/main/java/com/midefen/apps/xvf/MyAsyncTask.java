package com.midefen.apps.xvf;

import android.app.Activity;

/**
 * A background job bound to an activity: doInBackground runs on its own thread, while
 * onProgressUpdate (through publishProgress) and onPostExecute run on the activity's UI thread.
 */
public abstract class MyAsyncTask {
    public final Activity activity;

    public MyAsyncTask(Activity activity) {
        this.activity = activity;
    }

    public abstract void doInBackground();

    public void onProgressUpdate() {
    }

    public void onPostExecute() {
    }

    public void publishProgress() {
        activity.runOnUiThread(this::onProgressUpdate);
    }

    public void execute() {
        new Thread(() -> {
            doInBackground();
            activity.runOnUiThread(this::onPostExecute);
        }).start();
    }
}
