/*
 * Settings screen that loads its entries from an XML resource in onCreate and wires listeners that
 * start folder and file choosers, update tasks, permission settings, map views and help pages.
 * Chosen values are written to the default SharedPreferences and copied into static fields of
 * AveActivity. Folder and track choices come back through onActivityResult, keyed by the request
 * codes 1, 2 and 3 used when the choosers were started. sumkey checks a stored folder path, shows
 * it as the summary and turns the rebuild-index entry on or off depending on whether the photo
 * folder can be written. onResume checks the folders again after the all-files permission is
 * granted.
 */
package com.midefen.apps.ave;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.Rebuildbusqtot;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

public class AvePreferences extends PreferenceActivity implements Rebuildbusqtot.OnRebuildFinished {

    /**
     * Set once in onCreate from Downloads.isConnected, which honours the wifionly setting (default
     * true). While it is false, updatething returns at once and no update task starts.
     */
    static Boolean isConnected = false;
    String fotofolder = null, dbad = null;
    static SharedPreferences ave_preferences;
    /**
     * Static so that the static setPref can reach them without an instance. They stay null until
     * onCreate assigns them.
     */
    static Preference prefu, prefd, prefm, prefg;
    Preference prefa, prefh, prefo, prefp, prefc, prefr, prefs, prefn;
    Context context;
    Resources res;
    SharedPreferences.Editor editor;
    final SearchOut SearchOut = new SearchOut();

    /**
     * Reads the path stored under the preference's own key and returns true only for an existing
     * directory. A null value, or one shorter than two characters, leaves the summary untouched
     * and returns false. For PHOTO_DIR it also records fotofolder and enables prefr. This means
     * prefr must already be assigned before sumkey is called on the photo preference.
     */
    protected boolean sumkey(Preference pref) {//  sets summary that is not updated by preferenceManager (name of chosen folder)
        String val = ave_preferences.getString(pref.getKey(), null);
        boolean ret = false, canwrite = false;
        if (val != null && val.length() > 1) {
            File dir = new File(val);
            if (dir.exists() && dir.isDirectory()) {
                canwrite = dir.canWrite();
                pref.setSummary(val);
                ret = true;
            } else pref.setSummary("  ##### ERROR! Folder does not exist:\n" + val);
        }
        // Only the photo folder controls the rebuild-index entry; a readable but non-writable
        // photo folder disables it and the result becomes false.
        if (pref.getKey().equals("PHOTO_DIR") && ret) {
            fotofolder = val;
            if (canwrite) {
                prefr.setEnabled(true);
                prefr.setSelectable(true);
            } else {
                prefr.setEnabled(false);
                prefr.setSelectable(false);
                info("ERROR: Photo folder not writable:\n\n" + val + "\n\nEither allow management of all files permission or change path.");
                // A false result here makes onActivityResult drop the PHOTO_DIR value it has just
                // saved.
                ret = false;
            }
        }
        if (val != null && !canwrite) pref.setSummary(val + "\n   #### ERROR: Folder not writable !!");
        return ret;
    }

    /**
     * True when the database address is unset, empty, or matches one of the two listed patterns,
     * meaning it must be replaced by AveActivity.AVEHP.
     */
    protected boolean correctdbad() {
        return dbad == null || dbad.isEmpty() || dbad.startsWith("http://author") || dbad.contains("maker.example/photo");
    }

    /**
     * Applies an address everywhere it is used: the field, AveActivity.DBADDRESS, the stored
     * preference and the summary. It then starts a database update check against the result, so
     * prefd must already be assigned.
     */
    protected void newdbad(String newValue) {
        dbad = newValue;
        // For example, an empty string typed in the dialog ends up as AveActivity.AVEHP.
        if (correctdbad()) dbad = AveActivity.AVEHP;
        AveActivity.DBADDRESS = dbad;
        editor = ave_preferences.edit();
        editor.putString("DBADDRESS", dbad);
        editor.apply();
        editor.commit();
        prefa.setSummary(dbad);
        updatething(true, prefd);
    }

