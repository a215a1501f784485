package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.midefen.apps.xvf.Envirs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AveActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String text(AveActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void search(AveActivity main, String what) {
        ((TextView) main.findViewById(R.id.editText1)).setText(what);
        main.findViewById(R.id.button_s).performClick();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsTheBrList() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        assertEquals("BR", text(main, R.id.spinlist));
        assertEquals("BR\nAves do Brasil (CBRO)\n10 species\n6 families", text(main, R.id.outinfo));
        // Each missing folder is created, with a warning.
        assertEquals(6, Sample.warnings().size());
        for (String dir : new String[]{"Thumbs", "Songs", "Information", "Maps", "MyTracks", "MySongs"})
            assertTrue(dir, new File(AveActivity.ORNITO_DIR, dir).isDirectory());
        assertTrue(Sample.warnings().get(1), Sample.warnings().get(1).contains("Songs\n\ninside the Main Folder.\n\nSuccessfully created."));
    }

    @Test
    public void userListsAndDescriptionsAreLoaded() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        write(new File(dir, "mylists.txt"), "bem-te-vi;JD\n\nSabia-barranco;JD,QT\nTangara seledon;JD;1\nPale-breasted Thrush;XX\nnot a bird;JD\nema\n");
        write(new File(dir, "mylists-descriptions.txt"), "JD;Meu jardim\n\nno description\nCE;Cerrado brasileiro\n");
        prefs().edit().putString("list", "JD").commit();
        AveActivity main = Sample.start(dir).get();
        assertEquals("JD\nMeu jardim\n2 species\n2 families", text(main, R.id.outinfo));
        assertTrue(AveActivity.lists.contains("XX"));
        assertFalse(AveActivity.lists.contains("QT")); // "Sabia-barranco" is no name: only exact names match
        assertEquals("Cerrado brasileiro", AveActivity.listsdesc.get("CE"));
        assertTrue(AveActivity.birds.get(7).mypic);
        assertTrue(Sample.warnings().contains("These names are not in the databases:\n\nSabia-barranco\nnot a bird"));
    }

    @Test
    public void configFileTakesEffect() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        File songs = new File(tmp.getRoot(), "elsewhere/songs");
        songs.mkdirs();
        File maps = new File(tmp.getRoot(), "elsewhere/maps");
        write(new File(dir, "ave_config.txt"), "SONGS_DIR=" + songs + "\nMAPS_DIR=" + maps + "\nGPSUpdateTime=5000\nGPSMinDistance=ten\nMAXDOWN=3\nNOTMINECOLOR=FF0000\nFULLSCREEN=true\n");
        new File(dir, "Thumbs").mkdirs();
        Sample.start(dir);
        assertEquals(songs, AveActivity.SONGS_DIR); // the property's folder when the default one is missing
        assertEquals(maps, AveActivity.MAPS_DIR); // created where the property says
        assertTrue(maps.isDirectory());
        assertEquals(new File(dir, "Thumbs"), AveActivity.THUMBS_DIR); // the default name comes first
        assertEquals(5000, prefs().getInt("GPSUpdateTime", 0));
        assertEquals(10, prefs().getInt("GPSMinDistance", 0)); // not a number: the default, with a warning
        assertTrue(Sample.warnings().toString(), Sample.warnings().toString().contains("GPSMinDistance: For input string: \"ten\""));
        assertEquals(3, (int) AveActivity.MAXDOWN);
        assertEquals("FF0000", AveActivity.NOTMINECOLOR);
        assertTrue(AveActivity.fs);
        AveActivity.fs = false;
        AveActivity.NOTMINECOLOR = "FFFFFF";
        AveActivity.MAXDOWN = 8;
    }

    @Test
    public void noDatabaseWarns() throws Exception {
        File dir = tmp.newFolder("aves");
        Sample.start(dir);
        assertTrue(Sample.warnings().contains(RuntimeEnvironment.getApplication().getString(R.string.ndfimf)));
    }

    @Test
    public void noMainFolderOpensSettingsThenGivesUp() {
        AveActivity.ORNITO_DIR = new File(tmp.getRoot(), "missing");
        ActivityController<AveActivity> c = Sample.build(AveActivity.ORNITO_DIR);
        Sample.network(false);
        AveActivity main = c.setup().get();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AvePreferences.class.getName(), settings.getComponent().getClassName());
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(settings, 0, null);
        assertTrue(main.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NoMainFolder), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchInTheListAndInAllDatabases() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        prefs().edit().putString("list", "CE").commit();
        AveActivity main = Sample.start(dir).get();
        search(main, "sabia"); // accents ignored
        assertEquals("sabiá-barranco", text(main, R.id.outt));
        assertEquals(OpenBird.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        search(main, "SELEDON");
        assertEquals("No match for\n\"SELEDON\"", text(main, R.id.outinfo));
        main.findViewById(R.id.button_s).performLongClick();
        assertEquals("saíra-sete-cores", text(main, R.id.outt));
        search(main, "ta");
        assertEquals(Envirs.AtLeast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooseListFromTheGridAndTheListOfLists() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        ((TextView) main.findViewById(R.id.editText1)).setText("turdus");
        main.findViewById(R.id.spinlist).performClick();
        GridView grid = Sample.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, 1, 0); // BR, CE, MA
        assertEquals("CE", text(main, R.id.spinlist));
        assertEquals("sabiá-barranco", text(main, R.id.outt));
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
        assertEquals("MA\nMata Atlântica", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.spinlist).performLongClick();
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("3 Lists", String.valueOf(shadowOf(lists).getTitle()));
        ListView lv = (ListView) shadowOf(lists).getView();
        assertEquals(1, lv.getCheckedItemPosition());
        lv.performItemClick(null, 2, 0);
        assertEquals("MA", text(main, R.id.spinlist));
    }


    @Test
    public void familiesThenTapOneForItsMembers() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        main.findViewById(R.id.button_f).performClick();
        String fams = text(main, R.id.outt);
        assertTrue(fams, fams.startsWith("Rheidae (emas)\nThraupidae (saíras e sanhaços)\nTinamidae (inhambus)\n"));
        Sample.tap(main.findViewById(R.id.outt), 6, 6); // lifted below the last line: no family
        assertEquals(fams, text(main, R.id.outt));
        Sample.tap(main.findViewById(R.id.outt), 1, 6);
        assertEquals("saíra-sete-cores\nsaíra-militar\nsanhaço-cinzento", text(main, R.id.outt));
        Sample.tap(main.findViewById(R.id.outt), 3, 3); // lifted below the last line: no species
        Sample.tap(main.findViewById(R.id.outt), 1, 3);
        Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Tangara cyanocephala", page.getStringExtra("cname"));
    }

    @Test
    public void namesCycleAndSort() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        search(main, "turdus");
        assertEquals("sabiá-laranjeira\nsabiá-barranco", text(main, R.id.outt));
        main.findViewById(R.id.button_l).performClick();
        assertEquals("Turdus rufiventris\nTurdus leucomelas", text(main, R.id.outt));
        main.findViewById(R.id.button_l).performLongClick();
        assertEquals("Turdus leucomelas\nTurdus rufiventris", text(main, R.id.outt));
        main.findViewById(R.id.button_l).performClick();
        assertEquals("E", text(main, R.id.button_l));
        assertEquals("Pale-breasted Thrush\nRufous-bellied Thrush", text(main, R.id.outt));
        main.findViewById(R.id.button_l).performClick();
        assertEquals("C", text(main, R.id.button_l));
    }

    @Test
    public void historyNewestFirstAutocompleteDeleteAndRestart() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        ActivityController<AveActivity> c = Sample.start(dir);
        AveActivity main = c.get();
        search(main, "bem-te");
        search(main, "ema");
        main.findViewById(R.id.button_h).performClick();
        assertEquals("ema\nbem-te-vi", text(main, R.id.outt));
        AutoCompleteTextView texto = main.findViewById(R.id.editText1);
        assertEquals(2, texto.getAdapter().getCount());
        ListView picked = new ListView(main);
        picked.setAdapter(texto.getAdapter());
        texto.getOnItemClickListener().onItemClick(picked, null, 0, 0); // "bem-te-vi", sorted
        assertEquals("Pitangus sulphuratus", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("cname"));
        c.pause();
        assertEquals("0;4", prefs().getString("hist", null));
        AveActivity.history.clear();
        AveActivity again = Robolectric.buildActivity(AveActivity.class).setup().get();
        Sample.waitFor(() -> again.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.button_h).performClick();
        assertEquals("bem-te-vi\nema", text(again, R.id.outt));
        again.findViewById(R.id.button_h).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.waitFor(() -> AveActivity.history.isEmpty());
        assertFalse(again.findViewById(R.id.button_h).isEnabled());
    }

    @Test
    public void photoSearchLocallyAndGlobally() throws Exception {
        File photos = tmp.newFolder("photos");
        write(new File(photos, "busq.txt"), "aves/tangara-seledon_01.jpg\naves/pitangus_02.jpg\n");
        write(new File(photos, "busqtot.txt"), "aves/tangara-seledon_01.jpg\nold/tangara-seledon_07.jpg\n");
        prefs().edit().putString("PHOTO_DIR", photos.getPath()).commit();
        AveActivity.PHOTO_DIR = new File(tmp.getRoot(), "none");
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        ((TextView) main.findViewById(R.id.editText1)).setText("seledon");
        main.findViewById(R.id.button_w).performClick();
        assertEquals("aves/tangara-seledon_01.jpg\nold/tangara-seledon_07.jpg", text(main, R.id.outt));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(globally)"));
        main.findViewById(R.id.button_w).performLongClick();
        assertEquals("aves/tangara-seledon_01.jpg", text(main, R.id.outt));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(locally)"));
    }

    @Test
    public void fontKeysAndDoubleBackExit() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        new File(dir, "Information/furriel").mkdirs(); // the one-off update holds the load until the screen is idle
        AveActivity.fontsize = null; // as in a new process: the load sets it
        ActivityController<AveActivity> c = Sample.build(dir).create();
        AveActivity main = c.get();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)); // still loading
        c.start().postCreate(null).resume().visible();
        Sample.waitFor(() -> main.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        int size = AveActivity.fontsize;
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(size + 2, (int) AveActivity.fontsize);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(size, (int) AveActivity.fontsize);
        write(main.CurrentTrack, "time,longitude,latitude,altitude,speed,accuracy\n");
        File pcm = new File(AveActivity.REC_DIR, "123.pcm");
        write(pcm, "x");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(pcm.exists());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(pcm.exists());
        assertFalse(main.CurrentTrack.exists());
    }

    @Test
    public void startAsksForPermissionsAndExplainsADeniedMicrophone() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked));
        main.onRequestPermissionsResult(1, asked, new int[0]); // the request was cancelled
        main.onRequestPermissionsResult(1, asked, new int[]{-1, 0, 0});
        assertEquals(main.getString(R.string.permrectit), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void exitButtonFinishes() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        main.findViewById(R.id.myextt).performClick();
        assertTrue(main.isFinishing());
        assertNull(AveActivity.MyMusicService);
    }
}
