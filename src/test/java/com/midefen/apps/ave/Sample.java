package com.midefen.apps.ave;

import static org.junit.Assert.assertTrue;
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

import webstub.WebServer;

/**
 * Test helper: a main folder filled from src/test/resources/sample, and AveActivity started on it
 * the way the app starts, with every server address pointed at this machine.
 */
final class Sample {
    static final String[] FILES = {"aves_database", "list-descriptions.txt", "family-descriptions.txt", "status-descriptions.txt"};
    /** The stand-in for the app's web servers, on this machine; each run starts on an empty folder. */
    static WebServer web;
    static File webRoot;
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
        ShadowEnvironment.addExternalDir("sdcard");
        try {
            if (web == null) {
                webRoot = Files.createTempDirectory("web").toFile();
                web = WebServer.start(webRoot);
            }
            for (File f : webRoot.listFiles()) delete(f);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        String server = web.url();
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

    /** The app on main, not started yet: the host is ready and main is the settings' main folder. */
    static ActivityController<AveActivity> build(File main) {
        host();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ORNITO_DIR", main.getAbsolutePath()).commit();
        return Robolectric.buildActivity(AveActivity.class);
    }

    /** Starts the app on main; served holds paths and texts to put on the web stand-in first. */
    static ActivityController<AveActivity> start(File main, String... served) {
        ActivityController<AveActivity> controller = build(main);
        try {
            for (int i = 0; i < served.length; i += 2) serve(served[i], served[i + 1]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        controller.setup();
        waitFor(() -> controller.get().findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        return controller;
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File g : in) delete(g);
        f.delete();
    }

    /** Puts a file on the web stand-in, e.g. serve("wiki/wiki/Rhea_americana", page). */
    static File serve(String path, String text) throws IOException {
        File f = new File(webRoot, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return f;
    }

    /** The main screen on the folder, then a search that opens one species' page. */
    static OpenBird page(File main, String search) {
        return page(start(main).get(), search);
    }

    /** A search on the main screen that opens one species' page. */
    static OpenBird page(AveActivity main, String search) {
        AveActivityTest.search(main, search);
        return Robolectric.buildActivity(OpenBird.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Waits for the activity to start an intent with this action, passing over others. */
    static android.content.Intent started(android.app.Activity a, String action) {
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(() -> {
            android.content.Intent i;
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the activity to start the class, passing over other intents. */
    static android.content.Intent started(android.app.Activity a, Class<?> what) {
        android.content.Intent[] found = new android.content.Intent[1];
        waitFor(() -> {
            android.content.Intent i;
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && what.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Runs the FileChooser that the intent asks for, started for caller's result or, with no caller,
     * without one: taps the entries named by path (folders, then maybe a file), or "Select this
     * folder" after them when choosing folders; returns its result, or with no caller what it started.
     */
    static android.content.Intent choose(android.app.Activity caller, android.content.Intent chooser, String... path) {
        ActivityController<com.midefen.apps.xvf.FileChooser> controller = Robolectric.buildActivity(com.midefen.apps.xvf.FileChooser.class, chooser);
        if (caller != null) shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        com.midefen.apps.xvf.FileChooser fc = controller.setup().get();
        android.widget.ListView list = find(fc.getWindow().getDecorView(), android.widget.ListView.class);
        for (String name : path) {
            int i = 0;
            while (!String.valueOf(list.getAdapter().getItem(i)).replace("/", "").equals(name)) i++;
            list.performItemClick(null, i, i);
        }
        if (caller == null) return shadowOf(fc).getNextStartedActivity();
        if (!fc.isFinishing()) find(fc.getWindow().getDecorView(), android.widget.Button.class).performClick();
        assertTrue(fc.isFinishing());
        return shadowOf(fc).getResultIntent();
    }

    /** The first view of the type in the tree under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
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