    /**
     * The query flag is passed to UpdateApp unchanged. onCreate passes true, and the click
     * listeners pass false. The app entry also clears the WebView cache when query is false. The
     * database entry runs only for the bird class and for an address other than "-" or "none";
     * otherwise the entry is disabled. dbad is non-null here because onCreate replaces a null
     * address before either call.
     */
    public void updatething(Boolean query, Preference pref) {
        if (!isConnected) return;
        pref.setSummary("Checking for updates...");
        if (pref.getKey().equals("updateapp")) {
            new UpdateApp(this, "prefu", query, "ave.apk").execute();
            if (!query) new WebView(getApplicationContext()).clearCache(true);
        } else if (AveActivity.classisbird && !dbad.equals("-") && !dbad.equals("none"))
            new UpdateApp(this, "prefd", query, "aves_database;family-descriptions.txt;list-descriptions.txt;status-descriptions.txt").execute();
        else {
            pref.setEnabled(false);
            pref.setSummary("Update disabled");
        }
    }

    /**
     * Maps a tag such as "prefu" or "prefd" (the strings passed to UpdateApp) to its static
     * preference. An unknown tag, or a preference that is still null, is ignored. A null enable
     * value changes only the summary, for example setPref(null, "Done", "prefd").
     */
    public static void setPref(Boolean enable, String sum, String pr) {
        Preference pref;
        switch (pr) {
            case "prefd":
                pref = prefd;
                break;
            case "prefu":
                pref = prefu;
                break;
            case "prefg":
                pref = prefg;
                break;
            case "prefm":
                pref = prefm;
                break;
            default:
                return;
        }
        if (pref == null) return;
        if (enable != null) {
            pref.setEnabled(enable);
            pref.setSelectable(enable);
        }
        pref.setSummary(sum);
    }

    /**
     * Routes every message on this screen through SearchOut.info using the base context.
     */
    protected void info(String msg) {
        SearchOut.info(context, msg);
    }

    @Override
    public void updateimagefolder(SharedPreferences sharedPrefs) {
        AveActivity.PHOTO_DIR = new File(sharedPrefs.getString("PHOTO_DIR", AveActivity.PHOTO_DIR.getAbsolutePath()));
        Envirs.newEnvirs(AveActivity.PHOTO_DIR);
    }

    /**
     * Replaces the history with an empty set and the adapter with a single empty entry. The delete
     * entry stays disabled until onCreate finds history again.
     */
    protected void delhis() {
        AveActivity.history = new LinkedHashSet<>();
        AveActivity.histadapterarray = new String[]{""};
        AveActivity.histadapter = new ArrayAdapter<>(getBaseContext(), R.layout.autocompadapter, AveActivity.histadapterarray);
        prefh.setEnabled(false);
        prefh.setSelectable(false);
    }

