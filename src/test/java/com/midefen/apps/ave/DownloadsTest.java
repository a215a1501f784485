/*
 * Drives a bird page's Web menu in Robolectric against replies served through Sample, then checks
 * the status text in the down view and the files written under the main folder. Each download test
 * opens a page, serves the replies the download will ask for, picks a menu item through web and
 * blocks in waitDown until the final status shows. The bytes, png and serveBytes helpers make the
 * served content, and read returns stored files as text. The last tests call getrefwiki, mapget,
 * getfiledate and getfilesize directly; getrefwiki needs OpenBird.refwiki cleared before each
 * lookup that must reach the server.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Its map link carries s=10885, the same value the getRegistrosJSON and mapaocorrencia paths
     * below use, and its Referencias section follows the text getInfo expects.
     */
    static final String WIKIPAGE = "<html><body>\n<a href=\"/mapaocorrencia.php?b=1&s=10885\">mapa</a>\n"
            + "<h2 class=\"sectionedit1\">Caracteristicas</h2>\n<p>Mede cerca de 22 cm e pesa 60 gramas; tem o peito amarelo e uma faixa branca na cabeca.</p>\n\n\n"
            + "<p>Canta bem-te-vi o dia inteiro, em todo o Brasil.</p>\n<h2 class=\"sectionedit2\">Referencias</h2>\n<p>livros</p>\n</body></html>\n";

    /**
     * ASCII text of n characters is n bytes once stored, so a downloaded file's length can be
     * compared with n, as 1500 for the thumb.
     */
    static String bytes(int n) {
        char[] c = new char[n];
        java.util.Arrays.fill(c, 'x');
        return new String(c);
    }

    /** The page of the bem-te-vi (Pitangus sulphuratus), whose WikiAves page is served. */
    static OpenBird kiskadee(File dir) throws Exception {
        // Serving the species page under its scientific name gives the downloads the s= value from
        // its map link and the info text.
        OpenBird page = Sample.page(dir, "bem-te");
        Sample.serve("wiki/wiki/Pitangus_sulphuratus", WIKIPAGE);
        return page;
    }

    static void web(OpenBird page, String item) {
        page.findViewById(R.id.myoom).performClick();
        OpenBirdTest.menu("Web");
        OpenBirdTest.menu(item);
    }

    /**
     * The match is exact, so the expected status must have the same newlines as the view.
     */
    static void waitDown(OpenBird page, String msg) {
        Sample.waitFor(() -> msg.equals(((TextView) page.findViewById(R.id.down)).getText().toString()));
    }

    static String read(File f) {
        // IOException is wrapped in an unchecked one so read can be called inside assertions and
        // lambdas with no throws clause.
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void getInfo() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        OpenBird page = kiskadee(dir);
        web(page, "Get info");
        waitDown(page, "Got\ninfo");
        String info = read(new File(dir, "Information/bem-te-vi/info.txt"));
        // matches needs the whole file to fit: the heading, one or more newlines, the first
        // paragraph, then a blank line and the last paragraph, so no tags and no Referencias text
        // may reach info.txt.
        assertTrue(info, info.matches("(?s)Caracteristicas\n+Mede cerca de 22 cm.*\n\nCanta bem-te-vi o dia inteiro, em todo o Brasil."));
    }

    @Test
    public void getThumbsSkipsThoseAlreadyThere() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        // A thumb for 456 is already stored, so only 123 is fetched and the status reads 1/2.
        AveActivityTest.write(new File(dir, "Thumbs/bem-te-vi/503_WA456m.jpg"), "old");
        OpenBird page = kiskadee(dir);
        // The link has a # where the served image has q, so the expected download is 123q_abc.jpg.
        Sample.serve("wiki/getRegistrosJSON.php?tm=f&t=s&o=mp&s=10885", "[{\"link\":\"" + Sample.web.url() + "wiki/img/123#_abc.jpg\",\"x\":1},"
                + "{\"link\":\"" + Sample.web.url() + "wiki/img/456#_def.jpg\"}]");
        Sample.serve("wiki/img/123q_abc.jpg", bytes(1500));
        web(page, "Get thumbs");
        waitDown(page, "Got 1/2\nthumbs");
        assertEquals(1500, new File(dir, "Thumbs/bem-te-vi/501_WA123m.jpg").length());
        // Two thumbs: the stored one for 456 and the new one for 123.
        assertEquals("2 thms", ((TextView) page.findViewById(R.id.mypics)).getText().toString());
    }

    static String png() {
        Bitmap bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Random r = new Random(1);
        // The OR sets the alpha byte to 0xFF, so every pixel is opaque; the generator is seeded
        // with 1, so each run draws the same 48×48 PNG.
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) bmp.setPixel(x, y, r.nextInt() | 0xFF000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // ISO-8859-1 maps each byte 0 to 255 to one char and back, so serveBytes can restore the
        // exact PNG.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static File serveBytes(String path, String latin1) throws Exception {
        // Sample.serve makes the file, which is then overwritten with the string's ISO-8859-1
        // bytes.
        File f = Sample.serve(path, "");
        Files.write(f.toPath(), latin1.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    @Test
    public void getMapsRecompressesTheWikiMap() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        OpenBird page = kiskadee(dir);
        Sample.serve("ave/Maps/bem-te-vi/NS.gif", bytes(1500));
        serveBytes("wiki/mapaocorrencia.php?b=1&s=10885", png());
        web(page, "Get maps");
        // Two of two maps: NS.gif as served and the WikiAves map.
        waitDown(page, "Got 2/2\nmaps");
        assertEquals(1500, new File(dir, "Maps/bem-te-vi/NS.gif").length());
        byte[] jpg = Files.readAllBytes(new File(dir, "Maps/bem-te-vi/WA.jpg").toPath());
        // A JPEG starts with FF D8, so the PNG was stored as JPEG; no WA.png may be left in
        // AveActivity.DOWNS.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        assertFalse(new File(AveActivity.DOWNS, "WA.png").exists());
    }

    @Test
    public void getSongsFromBothSitesSkippingThosePresent() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        AveActivityTest.write(new File(dir, "Songs/bem-te-vi/02_XC5678.mp3"), "old");
        OpenBird page = kiskadee(dir);
        // The reply names recordings 1234 and 5678 by their xc_audio div ids; only 1234 is served,
        // since 5678 is already stored.
        Sample.serve("xeno/explore?query=Pitangus+sulphuratus+q:\">D\"", "<div id='xc_audio_1234'></div>\n<div id='xc_audio_5678'></div>\n");
        Sample.serve("xeno/1234/download", bytes(1500));
        // Like the thumb link, the sound link ends in #_x.jpg while the file is served as
        // 777_x.mp3.
        Sample.serve("wiki/getRegistrosJSON.php?tm=s&t=s&o=mp&s=10885", "{\"link\":\"" + Sample.web.url() + "wiki/snd/777#_x.jpg\"}");
        Sample.serve("wiki/snd/777_x.mp3", bytes(1600));
        web(page, "Get songs");
        waitDown(page, "Got\n1/1+1/1\nsongs");
        assertEquals(1500, new File(dir, "Songs/bem-te-vi/01_XC1234.mp3").length());
        assertEquals(1600, new File(dir, "Songs/bem-te-vi/501_WA777.mp3").length());
        assertEquals("old", read(new File(dir, "Songs/bem-te-vi/02_XC5678.mp3")));
    }

    @Test
    public void unknownSpeciesTakeTheirErrorPaths() throws Exception {
        // No page is served for Rhea, so both downloads end on their error text.
        OpenBird page = Sample.page(Sample.mainFolder(tmp.getRoot()), "Rhea");
        web(page, "Get songs");
        waitDown(page, "ERROR!\nProblem with\nSpecies names\nor connection to XC.\nNo bird in WA");
        web(page, "Get thumbs");
        waitDown(page, "No bird\nfound??");
    }

    @Test
    public void webPagesOpenInTheBrowser() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        AveActivityTest.write(new File(dir, "mylists.txt"), "bem-te-vi;BR;1\n");
        OpenBird page = kiskadee(dir);
        web(page, "WikiAves page");
        assertEquals(AveActivity.WIKI + "wiki/Pitangus_sulphuratus", Sample.started(page, Intent.ACTION_VIEW).getDataString());

        Sample.serve("xeno/explore?query=Great+Kiskadee", "<span class='common-name'><a href='/species/Pitangus-sulphuratus'>Great Kiskadee</a></span>\n");
        web(page, "xeno-canto page"); // the taxon page is missing: found by the English name
        assertEquals(AveActivity.XENO + "Pitangus-sulphuratus", Sample.started(page, Intent.ACTION_VIEW).getDataString());

        web(page, "Own photo page");
        // With nothing served under photo/, a Page not found toast shows instead of a browser;
        // once served, the same item opens FLFO plus the path.
        Sample.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Page not found"));
        Sample.serve("photo/birdindexframes/bem-te-vi", "<html>photos</html>");
        web(page, "Own photo page");
        assertEquals(AveActivity.FLFO + "birdindexframes/bem-te-vi", Sample.started(page, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void getrefwikiFallsBackOnNamesAndRedirects() throws Exception {
        Sample.start(Sample.mainFolder(tmp.getRoot()));
        String found = "<a href='mapaocorrencia.php?s=%d'>";
        Sample.serve("wiki/wiki/Cathartes_aura", String.format(found, 1));
        // The result is kept in OpenBird.refwiki, as the next call with other names shows, so it
        // is cleared before each lookup that must reach the server.
        OpenBird.refwiki = null;
        assertEquals("1", Downloads.getrefwiki("Cathartes_aura", "urubu-de-cabeca-vermelha")); // the taxon
        assertEquals("1", Downloads.getrefwiki("x", "y")); // kept until a page is closed
        Sample.serve("wiki/wiki/sabia-d_agua", String.format(found, 2));
        OpenBird.refwiki = null;
        // sabia-dagua is fetched as sabia-d_agua, and that page name is left in
        // OpenBird.ppnamewiki.
        assertEquals("2", Downloads.getrefwiki("Nope", "sabia-dagua")); // the common name, cleaned
        assertEquals("sabia-d_agua", OpenBird.ppnamewiki);
        Sample.serve("wiki/wiki/tesourao", String.format(found, 3));
        OpenBird.refwiki = null;
        assertEquals("3", Downloads.getrefwiki("Nope", "fragata")); // the name before the CBRO change
        // The .redirect file names ave-dagua, which is then fetched in the same d_ form, as
        // ave-d_agua.
        Sample.serve("wiki/wiki/garca-dagua.redirect", AveActivity.WIKI + "wiki/ave-dagua");
        Sample.serve("wiki/wiki/ave-d_agua", String.format(found, 4));
        OpenBird.refwiki = null;
        assertEquals("4", Downloads.getrefwiki("Nope", "garca-dagua")); // where the site redirects
        OpenBird.refwiki = null;
        assertNull(Downloads.getrefwiki("Nope", "nada"));
    }

    @Test
    public void mapgetSizeRules() throws Exception {
        OpenBird page = Sample.page(Sample.mainFolder(tmp.getRoot()), "bem-te");
        Downloads.DownloadMaps maps = new Downloads.DownloadMaps(page, true, "Pitangus_sulphuratus", "bem-te-vi");
        String url = Sample.serve("ave/m.gif", bytes(1500)).getName();
        url = Sample.web.url() + "ave/" + url;
        File def = new File(tmp.getRoot(), "NS.jpg");
        File got = new File(tmp.getRoot(), "got.gif");
        // Traced: countt goes 0, 1, 2, 3 over the -1, 1500, 1500 and 1400 calls; count stays 1
        // after the first fetch; the none.gif and page.png calls add nothing.
        maps.mapget(url, -1, def, got); // an error code: skipped
        assertEquals(0, (int) maps.countt);
        AveActivityTest.write(new File(tmp.getRoot(), "NS.gif"), "older suffix");
        maps.mapget(url, 1500, def, got); // new: fetched, the older suffix removed
        assertEquals(1500, def.length());
        assertFalse(new File(tmp.getRoot(), "NS.gif").exists());
        maps.mapget(url, 1500, def, got); // same size: not fetched again
        assertEquals(2, (int) maps.countt);
        assertEquals(1, (int) maps.count);
        maps.mapget(url, 1400, def, got); // size changed but the same file came: not new
        assertEquals(1, (int) maps.count);
        maps.mapget(Sample.web.url() + "ave/none.gif", 666, def, got); // unknown size, nothing got: not counted
        assertEquals(3, (int) maps.countt);
        File wa = new File(tmp.getRoot(), "WA.jpg");
        AveActivityTest.write(wa, "older map");
        Sample.serve("ave/page.png", bytes(1500));
        // page.png holds x text, not an image, so WA.jpg keeps its content and no WA.png is left.
        maps.mapget(Sample.web.url() + "ave/page.png", 666, wa, new File(tmp.getRoot(), "WA.png")); // an error page, no image: the stored map stays
        assertEquals("older map", read(wa));
        assertFalse(new File(tmp.getRoot(), "WA.png").exists());
        assertEquals(3, (int) maps.countt);
    }

    @Test
    public void fileDateAndSizeErrorCodes() throws Exception {
        Sample.start(Sample.mainFolder(tmp.getRoot()));
        File f = Sample.serve("ave/file.txt", bytes(10));
        // A whole-second time, as HTTP Last-Modified dates carry seconds only, so it can come back
        // unchanged.
        f.setLastModified(1_700_000_000_000L);
        assertEquals(1_700_000_000_000L, Downloads.getfiledate(Sample.web.url() + "ave/file.txt"));
        // -404 for a missing file, 0 when no connection is made.
        assertEquals(-404, Downloads.getfiledate(Sample.web.url() + "ave/none.txt"));
        assertEquals(0, Downloads.getfiledate("http://127.0.0.1:9/file.txt"));
        // Sizes: 10 bytes, then -1 for a missing file, -2 for a string that is no URL and -4 when
        // the connection fails.
        assertEquals(10, Downloads.getfilesize(Sample.web.url() + "ave/file.txt"));
        assertEquals(-1, Downloads.getfilesize(Sample.web.url() + "ave/none.txt"));
        assertEquals(-2, Downloads.getfilesize("nothing"));
        assertEquals(-4, Downloads.getfilesize("http://127.0.0.1:9/file.txt"));
    }
}
