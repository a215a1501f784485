package com.midefen.apps.xvf;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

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

    /**
     * Runs onProgressUpdate on the UI thread and returns once it has run, so that it shows the
     * fields the task has just set, not later ones.
     */
    public void publishProgress() {
        CountDownLatch shown = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            onProgressUpdate();
            shown.countDown();
        });
        try {
            shown.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void execute() {
        new Thread(() -> {
            doInBackground();
            activity.runOnUiThread(this::onPostExecute);
        }).start();
    }
}
