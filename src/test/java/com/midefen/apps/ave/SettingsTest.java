/*
 * Drives the settings screen (AvePreferences) under Robolectric. Each test starts the main screen
 * on a fresh copy of the sample folder inside its own temporary directory, opens settings the way
 * the main screen does, and fires preference listeners directly. It then checks toasts, summaries,
 * stored preferences, started intents and the main screen's state. Results from the folder chooser
 * and from settings itself are handed back with receiveResult. Sample.waitFor idles the main
 * looper until the awaited state appears.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test gets a new root, so main folders, photo folders and indexes written by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fires the preference's change listener as if the user had entered value, skipping the edit
     * dialog. The listener's boolean result is dropped, so only what the listener itself does
     * takes effect. A key with no preference or no listener throws NullPointerException.
     */
    static void change(AvePreferences settings, String key, Object value) {
        Preference pref = settings.findPreference(key);
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    @Test
    public void mainFolderChoiceReloadsTheMainScreen() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        main.findViewById(R.id.mytoo).performClick();
        // Settings are started for a result, and this same intent is handed back to the main
        // screen further down so that it reacts as when settings close.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        AvePreferences settings = Robolectric.buildActivity(AvePreferences.class, open).setup().get();
        // Tapping the main folder entry asks FileChooser for folders only. The default of true
        // makes the assertion fail if the withfiles extra is missing.
        UpdateAppTest.tap(settings, "ORNITO_DIR");
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertFalse(chooser.getBooleanExtra("withfiles", true));
        // other does not exist yet, so accepting it must create it, put a .nomedia file in it,
        // warn with a toast and show the path as the entry's summary.
        File other = new File(tmp.getRoot(), "other/aves");
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("dir", other.getPath()));
        assertTrue(ShadowToast.showedToast("WARNING! Folder didn't exist, created:\n" + other.getPath()));
        assertTrue(new File(other, ".nomedia").isFile());
        assertEquals(other.getPath(), UpdateAppTest.summary(settings, "ORNITO_DIR"));
        settings.finish();
        // Passing settings' own result code back lets the main screen reload on the new folder.
        // waitFor then holds until its controls are visible again.
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);
        Sample.waitFor(() -> main.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        assertEquals(other, AveActivity.ORNITO_DIR);
        assertEquals(0, AveActivity.birds.size()); // the other folder has no database yet

        File blocked = Sample.serve("not-a-folder", "a file"); // a folder that can't be written
        // A path naming a regular file cannot serve as the main folder, so this choice ends in a
        // dialog whose WebView page text contains ERRO!.
        UpdateAppTest.tap(settings, "ORNITO_DIR");
        chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("dir", blocked.getPath()));
        WebView page = Sample.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("ERRO!"));
    }

    @Test
    public void photoFolderIsIndexedThenSearched() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        File photos = tmp.newFolder("photos");
        // Two images under a subfolder and one text file. The index must count only the images,
        // store paths relative to photos, and list pitangus before tangara.
        AveActivityTest.write(new File(photos, "aves/tangara-seledon_01.jpg"), "jpg");
        AveActivityTest.write(new File(photos, "aves/pitangus_02.png"), "png");
        AveActivityTest.write(new File(photos, "notes.txt"), "not a photo");
        AvePreferences settings = UpdateAppTest.settings(main);
        UpdateAppTest.tap(settings, "PHOTO_DIR");
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        chooser.putExtra("basedir", tmp.getRoot().getPath()); // where the user has browsed to
        // choose taps the photos entry and then Select this folder, and its result intent is fed
        // back as the chooser's result.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, Sample.choose(settings, chooser, "photos"));
        Sample.waitFor(() -> ShadowToast.showedToast("Photo index: 2 photos"));
        // busqtot.txt is written inside the chosen photo folder, one relative path per line, each
        // ending in a newline.
        assertEquals("aves/pitangus_02.png\naves/tangara-seledon_01.jpg\n", DownloadsTest.read(new File(photos, "busqtot.txt")));
        assertTrue(settings.findPreference("rebuildindex").isEnabled());
        // A second main screen is built straight from the stored settings without Sample.start.
        // Searching seledon with button_w must list the one matching indexed path.
        AveActivity again = Robolectric.buildActivity(AveActivity.class).setup().get();
        Sample.waitFor(() -> again.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        ((TextView) again.findViewById(R.id.editText1)).setText("seledon");
        again.findViewById(R.id.button_w).performClick();
        assertEquals("aves/tangara-seledon_01.jpg", AveActivityTest.text(again, R.id.outt));
    }

    @Test
    public void historySpecialListsAndMaxGain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ActivityController<AveActivity> screen = Sample.start(Sample.mainFolder(tmp.getRoot()));
        AveActivity main = screen.get();
        // The search leaves bem-te in the history, which is why deletehistory is enabled when
        // settings open.
        AveActivityTest.search(main, "bem-te");
        AvePreferences settings = UpdateAppTest.settings(main);
        assertTrue(settings.findPreference("deletehistory").isEnabled());
        UpdateAppTest.tap(settings, "deletehistory");
        assertTrue(AveActivity.history.isEmpty());
        assertEquals("History deleted.", ShadowToast.getTextOfLatestToast());
        screen.pause().resume(); // back on the main screen, the search box offers no deleted name
        ListAdapter offered = ((AutoCompleteTextView) main.findViewById(R.id.editText1)).getAdapter();
        assertEquals(1, offered.getCount());
        assertEquals("", offered.getItem(0));
        // After the map cache is deleted its entry is disabled.
        UpdateAppTest.tap(settings, "deletecache");
        assertEquals("Map cache deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.findPreference("deletecache").isEnabled());

        // Both values go through the listeners as strings, the same way an edit dialog would pass
        // them. The gain title is rebuilt at once in the +N dB form.
        change(settings, "speciallists", "MA, CE");
        change(settings, "maxgain", "20");
        assertEquals("Max gain: +20 dB", String.valueOf(settings.findPreference("maxgain").getTitle()));
        // Opening the list chooser and taking the grid's first item selects a list. The tangara
        // results then come back as a Spanned whose first ForegroundColorSpan carries the checked
        // color.
        main.findViewById(R.id.spinlist).performClick();
        Sample.find(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.widget.GridView.class).performItemClick(null, 0, 0);
        AveActivityTest.search(main, "tangara");
        Spanned out = (Spanned) ((TextView) main.findViewById(R.id.outt)).getText();
        ForegroundColorSpan[] spans = out.getSpans(0, out.length(), ForegroundColorSpan.class);
        assertTrue(spans.length >= 3); // every species here is in MA
        assertEquals(0xFFD0FFCA, spans[0].getForegroundColor());

        // The maximum gain set above becomes the upper bound of Register's dbbar: a gain of 20
        // gives a max of 20.
        main.findViewById(R.id.button_r).performClick();
        Register reg = Robolectric.buildActivity(Register.class, Sample.started(main, Register.class)).setup().get();
        assertEquals(20, ((SeekBar) reg.findViewById(R.id.dbbar)).getMax());
    }

    @Test
    public void wifiOnlyAndRotationAreRead() throws Exception {
        // Rotation is turned off before the activity is created, so the locked orientation is
        // applied at start.
        AveActivityTest.prefs().edit().putBoolean("allowrotation", false).commit();
        File dir = Sample.mainFolder(tmp.getRoot());
        AveActivity main = Sample.start(dir).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.getRequestedOrientation());
        // The host's Wi-Fi is replaced by a single mobile network, with its type name set by
        // reflection just as Sample.network does for Wi-Fi.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), mobile);
        // With wifionly true, which is also the default read here, a mobile-only connection counts
        // as not connected. After wifionly is committed as false, the same network counts as
        // connected.
        assertFalse(Downloads.isConnected(main, AveActivity.ave_preferences.getBoolean("wifionly", true)));
        AveActivityTest.prefs().edit().putBoolean("wifionly", false).commit();
        assertTrue(Downloads.isConnected(main, AveActivity.ave_preferences.getBoolean("wifionly", true)));
    }

    @Test
    public void foldersLogAndPermissionEntries() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        AvePreferences settings = UpdateAppTest.settings(main);
        // omf opens FileChooser on the main folder without asking for a result. With no caller,
        // choose returns what FileChooser starts for a tapped file: a VIEW of a content Uri.
        UpdateAppTest.tap(settings, "omf");
        Intent chooser = Sample.started(settings, com.midefen.apps.xvf.FileChooser.class);
        assertEquals(AveActivity.ORNITO_DIR.getAbsolutePath(), chooser.getStringExtra("basedir"));
        Intent view = Sample.choose(null, chooser, "list-descriptions.txt"); // a tapped file is opened
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        UpdateAppTest.tap(settings, "dwn");
        assertTrue(Sample.started(settings, com.midefen.apps.xvf.FileChooser.class).getStringExtra("basedir").endsWith("Download"));
        // logcat sends a SEND intent of mail type whose text begins with the package name and
        // version.
        UpdateAppTest.tap(settings, "logcat");
        Intent log = Sample.started(settings, Intent.ACTION_SEND);
        assertEquals("message/rfc822", log.getType());
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).startsWith("com.midefen.apps.ave 4.2.5"));
        // manager and otherperms open system settings pages: all-files access with a data Uri, and
        // the details page of this package.
        UpdateAppTest.tap(settings, "manager");
        assertNotNull(Sample.started(settings, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).getData());
        UpdateAppTest.tap(settings, "otherperms");
        assertEquals("package:com.midefen.apps.ave", Sample.started(settings, Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
    }

    @Test
    public void sumkeyChecksTheStoredFolder() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        AvePreferences settings = UpdateAppTest.settings(main);
        Preference folder = settings.findPreference("ORNITO_DIR");
        // sumkey reads the folder from shared preferences rather than from the preference, so each
        // case commits a value first.
        AveActivityTest.prefs().edit().putString("ORNITO_DIR", tmp.getRoot().getPath()).commit();
        assertTrue(settings.sumkey(folder));
        assertEquals(tmp.getRoot().getPath(), String.valueOf(folder.getSummary()));
        // For a missing path sumkey returns false, and the summary is the path followed by a
        // newline, three spaces and the error text.
        AveActivityTest.prefs().edit().putString("ORNITO_DIR", tmp.getRoot() + "/missing").commit();
        assertFalse(settings.sumkey(folder));
        assertEquals(tmp.getRoot() + "/missing\n   #### ERROR: Folder not writable !!", String.valueOf(folder.getSummary()));
        AveActivityTest.prefs().edit().putString("ORNITO_DIR", "/").commit();
        assertFalse(settings.sumkey(folder)); // one character counts as unset
        // For PHOTO_DIR a usable folder also enables rebuildindex and is copied into
        // settings.fotofolder.
        Preference photos = settings.findPreference("PHOTO_DIR");
        AveActivityTest.prefs().edit().putString("PHOTO_DIR", tmp.getRoot().getPath()).commit();
        assertTrue(settings.sumkey(photos));
        assertTrue(settings.findPreference("rebuildindex").isEnabled());
        assertEquals(tmp.getRoot().getPath(), settings.fotofolder);
    }
}
