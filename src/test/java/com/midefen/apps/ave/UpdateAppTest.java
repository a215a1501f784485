/*
 * Checks the update entries of the settings screen against files put on Sample's local web server.
 * The app package is served under apks/, the databases under ave/ or a mirror path, and
 * apks/ave.date.apk holds one SHA-1 and file name per line. Each test starts the main screen with
 * the chosen files served and opens settings. It waits for the update summaries to settle, then
 * taps or changes entries and checks the install intent, the replaced and old files, and the
 * toasts. The helpers settings, tap and summary are shared with SettingsTest.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clicks the main screen's mytoo view and builds AvePreferences from the intent it started for
     * a result. No result is ever handed back to the main screen here.
     */
    static AvePreferences settings(AveActivity main) {
        main.findViewById(R.id.mytoo).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AvePreferences.class, intent).setup().get();
    }

    /**
     * Fires the click listener directly, skipping the list row. The listener's return value is
     * ignored.
     */
    static void tap(AvePreferences settings, String key) {
        Preference pref = settings.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    /**
     * String.valueOf turns a missing summary into the text null instead of throwing.
     */
    static String summary(AvePreferences settings, String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void startupCheckThenUpdateAppInstallsTheDownload() throws Exception {
        // A served index page and a 2000-byte package are enough for the startup check to toast
        // that an update exists.
        String apk = DownloadsTest.bytes(2000);
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot()), "ave/index.html", "home", "apks/ave.apk", apk).get();
        Sample.waitFor(() -> ShadowToast.showedToast("Update available\nSettings > Update app"));
        File served = new File(Sample.webRoot, "apks/ave.apk");
        // ave.apk is listed with its real SHA-1 in sha1sum's two-space form, so the downloaded
        // package passes the check and an install VIEW intent follows.
        Sample.serve("apks/ave.date.apk", Downloads.sha1(served) + "  ave.apk\n");
        AvePreferences settings = settings(main);
        Sample.waitFor(() -> summary(settings, "updateapp").equals("Update available"));
        tap(settings, "updateapp");
        Intent install = Sample.started(settings, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void updateDatabasesReplacesNewerFilesAndRefusesAWrongSha1() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        // Old modification times make every local file older than what the server offers.
        for (String name : Sample.FILES) new File(dir, name).setLastModified(1_000_000L);
        AveActivity main = Sample.start(dir, "ave/index.html", "home").get();
        // files of 100 bytes or fewer count as error pages
        File db = Sample.serve("ave/aves_database", "Cathartidae;Cathartes aura;Turkey Vulture;urubu-de-cabeca-vermelha;LC;BR\n"
                + "Cathartidae;Coragyps atratus;Black Vulture;urubu-preto;LC;BR\n");
        File lists = Sample.serve("ave/list-descriptions.txt", "BR;Aves do Brasil segundo o Comite Brasileiro de Registros Ornitologicos, lista atualizada\nCE;Cerrado\n");
        // aves_database is listed with its real SHA-1 and list-descriptions.txt with a value that
        // does not match it. The other two sample files are not served, hence the 404 summary.
        Sample.serve("apks/ave.date.apk", Downloads.sha1(db) + "  aves_database\n0000  list-descriptions.txt\n");
        AvePreferences settings = settings(main);
        Sample.waitFor(() -> summary(settings, "updatedbs").equals("ERROR 404")); // two files are not served
        tap(settings, "updatedbs");
        Sample.waitFor(() -> summary(settings, "updatedbs").equals("SHA1 signature error"));
        // The database is replaced by the served copy and the previous one is kept as
        // old.aves_database. The list file keeps its sample text, while the served copy stays on
        // the server.
        assertEquals(DownloadsTest.read(db), DownloadsTest.read(new File(dir, "aves_database")));
        assertTrue(DownloadsTest.read(new File(dir, "old.aves_database")).startsWith("Rheidae;Rhea americana"));
        assertEquals("BR;Aves do Brasil (CBRO)\nCE;Cerrado\nMA;Mata Atlântica\n", DownloadsTest.read(new File(dir, "list-descriptions.txt")));
        assertTrue(ShadowToast.showedToast("Wrong SHA-1 for list-descriptions.txt: not updated"));
        assertTrue(lists.isFile());
    }

    @Test
    public void aNewDatabaseAddressIsUsedAtOnce() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        for (String name : Sample.FILES) new File(dir, name).setLastModified(1_000_000L);
        AveActivity main = Sample.start(dir, "ave/index.html", "home").get();
        // At 200 bytes the mirror copies are above the error-page limit, so they count as real
        // files.
        for (String name : Sample.FILES) Sample.serve("mirror/" + name, DownloadsTest.bytes(200));
        AvePreferences settings = settings(main);
        Sample.waitFor(() -> summary(settings, "updatedbs").equals("ERROR 404")); // none at the old address
        // Changing DBADDRESS starts a new check against the mirror at once, without reopening
        // settings.
        SettingsTest.change(settings, "DBADDRESS", Sample.web.url() + "mirror");
        Sample.waitFor(() -> summary(settings, "updatedbs").equals("Update available"));
        // A freshly opened settings screen shows the mirror address, so the change was stored.
        assertEquals(Sample.web.url() + "mirror", summary(settings(main), "DBADDRESS"));
    }

    @Test
    public void noConnectionIsSaid() throws Exception {
        // Sample.host reports a Wi-Fi network, yet with nothing served both update summaries end
        // as Connection error.
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        AvePreferences settings = settings(main);
        Sample.waitFor(() -> summary(settings, "updatedbs").equals("Connection error"));
        assertEquals("Connection error", summary(settings, "updateapp"));
    }
}
