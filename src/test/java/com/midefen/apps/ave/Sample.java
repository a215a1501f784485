package com.midefen.apps.ave;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a main folder filled from src/test/resources/sample, and AveActivity started on it
 * the way the app starts, with every server address pointed at this machine.
 */
final class Sample {
    static final String[] FILES = {"aves_database.txt", "list-descriptions.txt", "family-descriptions.txt", "status-descriptions.txt"};
    /** A port nothing listens on, so no request leaves this machine. */
    static String server = "http://127.0.0.1:9/";
    static MusicService music;

    private Sample() {
    }

    static File mainFolder(File parent) throws IOException {
        File main = new File(parent, "aves");
        main.mkdirs();
        for (String name : FILES) {
            try (InputStream in = Sample.class.getResourceAsStream("/sample/" + name)) {
                Files.copy(in, new File(main, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return main;
    }

    /** A Wi-Fi connection, or none. */
    static void network(boolean connected) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.clearAllNetworks();
        if (!connected) return;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        cm.addNetwork(ShadowNetwork.newInstance(1), wifi);
    }

    /** What the host gives every run: mounted storage, a connection, services to bind, local servers. */
    static void host() {
        network(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AveActivity.WIKI = server + "wiki/";
        AveActivity.XENO = server + "xeno/species/";
        AveActivity.FLFO = server + "photo/";
        AveActivity.AVEHP = server + "ave/";
        AveActivity.history.clear();
        // The host binds services: one MusicService, as in the app's process, for every bindService.
        if (music == null) music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), music.onBind(null));
    }

    static ActivityController<AveActivity> start(File main) {
        host();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ORNITO_DIR", main.getAbsolutePath()).commit();
        ActivityController<AveActivity> controller = Robolectric.buildActivity(AveActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** The messages of the "Configuration warning" dialogs shown so far. */
    static java.util.List<String> warnings() {
        java.util.List<String> found = new java.util.ArrayList<>();
        for (android.app.Dialog d : new java.util.LinkedHashSet<>(org.robolectric.shadows.ShadowDialog.getShownDialogs())) {
            if (d instanceof android.app.AlertDialog && "Configuration warning".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle())))
                found.add(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()));
        }
        return found;
    }

    /** A finger put down and lifted on the middle of line `line` of a text showing `lines` lines. */
    static void tap(View view, int line, int lines) {
        float y = view.getHeight() * (line + 0.5f) / lines;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, y, 0));
    }

    /** Runs the main looper until done holds, while background tasks go on. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
