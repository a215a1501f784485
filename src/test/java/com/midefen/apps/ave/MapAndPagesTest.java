/*
 * Robolectric tests that drive the map screen and the HTML pages opened from the settings screen.
 * The helper map builds ViewMap from an intent, checks that it loaded map.html and then runs
 * onPageFinished by hand, because the JavaScript the activity sends after loading is what the
 * tests read back. js returns the last URL the WebView loaded, which is where a javascript: call
 * shows up. page returns the object registered as "AndroidFunction", so a test can call in the way
 * the page script would. Each test starts the main activity on a sample folder inside a fresh
 * temporary folder and then reaches the map or the pages through the settings taps.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MapAndPagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the map the settings entry starts, and lets its page finish loading. */
    static ViewMap map(Intent intent) {
        // setup() takes the activity through create, start and resume. Calling map again with the
        // same intent opens a new activity, which is how the tests check what was saved.
        ActivityController<ViewMap> c = Robolectric.buildActivity(ViewMap.class, intent).setup();
        WebView wv = c.get().findViewById(R.id.webviewmap);
        assertEquals("file:///android_asset/map.html", shadowOf(wv).getLastLoadedUrl());
        // Robolectric does not load pages, so nothing calls the client's onPageFinished unless the
        // test does. The assertions that follow expect a javascript: call to be the last URL
        // loaded after this.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "file:///android_asset/map.html");
        return c.get();
    }

    static String js(ViewMap map) {
        // The shadow records every loadUrl call, so a script sent as a javascript: URL becomes the
        // last loaded URL.
        return shadowOf((WebView) map.findViewById(R.id.webviewmap)).getLastLoadedUrl();
    }

    static ViewMap.MyJavaScriptInterface page(ViewMap map) {
        return (ViewMap.MyJavaScriptInterface) shadowOf((WebView) map.findViewById(R.id.webviewmap)).getJavascriptInterface("AndroidFunction");
    }

    @Test
    public void theMapPageAnswersEveryCallViewMapMakes() throws Exception {
        // A started activity is needed to open the app's assets.
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        try (InputStream in = main.getAssets().open("map.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The check is a plain text search for "function " plus the signature, so a renamed
            // parameter fails it as surely as a missing function.
            for (String f : new String[]{"toggleGeoLocation()", "loadtrackfile(path)", "gpsgoto(text)", "setMapCenterZoom(lat, lng, z)", "getAllPlaces()", "getMapCenterZoom()"})
                assertTrue(f, html.contains("function " + f));
            assertTrue(html.contains("AndroidFunction.saveMapData(") && html.contains("AndroidFunction.saveNewData("));
        }
    }

    @Test
    public void goToMapKeepsCentreAndZoomAndSavesMarks() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        AvePreferences settings = UpdateAppTest.settings(main);
        UpdateAppTest.tap(settings, "gotomap");
        Intent open = Sample.started(settings, ViewMap.class);
        ViewMap map = map(open);
        // With nothing saved yet, the map opens at this centre with zoom 14.
        assertEquals("javascript:setMapCenterZoom(-22.95357,-43.19796,14)", js(map));
        page(map).saveMapData("-15.5,-47.25,9");
        page(map).saveMapData("-15.5,-47.25,9.5"); // not a zoom: ignored
        map = map(open);
        assertEquals("javascript:setMapCenterZoom(-15.5,-47.25,9)", js(map));

        page(map).saveNewData("time,longitude,latitude,altitude,speed,accuracy\n10:00:00,-47.25,-15.5,,,", "", "false", "Marks", "true");
        File[] saved = AveActivity.TRACKS_DIR.listFiles((d, n) -> n.startsWith("marks_"));
        assertEquals(1, saved.length);
        assertEquals("Marks saved as " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        assertTrue(map.isFinishing());
        ViewMap.MyJavaScriptInterface bridge = page(map(open));
        // The page calls in on its own JavaBridge thread.
        Throwable[] failed = new Throwable[1];
        // The call runs on a separate thread rather than the main looper, the way the WebView
        // bridge calls in.
        Thread js = new Thread(() -> bridge.saveNewData("time,longitude,latitude,altitude,speed,accuracy\n11:00:00,-47.3,-15.6,,,", saved[0].getName(), "true", "Marks", "false"));
        // An exception on another thread does not fail the test by itself, so it is stored and
        // checked after join.
        js.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
        js.start();
        js.join();
        assertNull(failed[0]);
        // The question dialog appears after the bridge call returns, so the test polls for it.
        Sample.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog(); // the file exists: save or not
        // Confirming adds the new rows to the existing file: after the click it holds both the
        // 11:00:00 row and the original 10:00:00 row.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.waitFor(() -> DownloadsTest.read(saved[0]).contains("11:00:00"));
        assertTrue(DownloadsTest.read(saved[0]).contains("10:00:00"));
    }

    @Test
    public void lastTrackAndAnyTrackOnTheMap() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        // Both tracks go into TRACKS_DIR; the "map" entry is expected to open the one named newer.
        File older = new File(AveActivity.TRACKS_DIR, "ave_261216_090000.csv");
        File newer = new File(AveActivity.TRACKS_DIR, "ave_261217_100000.csv");
        AveActivityTest.write(older, "time,longitude,latitude,altitude,speed,accuracy\n09:00:00,-43.2,-22.9,10,0,5\n");
        AveActivityTest.write(newer, "time,longitude,latitude,altitude,speed,accuracy\n10:00:00,-43.3,-22.8,12,0,5\n");
        AvePreferences settings = UpdateAppTest.settings(main);
        UpdateAppTest.tap(settings, "map");
        ViewMap map = map(Sample.started(settings, ViewMap.class));
        // JSONObject.quote wraps the path in double quotes and escapes it, so it reaches
        // loadtrackfile as a JavaScript string literal.
        assertEquals("javascript:loadtrackfile(" + JSONObject.quote(newer.getAbsolutePath()) + ")", js(map));
        // Saving under a name ending in -NEW.csv writes a new file holding exactly the text plus a
        // trailing newline.
        page(map).saveNewData("changed", newer.getAbsolutePath().replace(".csv", "-NEW.csv"), "false", "Track", "true");
        assertEquals("changed\n", DownloadsTest.read(new File(AveActivity.TRACKS_DIR, "ave_261217_100000-NEW.csv")));

        UpdateAppTest.tap(settings, "mapany");
        // "mapany" starts a file chooser for a result, rooted at TRACKS_DIR through the "basedir"
        // extra.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AveActivity.TRACKS_DIR.getAbsolutePath(), chooser.getStringExtra("basedir"));
        // The chosen file is handed back as the system would, and settings then starts ViewMap
        // with that track.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, Sample.choose(settings, chooser, older.getName()));
        map = map(Sample.started(settings, ViewMap.class));
        assertEquals("javascript:loadtrackfile(" + JSONObject.quote(older.getAbsolutePath()) + ")", js(map));
    }

    @Test
    public void manualAboutAndThanksOpenFromSettings() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        AvePreferences settings = UpdateAppTest.settings(main);
        // Each pair is a settings key and the asset file it is expected to show.
        String[][] pages = {{"man", "AveManual.html"}, {"about", "About.html"}, {"thanks", "Thanks.html"}};
        for (String[] p : pages) {
            UpdateAppTest.tap(settings, p[0]);
            // Each page opens in a dialog that holds a WebView, and the latest dialog is the one
            // this tap opened.
            WebView wv = Sample.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            assertEquals("file:///android_asset/" + p[1], shadowOf(wv).getLastLoadedUrl());
            try (InputStream in = main.getAssets().open(p[1])) {
                // The asset has to exist and contain an HTML body, not just be named correctly.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<body"));
            }
        }
    }

}
