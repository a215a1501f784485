/*
 * Robolectric tests of the species page OpenBird, reached by a search on the main screen. open
 * starts the main activity and keeps it in the field main, so later searches and checks of its
 * state (statdesc, birds) go through that same activity. menu picks an entry from the newest
 * dialog, either the options list or a submenu. mp3 writes small files with an ID3 comment for the
 * song player. PageResult hands the page's result back to the main screen. The tests cover the
 * data text, the song player and its menu actions, maps, picture counts, the info text, adding to
 * a list, family members and getdir.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midefen.apps.xvf.TouchImageView;
import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenBirdTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open and reused by later searches in the same test; tests that start the main screen
     * themselves assign it directly.
     */
    AveActivity main;

    /** The main screen on the sample folder, then a search that opens one species' page. */
    OpenBird open(File dir, String search) {
        main = Sample.start(dir).get();
        return Sample.page(main, search);
    }

    static String text(OpenBird page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Opens the page's options (or a Web... submenu) and picks the labelled entry. */
    static void menu(String label) {
        // The newest dialog is whatever the last click opened, so each call has to follow the tap
        // that shows the list.
        Dialog dial = ShadowDialog.getLatestDialog();
        ListView lv = Sample.find(dial.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().startsWith(label)) {
                // performItemClick needs a row view, so the adapter builds one for that position;
                // the position is also passed as the id.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        // Fails the test when no entry starts with the label.
        throw new AssertionError(label + " not offered");
    }


    /** A short MP3: an ID3v2 tag with the comment, then MPEG-1 layer III frames. */
    static void mp3(File f, String comment) throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        // This comment is what the long press on play shows as the song's info.
        tag.setComment(comment);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.toBytes());
        // Only the four header bytes of each frame are set; the rest of each frame stays zero.
        for (int i = 0; i < 30; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
            out.write(frame);
        }
        // Creates the species folder the first time a song goes into it.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), out.toByteArray());
    }

    @Test
    public void pageShowsTheSpecies() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        // The page joins the lines of obs.txt with a space, giving "Obs: Maior ave do Brasil".
        AveActivityTest.write(new File(dir, "Information/ema/obs.txt"), "Maior ave\ndo Brasil");
        OpenBird page = open(dir, "Rhea");
        String data = text(page, R.id.birddatatext);
        // The text opens with the name, the scientific name in parentheses and the English name,
        // one per line.
        assertTrue(data, data.startsWith("ema\n(Rhea americana)\nGreater Rhea\n"));
        assertTrue(data, data.contains("Family: Rheidae \n(emas)"));
        assertTrue(data, data.contains("Lists: BR, CE"));
        assertTrue(data, data.contains("Status: quase ameaçada"));
        assertTrue(data, data.contains("SSP: americana, intermedia"));
        assertTrue(data, data.contains("Obs: Maior ave do Brasil"));
        // Without a description for LC, a species with that status shows the code followed by
        // "(missing description)".
        main.statdesc.remove("LC");
        page = Sample.page(main, "leucomelas");
        assertTrue(text(page, R.id.birddatatext).contains("Status: LC (missing description)"));
    }

    @Test
    public void songsPlayCycleInfoMakeFirstDeleteShareAndFolder() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        File songs = new File(dir, "Songs/bem-te-vi");
        mp3(new File(songs, "01_XC1.mp3"), "Rio de Janeiro; GPS: (-22.9,-43.2,10)");
        mp3(new File(songs, "02_XC2.mp3"), "");
        mp3(new File(songs, "03_XC3.mp3"), "");
        // Every source reports 12000 ms, which the page shows as "12s".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        OpenBird page = open(dir, "bem-te");
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.mediabuttons).getVisibility());
        page.findViewById(R.id.play).performClick();
        assertTrue(AveActivity.MyMusicService.isPlaying());
        // The format is the duration in seconds, two spaces, then position/count.
        assertEquals("12s  1/3", text(page, R.id.songinfo));
        page.findViewById(R.id.prev).performClick();
        // Going back from the first of three songs lands on the third.
        assertEquals("12s  3/3", text(page, R.id.songinfo)); // wraps round
        page.findViewById(R.id.next).performClick();
        assertEquals("12s  1/3", text(page, R.id.songinfo));
        page.findViewById(R.id.play).performLongClick(); // song info from the ID3 comment
        // The ID3 comment "Rio de Janeiro; GPS: (...)" is shown on two lines, with the "GPS: "
        // label left out.
        assertEquals("Song 01_XC1 info:\n\nRio de Janeiro\n(-22.9,-43.2,10)\n", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        page.findViewById(R.id.play).performClick();
        // A second click on play stops playback.
        assertFalse(AveActivity.MyMusicService.isPlaying());

        page.findViewById(R.id.next).performClick();
        // Two steps forward from song 1 make 03_XC3 the current song.
        page.findViewById(R.id.next).performClick(); // 03 plays
        page.findViewById(R.id.myoom).performClick();
        // Make first gives the current song the 01_ prefix and moves the others down in their
        // order, so XC3, XC1, XC2 become 01, 02, 03.
        menu("Make first");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The renames finish after the click returns, so the test polls for the new name.
        Sample.waitFor(() -> new File(songs, "01_XC3.mp3").exists());
        // File.list returns names in no set order, so they are sorted before comparing.
        assertEquals(Arrays.asList("01_XC3.mp3", "02_XC1.mp3", "03_XC2.mp3"), Arrays.asList(songs.list()).stream().sorted().collect(java.util.stream.Collectors.toList()));

        page.findViewById(R.id.myoom).performClick();
        menu("Share song");
        Intent send = Sample.started(page, Intent.ACTION_SEND);
        // The song is shared as a content URI, not a file URI.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        page.findViewById(R.id.myoom).performClick();
        menu("Delete song");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting renames the file with a DELETED_ prefix instead of removing it, and the count
        // drops to 2.
        Sample.waitFor(() -> new File(songs, "DELETED_01_XC3.mp3").exists());
        assertFalse(new File(songs, "01_XC3.mp3").exists());
        assertEquals("12s  1/2", text(page, R.id.songinfo));

        page.findViewById(R.id.myoom).performClick();
        menu("Open species song folder");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The folder chooser opens at the species' own song folder.
        assertEquals(songs.getAbsolutePath(), chooser.getStringExtra("basedir"));

        // A plain file where the species' song folder would be: the page then shows empty song
        // info and keeps nothing from the previous page's songs.
        AveActivityTest.write(new File(dir, "Songs/ema"), "a file, no song folder");
        assertEquals("", text(Sample.page(main, "Rhea"), R.id.songinfo)); // none of the last page's songs
    }

    @Test
    public void mapsShowInReverseOrderAndATapCyclesThem() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        // An existing but empty map folder for this species.
        new File(dir, "Maps/bem-te-vi").mkdirs();
        TouchImageView empty = open(dir, "bem-te").findViewById(R.id.map);
        // Tapping when no map is shown must leave the view empty and not throw.
        Sample.tap(empty, 0, 1); // no map shown: the tap does nothing
        assertNull(empty.getDrawable());
        for (String name : new String[]{"NS.gif", "WA.jpg", "XC.png"})
            AveActivityTest.write(new File(dir, "Maps/ema/" + name), "not decoded here");
        TouchImageView map = open(dir, "Rhea").findViewById(R.id.map);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            shown.add(new File(shadowOf(((BitmapDrawable) map.getDrawable()).getBitmap()).getCreatedFromPath()).getName());
            Sample.tap(map, 0, 1);
        }
        // The maps appear in reverse name order, and the fourth tap wraps back to the first.
        assertEquals(Arrays.asList("XC.png", "WA.jpg", "NS.gif", "XC.png"), shown);
    }

    @Test
    public void picturesFromTheIndexPageTheFolderAndThumbs() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        File photos = tmp.newFolder("photos");
        // The preference and the static field point to different folders; the counts below come
        // from the folder named in the preference.
        AveActivityTest.prefs().edit().putString("PHOTO_DIR", photos.getPath()).commit();
        AveActivity.PHOTO_DIR = new File(tmp.getRoot(), "none");
        // An index page with two links; the page reports each href with its leading "../" removed,
        // as "aves/saira1.jpg".
        AveActivityTest.write(new File(photos, "birdindexframes/saira-sete-cores"),
                "<a href=\"../aves/saira1.jpg\"><img src=\"thumbs/thumb_saira-sete-cores_1.jpg\"></a>\n"
                        + "<a href=\"../aves/saira2.jpg\"><img src=\"thumbs/thumb_saira-sete-cores_2.jpg\"></a>\n");
        AveActivityTest.write(new File(photos, "x/saira-militar_1.jpg"), "jpg");
        AveActivityTest.write(new File(dir, "Thumbs/saira-sete-cores/501_WA1m.jpg"), "jpg");
        OpenBird page = open(dir, "seledon");
        Button pics = page.findViewById(R.id.mypics);
        // Two pictures from the index page and one thumbnail from Thumbs.
        assertEquals("2 pics\n1 thm", pics.getText().toString());
        // One thumbnail view for each picture, 2 + 1 = 3.
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.thumbs)).getChildCount());
        pics.performClick();
        Intent thumbs = shadowOf(page).getNextStartedActivityForResult().intent;
        // The files list gives the index links first, then the thumbnail's full path.
        assertEquals(new ArrayList<>(Arrays.asList("aves/saira1.jpg", "aves/saira2.jpg", new File(dir, "Thumbs/saira-sete-cores/501_WA1m.jpg").getPath())),
                thumbs.getStringArrayListExtra("files"));
        // The Thumbs activity built from that intent shows one child per file.
        com.midefen.apps.xvf.Thumbs shown = Robolectric.buildActivity(com.midefen.apps.xvf.Thumbs.class, thumbs).setup().get();
        LinearLayout pictures = (LinearLayout) Sample.find(shown.getWindow().getDecorView(), android.widget.ScrollView.class).getChildAt(0);
        assertEquals(3, pictures.getChildCount());
        // With no index page for this species, the photo folder is searched, and the single match
        // is labelled "1 pic".
        page = open(dir, "cyanocephala"); // no index page: the photo folder is searched
        assertEquals("1 pic", ((Button) page.findViewById(R.id.mypics)).getText().toString());
    }

    @Test
    public void speciesInfoWithHeadingsOrAnError() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        AveActivityTest.write(new File(dir, "Information/bem-te-vi/info.txt"), "ref 123\n\nDescription\n\nA loud bird.\n\n\nVoice\n\nbem-te-vi.\n");
        OpenBird page = open(dir, "bem-te");
        page.findViewById(R.id.myoom).performClick();
        menu("Species info");
        Spanned info = (Spanned) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertEquals("ref 123\n\nDescription\n\nA loud bird.\n\nVoice\n\nbem-te-vi.\n", info.toString());
        ForegroundColorSpan[] spans = info.getSpans(0, info.length(), ForegroundColorSpan.class);
        // spans[1] is the first heading; its span covers the line together with its newline.
        assertEquals(3, spans.length); // the first line and the two headings
        assertEquals("Description\n", info.subSequence(info.getSpanStart(spans[1]), info.getSpanEnd(spans[1])).toString());
        page = open(dir, "ema");
        page.findViewById(R.id.myoom).performClick();
        menu("Species info");
        // This species has no info.txt, so the message starts with the error text.
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("ERROR opening info file in\n"));
    }

    @Test
    public void addToListAndFamilyMembers() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        // The list setting is written before the main screen starts.
        AveActivityTest.prefs().edit().putString("list", "CE").commit();
        main = Sample.start(dir).get();
        main.findViewById(R.id.button_s).performLongClick();
        AveActivityTest.search(main, "seledon");
        // This long click starts the page for a result; PageResult reads that intent right after.
        main.findViewById(R.id.button_s).performLongClick();
        PageResult result = new PageResult(main);
        OpenBird page = Robolectric.buildActivity(OpenBird.class, result.intent).setup().get();
        page.findViewById(R.id.myoom).performClick();
        menu("Add to list CE");
        // mylists.txt gets one "name;list" line.
        assertEquals("saíra-sete-cores;CE\n", new String(Files.readAllBytes(new File(dir, "mylists.txt").toPath()), "UTF-8"));
        page.finish();
        // Passing the result back makes the main screen pick up the change: the bird at index 7
        // now carries CE.
        result.back(page);
        assertTrue(AveActivity.birds.get(7).lists.contains("CE"));
        AveActivityTest.search(main, "tangara");
        // The newly added species comes after the others already in the list.
        assertEquals("sanhaço-cinzento\nsaíra-sete-cores", AveActivityTest.text(main, R.id.outt)); // added at the end

        AveActivityTest.search(main, "seledon");
        result = new PageResult(main);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is set before the page opens; the page raises it to the maximum on create.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<OpenBird> members = Robolectric.buildActivity(OpenBird.class, result.intent).setup();
        page = members.get();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.findViewById(R.id.myoom).performClick();
        menu("Family members");
        assertTrue(page.isFinishing());
        // Destroying the page puts the volume back to 5, and only once.
        members.destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // the page's volume is undone once
        result.back(page);
        // Back on the main screen, the search field holds the family name and the list shows its
        // members.
        assertEquals("Thraupidae", AveActivityTest.text(main, R.id.editText1));
        assertEquals("sanhaço-cinzento\nsaíra-sete-cores", AveActivityTest.text(main, R.id.outt));
    }

    /** The page the main screen started, and its result handed back the way the system does. */
    static class PageResult {
        final AveActivity main;
        final Intent intent;

        PageResult(AveActivity main) {
            this.main = main;
            intent = shadowOf(main).getNextStartedActivityForResult().intent;
            assertNotNull(intent);
        }

        void back(OpenBird page) {
            shadowOf(main).receiveResult(intent, shadowOf(page).getResultCode(), null);
        }
    }

    @Test
    public void getdirTakesTheFirstExistingAlternativeName() throws Exception {
        Sample.start(Sample.mainFolder(tmp.getRoot())); // OpenBird keeps the MusicService bound when it loads
        File base = tmp.newFolder("Songs");
        // getdir tries the comma-separated names in order and returns the first that exists as a
        // folder under base.
        OpenBird.allcleannames = "saira-sete-cores,Tangara seledon,Green-headed Tanager";
        new File(base, "Tangara seledon").mkdirs();
        assertEquals(new File(base, "Tangara seledon"), OpenBird.getdir(base));
        OpenBird.allcleannames = "bem-te-vi,Pitangus sulphuratus,Great Kiskadee";
        // When none exists, a folder with the first name is created and returned.
        assertEquals(new File(base, "bem-te-vi"), OpenBird.getdir(base)); // none: the first is created
        assertTrue(new File(base, "bem-te-vi").isDirectory());
        AveActivityTest.write(new File(base, "ema"), "a file");
        OpenBird.allcleannames = "ema";
        // The only name exists as a plain file, so no folder can be used and getdir returns null.
        assertEquals(null, OpenBird.getdir(base));
    }
}
