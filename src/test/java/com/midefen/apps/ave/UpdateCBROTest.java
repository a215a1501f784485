/*
 * Checks the one-off taxonomy update that runs when the app starts. A sample folder is seeded with
 * files and folders under old species names, a lists file and a local database, and a newer
 * database is offered at start. The assertions then check which files are moved, copied or left
 * alone, how list lines are rewritten and backed up, that the update will not run again, and that
 * the database is replaced.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCBROTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a whole file as UTF-8 text so its content can be compared with assertEquals.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void oneOffTaxonomyUpdateRunsAtStart() throws Exception {
        File dir = Sample.mainFolder(tmp.getRoot());
        AveActivityTest.write(new File(dir, "Thumbs/tesourao/501_WA1m.jpg"), "jpg");
        AveActivityTest.write(new File(dir, "Maps/tesourao/tesourao_NS.gif"), "gif");
        AveActivityTest.write(new File(dir, "Songs/tesourao/01_XC1.mp3"), "old");
        AveActivityTest.write(new File(dir, "Songs/fragata/01_XC2.mp3"), "new");
        AveActivityTest.write(new File(dir, "Songs/furriel/01_XC3.mp3"), "song");
        new File(dir, "Information/furriel").mkdirs();
        new File(dir, "MyTracks").mkdirs();
        new File(dir, "MySongs").mkdirs();
        AveActivityTest.write(new File(dir, "mylists.txt"), "tesourao;MY\nbem-te-vi;JD\nema\n");
        // Dates the local database early; the test later expects it to be replaced by the served
        // copy.
        new File(dir, "aves_database").setLastModified(1_000_000L);
        // The served database is the current one plus one Fregata row, so the final comparison
        // shows exactly which copy is in place.
        String db = new String(Files.readAllBytes(new File(dir, "aves_database").toPath()), StandardCharsets.UTF_8)
                + "Fregatidae;Fregata magnificens;Magnificent Frigatebird;fragata;LC;BR\n";
        Sample.start(dir, "ave/index.html", "home", "ave/aves_database", db);

        assertTrue(new File(dir, "Thumbs/fragata/501_WA1m.jpg").isFile()); // moved
        assertFalse(new File(dir, "Thumbs/tesourao").exists());
        assertTrue(new File(dir, "Maps/fragata/NS.gif").isFile()); // moved, then the old name stripped
        // Songs/fragata already holds a file, so the tesourao songs are not moved there.
        assertEquals("old", read(new File(dir, "Songs/tesourao/01_XC1.mp3"))); // a full target is left alone
        assertEquals("song", read(new File(dir, "Songs/furriel-do-norte/01_XC3.mp3"))); // copied...
        assertEquals("song", read(new File(dir, "Songs/furriel/01_XC3.mp3"))); // ...and kept
        assertTrue(new File(dir, "Information/furriel-do-norte").isDirectory());
        assertEquals("Split Caryothraustes canadensis", read(new File(dir, "Information/furriel/obs.txt")));
        // The line "ema" had no lists and comes back as "ema;".
        assertEquals("fragata;MY\nbem-te-vi;JD\nema;\n", read(new File(dir, "mylists.txt"))); // a line with no lists keeps none
        assertEquals("tesourao;MY\nbem-te-vi;JD\nema\n", read(new File(dir, "ImportedLists/mylists.txt.preupdate")));
        assertFalse(new UpdateCBRO().HasToExecute()); // once only
        // The database update finishes after start returns, so the test waits for the
        // old.aves_database backup before comparing.
        Sample.waitFor(() -> new File(dir, "old.aves_database").isFile()); // the databases are updated too
        assertEquals(db, read(new File(dir, "aves_database")));
    }
}
