/*
 * Tests importing a text file of bird names as a user list. open starts the app, taps import in
 * the settings, launches ImportList with the intent that started and, given a file, returns it
 * through the chooser it opens. fill and importEnabled work on the latest dialog, whose first
 * child holds the name field as its second child and whose second child is the description field.
 * The tests check mylists.txt, mylists-descriptions.txt and the ImportedLists folder after a
 * finished import, after names not found, after a failed move and for a list that exists already.
 */
package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportListTest {
    /** ImportList keeps the main folder it first sees, as the app's process does: one folder for all. */
    static File root;

    File mainFolder() throws IOException {
        // The folder is made once and kept in the static root; deleting its aves folder keeps an
        // earlier test's files out of the next one.
        if (root == null) root = Files.createTempDirectory("import").toFile();
        Sample.delete(new File(root, "aves"));
        return Sample.mainFolder(root);
    }

    ImportList open(File dir, File names) {
        AveActivity main = Sample.start(dir).get();
        AvePreferences settings = UpdateAppTest.settings(main);
        UpdateAppTest.tap(settings, "import");
        ImportList imp = Robolectric.buildActivity(ImportList.class, Sample.started(settings, ImportList.class)).setup().get();
        if (names == null) return imp;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        ((TextView) layout.getChildAt(2)).performClick();
        Intent chooser = shadowOf(imp).getNextStartedActivityForResult().intent;
        assertEquals(dir.getAbsolutePath(), chooser.getStringExtra("basedir"));
        shadowOf(imp).receiveResult(chooser, Activity.RESULT_OK, Sample.choose(imp, chooser, names.getName()));
        return imp;
    }

    static void fill(String name, String description) {
        LinearLayout layout = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) ((LinearLayout) layout.getChildAt(0)).getChildAt(1)).setText(name);
        // A null description leaves that field as it is.
        if (description != null) ((EditText) layout.getChildAt(1)).setText(description);
    }

    static boolean importEnabled() {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void importMergesIntoTheUserListsAndOffersTheList() throws Exception {
        File dir = mainFolder();
        // bem-te-vi sits in JD and QT on two lines; after the import it is one line with JD,QN,QT
        // in alphabetical order.
        AveActivityTest.write(new File(dir, "mylists.txt"), "bem-te-vi;JD\nbem-te-vi;QT\nema;JD\n");
        File names = new File(dir, "garden.txt");
        // A common name, a scientific name, a blank line and an English name: the blank line adds
        // nothing, and the rest become bem-te-vi, saira-sete-cores and sabia-barranco.
        AveActivityTest.write(names, "bem-te-vi\nTangara seledon\n\nPale-breasted Thrush\n");
        ImportList imp = open(dir, names);
        fill("G", "Meu quintal");
        assertFalse(importEnabled()); // a name needs 2 characters
        fill("QN", null);
        ((EditText) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1)).setText("");
        assertFalse(importEnabled()); // and a description
        fill("QN", "Meu quintal");
        assertTrue(importEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.waitFor(imp::isFinishing);
        String lists = DownloadsTest.read(new File(dir, "mylists.txt"));
        assertTrue(lists, lists.contains("bem-te-vi;JD,QN,QT"));
        assertTrue(lists, lists.contains("ema;JD"));
        assertTrue(lists, lists.contains("saira-sete-cores;QN"));
        assertTrue(lists, lists.contains("sabia-barranco;QN"));
        // The former mylists.txt is kept in ImportedLists as mylists.txt.old, and the names file
        // is moved there.
        assertEquals("bem-te-vi;JD\nbem-te-vi;QT\nema;JD\n", DownloadsTest.read(new File(dir, "ImportedLists/mylists.txt.old")));
        assertTrue(new File(dir, "ImportedLists/garden.txt").isFile());
        assertFalse(names.exists());
        assertEquals("QN;Meu quintal\n", DownloadsTest.read(new File(dir, "mylists-descriptions.txt")));
        assertTrue(AveActivity.lists.contains("QN"));
    }

    @Test
    public void unknownNamesAreListedAndNothingIsWritten() throws Exception {
        File dir = mainFolder();
        File names = new File(dir, "garden.txt");
        AveActivityTest.write(names, "bem-te-vi\nnot a bird\n");
        ImportList imp = open(dir, names);
        fill("QN", "Meu quintal");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The one name not found is listed in a notice; nothing is written, the names file stays,
        // and ImportList stays open.
        Sample.waitFor(() -> "1 names not found for list QN".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("not a bird\n\n"));
        assertFalse(new File(dir, "mylists.txt").exists());
        assertTrue(names.exists());
        assertFalse(imp.isFinishing());
        // Ok reopens the import; the file fixed, it goes in under another name, and only that one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the latest dialog has a custom view, which is the reopened import dialog and
        // not the notice.
        Sample.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null);
        AveActivityTest.write(names, "bem-te-vi\n");
        fill("QM", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.waitFor(imp::isFinishing);
        assertEquals("bem-te-vi;QM\n", DownloadsTest.read(new File(dir, "mylists.txt")));
        // The rejected QN import left no bird in list QN.
        assertFalse(AveActivity.birds.stream().anyMatch(b -> b.lists.contains("QN")));
    }

    @Test
    public void anImportThatCannotBeMovedKeepsTheUserLists() throws Exception {
        File dir = mainFolder();
        AveActivityTest.write(new File(dir, "mylists.txt"), "ema;JD\n");
        File names = new File(dir, "garden.txt");
        AveActivityTest.write(names, "bem-te-vi\n");
        new File(dir, "ImportedLists/garden.txt/kept").mkdirs(); // the name is taken there by a folder
        ImportList imp = open(dir, names);
        fill("QN", "Meu quintal");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import still finishes, but the move into ImportedLists failed, so mylists.txt keeps
        // ema;JD and the names file stays.
        Sample.waitFor(imp::isFinishing);
        assertEquals("ema;JD\n", DownloadsTest.read(new File(dir, "mylists.txt")));
        assertTrue(names.exists());
    }

    @Test
    public void anExistingListKeepsItsDescription() throws Exception {
        File dir = mainFolder();
        File names = new File(dir, "cerrado.txt");
        AveActivityTest.write(names, "ema\n");
        open(dir, names);
        AlertDialog importer = ShadowAlertDialog.getLatestAlertDialog();
        fill("CE", null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog(); // "List CE already exists"
        assertEquals("List CE already exists", String.valueOf(shadowOf(notice).getTitle()));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.waitFor(() -> !notice.isShowing());
        // Closing the notice must not stack another import dialog: the notice is still the latest,
        // and the first importer stays shown.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog()); // no second import dialog over the first
        assertTrue(importer.isShowing());
        LinearLayout layout = (LinearLayout) shadowOf(importer).getView();
        // The field shows the existing description Cerrado and is disabled.
        assertEquals("Cerrado", ((EditText) layout.getChildAt(1)).getText().toString());
        assertFalse(layout.getChildAt(1).isEnabled());
        importer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Sample.waitFor(() -> new File(dir, "mylists.txt").exists());
        assertEquals("ema;CE\n", DownloadsTest.read(new File(dir, "mylists.txt")));
        // The list already has its description, so no description file is written; only
        // mylists.txt gains ema;CE.
        assertFalse(new File(dir, "mylists-descriptions.txt").exists());
    }
}