    /**
     * Permission snapshot taken when the manager entry is clicked. It starts as true, so onResume
     * does nothing until the user has left for the settings page while lacking the permission.
     */
    boolean lastManagerPerm = true;

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || !data.hasExtra("dir")) return;
        String val = data.getStringExtra("dir");
        editor = ave_preferences.edit();
        if (requestCode == 1 && val != null) {// AVE dir
            File dir = new File(val);
            // A missing main folder is created; the warning appears only when mkdirs succeeds.
            if (!dir.exists() || !dir.isDirectory()) if (dir.mkdirs())
                info("WARNING! Folder didn't exist, created:\n" + val);
            // Writing .nomedia also tests whether the folder can be written. On failure an HTML
            // error page is shown, but the path is still saved below.
            File nomedia = new File(val, ".nomedia");
            if (!SearchOut.appendtofile(context, nomedia, false, ".", "", ""))
                SearchOut.viewHTML(this, "<html lang='pt'><body><font color='white'><center><u>ERRO!</u><br><br>Aparentemente voc&ecirc; n&atilde;o pode escrever na pasta<br><br>" + val +
                        ".<br><br>Esta pode ser uma restri&ccedil;&atilde;o do Android 4.4 e superiores em alguns aparelhos.<br>Por favor, escolha outra pasta principal, de pref&ecirc;rencia dentro do cart&atilde;o de mem&oacute;ria em<br><br>Android/data/com.midefen.apps.ave<br><br>ou na mem&oacute;ria interna.<br><br>" +
                        "Mas cuidado: esta pasta no cart&atilde;o ser? APAGADA ao desinstalar o AVE.<br><br>LEMBRE DE FAZER BACKUP DA PASTA PRINCIPAL PARA O SEU COMPUTADOR!</center></font></body></html>", AveActivity.fs, true, false, false);
            editor.putString("ORNITO_DIR", val);
            editor.apply();
            // Result code 1 tells the activity that opened this screen that settings changed; the
            // database entry then re-checks for the new folder.
            setResult(1);
            sumkey(prefo);
            AveActivity.ORNITO_DIR = dir;
            updatething(true, prefd);
        }
        if (requestCode == 2) {// Fotos dir
            // The path is saved before sumkey runs because sumkey reads it back from the
            // preferences.
            editor.putString("PHOTO_DIR", val);
            editor.apply();
            // On success, Envirs and the photo index are rebuilt using fotofolder, which sumkey
            // has just set.
            if (sumkey(prefp)) {
                Envirs.newEnvirs(val);
                new Rebuildbusqtot(this, fotofolder, false).execute();
            } else {
                // Putting null removes the key, so the next sumkey finds no value and leaves the
                // summary alone.
                editor.putString("PHOTO_DIR", null);
                editor.apply();
            }
        }
        if (requestCode == 3) {
            // Code 3 opens the picked track file in ViewMap.
            Intent fc = new Intent(context, ViewMap.class);
            fc.putExtra("track", val);
            startActivity(fc);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        context = getBaseContext();
        ave_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The theme is set before super.onCreate so the preference views are created with it.
        if (AveActivity.fs) setTheme(com.midefen.apps.xvf.R.style.MyTheme);
        dbad = AveActivity.DBADDRESS;
        // Checked once per creation; the result decides the update, cache and map entries set up
        // below.
        isConnected = Downloads.isConnected(this, ave_preferences.getBoolean("wifionly", true));
        res = context.getResources();
        super.onCreate(savedInstanceState);
        preventScreenLock.on(this, AveActivity.ALLOWROTATION);
        addPreferencesFromResource(R.xml.avepreferences);
        // Defaults to the removable card's app-files path plus "/files". A missing folder only
        // triggers a warning; nothing is created.
        File ornitodir = new File(ave_preferences.getString("ORNITO_DIR", SearchOut.getRemovableCardAppFiles(context) + "/files"));
        if (!ornitodir.exists() || !ornitodir.isDirectory()) info("Main Folder does not exist!!\nPlease fix it.");
        prefu = findPreference("updateapp");
        prefu.setOnPreferenceClickListener(preference -> {
            updatething(false, prefu);
            return false;
        });
        prefd = findPreference("updatedbs");
        // A manual database update also sets result 1, so the caller knows the data may have
        // changed.
        prefd.setOnPreferenceClickListener(preference -> {
            updatething(false, prefd);
            setResult(1);
            return false;
        });
        prefa = findPreference("DBADDRESS");
        // Replaces an unset or matching address at startup; this also starts the prefd update
        // check.
        if (correctdbad()) newdbad(AveActivity.AVEHP);
        else prefa.setSummary(dbad);

        // newdbad does the substitution and saving for typed values.
        prefa.setOnPreferenceChangeListener((preference1, newValue) -> {
            newdbad((String) newValue);
            return true;
        });
        updatething(true, prefu);
        updatething(true, prefd);
        // The category title tells the user whether online functions are available.
        PreferenceCategory p = (PreferenceCategory) findPreference("updatescat");
        if (!isConnected) p.setTitle(res.getString(R.string.wwwnc));
        else p.setTitle(res.getString(R.string.www));
        prefo = findPreference("ORNITO_DIR");
        // On the main folder this only sets the summary, because the prefr toggle applies only to
        // PHOTO_DIR.
        sumkey(prefo);
        prefo.setOnPreferenceClickListener(preference -> {
            final Intent fc = new Intent(context, FileChooser.class);
            fc.putExtra("basedir", SearchOut.getRemovableCardAppFiles(context));
            fc.putExtra("withfiles", false);
            fc.putExtra("fullscreen", AveActivity.fs);
            startActivityForResult(fc, 1);
            return false;
        });

        prefn = findPreference("manager");
        // The all-files access permission exists only from Android 11 (API 30), so on older
        // systems the entry is removed from its category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            prefn.setSummary(res.getString(R.string.managerno));
            ((PreferenceCategory) findPreference("perms")).removePreference(prefn);
        } else {
            prefn.setOnPreferenceClickListener(preference -> {
                // Remembers whether the permission was already held, so onResume can detect a new
                // grant.
                lastManagerPerm = Environment.isExternalStorageManager();
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                return true;
            });
            prefn.setSummary(res.getString(Environment.isExternalStorageManager() ? R.string.managersi : R.string.managerno));
        }
        findPreference("otherperms").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            return true;
        });
        prefs = findPreference("speciallists");
        prefs.setSummary(ave_preferences.getString(prefs.getKey(), null));
        prefs.setOnPreferenceChangeListener((preference, newValue) -> {
            editor = ave_preferences.edit();
            editor.putString("speciallists", (String) newValue);
            editor.apply();
            preference.setSummary((String) newValue);
            // Spaces are stripped for AveActivity, so "A, B" becomes "A,B", while the summary
            // keeps the typed text.
            AveActivity.COLOREDLISTS = newValue.toString().replaceAll(" ", "");
            return true;
        });
        prefh = findPreference("deletehistory");
        // The entry is enabled only when there is history to delete; otherwise it keeps the state
        // set in the XML.
        if (AveActivity.history.size() > 0) {
            prefh.setEnabled(true);
            prefh.setSelectable(true);
        }
        prefh.setOnPreferenceClickListener(preference -> {
            delhis();
            info("History deleted.");
            return true;
        });
        // Must be assigned before sumkey(prefp) below, which enables or disables it.
        prefr = findPreference("rebuildindex");
        prefr.setOnPreferenceClickListener(preference -> {
            new Rebuildbusqtot(AvePreferences.this, fotofolder, false).execute();
            return false;
        });
        prefp = findPreference("PHOTO_DIR");
        sumkey(prefp);
        prefp.setOnPreferenceClickListener(preference -> {
            final Intent fc = new Intent(context, FileChooser.class);
            fc.putExtra("withfiles", false);
            fc.putExtra("fullscreen", AveActivity.fs);
            startActivityForResult(fc, 2);
            return false;
        });
        findPreference("man").setOnPreferenceClickListener(preference -> {
            String manual = "AveManual.html";
            // Any language other than English gets the Portuguese manual.
            if (!Locale.getDefault().getLanguage().equals("en")) manual = "AveManual_pt.html";
            SearchOut.viewHTML(AvePreferences.this, manual, AveActivity.fs, true, false, false);
            return false;
        });
        prefc = findPreference("deletecache");
        // Available only when online. After one use it stays disabled for the rest of this screen.
        prefc.setEnabled(isConnected);
        prefc.setOnPreferenceClickListener(preference -> {
            new WebView(context).clearCache(true);
            info("Map cache deleted.");
            prefc.setEnabled(false);
            prefc.setSelectable(false);
            return true;
        });
        findPreference("import").setOnPreferenceClickListener(preference -> {
            Intent fc = new Intent(context, ImportList.class);
            startActivity(fc);
            return true;
        });

        prefg = findPreference("gotomap");
        // Shows the last altitude and accuracy when GPS is on, for example "Altitude: 850mts
        // (±12)".
        prefg.setSummary(AveActivity.GPSisON ? "Altitude: " + AveActivity.GPSAltitude_last + "mts (±" + AveActivity.GPSAccuracy_last + ")" : "GPS off");
        prefg.setOnPreferenceClickListener(preference -> {
            Intent fc = new Intent(context, ViewMap.class);
            startActivity(fc);
            return false;
        });

        prefm = findPreference("map");
        if (isConnected) prefm.setSummary("");
        prefm.setOnPreferenceClickListener(preference -> {
            String TracksDir = ave_preferences.getString("TracksDir", "none");
            // "none" is the default when no tracks folder was ever stored.
            if (TracksDir.equals("none") || !(new File(TracksDir)).isDirectory()) {
                info("Tracks directory\n" + TracksDir + "\nnot found");
                return false;
            }
            String[] alltracks = (new File(TracksDir).list((dir, name) -> name.matches("ave_[\\d-_]*.csv")));
            // list returns null on an I/O error, and an empty array when no file matches; both
            // show the no-tracks message.
            if (alltracks == null || alltracks.length <= 0) {
                info(res.getString(R.string.notracks));
                return false;
            }
            // Opens the file with the greatest name after sorting; of ave_1.csv and ave_2.csv, it
            // opens ave_2.csv.
            Arrays.sort(alltracks);
            Intent fc = new Intent(context, ViewMap.class);
            fc.putExtra("track", TracksDir + "/" + alltracks[alltracks.length - 1]);
            startActivity(fc);
            return false;
        });
        Preference pref = findPreference("mapany");
        if (isConnected) pref.setSummary("");
        pref.setOnPreferenceClickListener(preference -> {
            Intent fc = new Intent(context, FileChooser.class);
            fc.setAction(Intent.ACTION_GET_CONTENT);
            fc.putExtra("fullscreen", AveActivity.fs);
            fc.putExtra("basedir", AveActivity.TRACKS_DIR.getAbsolutePath());
            fc.putExtra("noselect", true);
            fc.putExtra("getcontent", false);
            // Uses request code 3 so the chosen file returns to onActivityResult and opens in
            // ViewMap.
            startActivityForResult(fc, 3);
            return false;
        });
        findPreference("omf").setOnPreferenceClickListener(preference -> {
            Intent fc = new Intent(context, FileChooser.class);
            fc.setAction(Intent.ACTION_GET_CONTENT);
            fc.putExtra("fullscreen", AveActivity.fs);
            fc.putExtra("basedir", AveActivity.ORNITO_DIR.getAbsolutePath());
            fc.putExtra("noselect", true);
            fc.putExtra("getcontent", false);
            // Browsing only: started without a request code, so no choice is returned.
            startActivity(fc);
            return false;
        });
        findPreference("dwn").setOnPreferenceClickListener(preference -> {
            Intent fc = new Intent(context, FileChooser.class);
            fc.setAction(Intent.ACTION_GET_CONTENT);
            fc.putExtra("fullscreen", AveActivity.fs);
            fc.putExtra("basedir", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            fc.putExtra("noselect", true);
            fc.putExtra("getcontent", false);
            startActivity(fc);
            return false;
        });
        pref = findPreference("maxgain");
        // The title includes the stored gain, defaulting to "15".
        pref.setTitle(context.getResources().getString(R.string.maxgain, ave_preferences.getString("maxgain", "15")));
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            editor = ave_preferences.edit();
            editor.putString("maxgain", (String) newValue);
            editor.apply();
            preference.setTitle(context.getResources().getString(R.string.maxgain, newValue));
            // The listener has already saved the value and updated the title. Returning false
            // stops the preference from storing the value itself.
            return false;
        });
        findPreference("about").setOnPreferenceClickListener(preference -> {
            SearchOut.viewHTML(AvePreferences.this, "About.html", AveActivity.fs, false, true, false, false);
            return false;
        });
        findPreference("logcat").setOnPreferenceClickListener(preference -> {
            String name = context.getPackageName();
            // Shares the log text from SearchOut.getLogcat through ACTION_SEND with an e-mail MIME
            // type.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, context.getResources().getString(R.string.logs));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Ave LogCat");
            intent.putExtra(Intent.EXTRA_TEXT, SearchOut.getLogcat(context, name));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"author@maker.example"});
            intent.setType("message/rfc822");
            startActivity(intent);
            return false;
        });
        findPreference("thanks").setOnPreferenceClickListener(preference -> {
            SearchOut.viewHTML(AvePreferences.this, "Thanks.html", AveActivity.fs, true, true, false);
            return false;
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the permission was missing at the last click and is held now. It
        // refreshes both folder summaries, because writability may have changed, and sets result
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !lastManagerPerm && Environment.isExternalStorageManager()){
            sumkey(prefo);
            sumkey(prefp);
            prefn.setSummary(res.getString(R.string.managersi));
            setResult(1);
        }
    }

}
