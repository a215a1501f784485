/*
 * Main screen of a species field guide. A background task reads folder and option settings from a
 * properties file, optionally refreshes the data files, and then loads the database files, user
 * list additions and description maps into the shared static birds list. Searches, list choice,
 * the family listing and history all work on indexes into birds. Names print in the current
 * language column into out, and birdsout records the printed indexes in line order, so a tap on
 * the text maps back to a species. Preferences keep the language, list, font size and history
 * between runs: onPause writes them and the loader reads them back. GPS, music and recording
 * services are bound and unbound from buttons and lifecycle callbacks.
 */
package com.midefen.apps.ave;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.MyAsyncTask;
import com.midefen.apps.xvf.SearchOut;
import com.midefen.apps.xvf.preventScreenLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Implements GPSService.GPSListener so the GPS helper can recolour the GPS button through
 * updateColor.
 */
@SuppressWarnings("ALL")
public class AveActivity extends Activity implements GPSService.GPSListener {
    /**
     * Track file for this run inside TRACKS_DIR, named from the current timestamp by
     * chooseCurrentTrackFiles. It is handed to the GPS helper, and onDestroy deletes it when it
     * holds fewer than 80 bytes.
     */
    File CurrentTrack;
    /**
     * Companion file named like CurrentTrack, with a _REG suffix before the extension.
     */
    static File CurrentReg;
    TextView spinlist, out, outinfo;
    AutoCompleteTextView texto;
    Button buttonh, buttonl;
    ScrollView scrolltext;
    HorizontalScrollView scrolltexth;
    ProgressBar progressbar;
    /**
     * Index into birds of the species opened last; onActivityResult uses it to add that species to
     * the current list.
     */
    int currbird;
    /**
     * Name of the selected list; the loader falls back to BR when the saved name is not among the
     * loaded lists.
     */
    String currlist;
    /**
     * Family of the species opened last; it becomes the search text when the species popup returns
     * code 1 or 3.
     */
    String currfam;
    /**
     * Touch Y as a fraction of the out view height, 0 at the top and 1 at the bottom; multiplying
     * it by the line count gives the tapped line.
     */
    float longwhere;
    /**
     * Key/value settings read from ave_config.txt; when that file is absent, every setting keeps
     * its default.
     */
    final Properties ave_configs = new Properties();

    ImageButton buttonw, buttonc;
    ImageButton buttong, buttonr, buttons;
    ToggleButton buttonf;

    InputMethodManager imm;
    Context context;
    final SearchOut SearchOut = new SearchOut();

    /**
     * Holds indexes into birds in database order; loadlist rebuilds it and onActivityResult
     * appends to it.
     */
    ArrayList<Integer> birdslist = new ArrayList<>(); //current species list (current OfList)
    /**
     * Its order matches the printed lines, so a line number taken from a tap indexes straight into
     * it.
     */
    ArrayList<Integer> birdsout = new ArrayList<>(); //current output list, when output is species lines
    SortedSet<String> famslist = new TreeSet<>(); //current families list (current OfList), when output is family lines

    static SortedSet<String> lists = new TreeSet<>(); //list of lists
    Map<String, String> famsdesc = new HashMap<>(); //map for families refined descriptions
    static Map<String, String> listsdesc = new TreeMap<>(); //map for lists descriptions
    /**
     * Count of non-empty lines in the user lists file; added to birds.size() for progress updates
     * and for the saved totbirds maximum.
     */
    Integer userlistsnum = 0;
    Map<String, String> statdesc = new TreeMap<>(); //map for status descriptions (endangered, etc)
    /**
     * Button labels indexed by langind, which cycles 1 to 3; index 0 is never shown. onCreate
     * replaces entry 3 from resources.
     */
    final String[] langs={"","C","T","E"};
    /**
     * Column of Bird.lang that outadd prints: 1 common name, 2 scientific, 3 English.
     */
    static int langind = 1;
    static Boolean RECPerms = true; //booleans for app permissions
    static Boolean GPSPerms = true; //booleans for app permissions
    //paths
    static File DOWNS, CONFIG; //general dirs: downloads, configs
    static File USERLISTS, LISTS_DESCRIP, FAMS_DESCRIP, STAT_DESCRIP; //files
    static File THUMBS_DIR, SONGS_DIR, INFO_DIR, MAPS_DIR, TRACKS_DIR, REC_DIR; //dirs
    /**
     * Main data folder; PreLoadAll replaces it with the ORNITO_DIR preference when one is stored.
     */
    static File ORNITO_DIR = new File(Envirs.SD_DIR,"files");
    //URLs
    static String WIKI="https://www.wikiaves.com.br/";
    static String XENO="https://xeno-canto.org/species/";
    static String FLFO="https://photos.example/photo/";
    static String AVEHP="https://photos.example/ave/";
    /**
     * Overwritten from the DBADDRESS preference in PreLoadAll.
     */
    static String DBADDRESS=AVEHP;
    //photos dir
    static File PHOTO_DIR = Envirs.PHOTO_DIR;
    //preferences (for saving prefs):
    static SharedPreferences ave_preferences;
    static Integer fontsize;
    //historical list:
    static LinkedHashSet<Integer> history = new LinkedHashSet<>();
    static ArrayAdapter<Object> histadapter; //adapter for autocomptextview
    static String[] histadapterarray; //adapter for autocomptextview
    //other options
    static boolean classisbird = false;
    /**
     * Hex colour for species without mypic. The value FFFFFF turns that colouring off and also
     * hides the MY list from lists and from the popup's list text.
     */
    static String NOTMINECOLOR = "FFFFFF";
    /**
     * Colour applied to species belonging to any list named in COLOREDLISTS.
     */
    static String SPECIALLISTCOLOR = "D0FFCA";
    /**
     * Comma-separated list names from the speciallists preference, with spaces removed; loadlist
     * reads it again on each list change.
     */
    static String COLOREDLISTS;
    static String SHOWMYPOSITION = "true";
    /**
     * Prefix placed before ".*" and the search text in where().
     */
    static String ADDGREPAPATTERN = "";
    /**
     * fs turns on fullscreen handling, GPSisON mirrors the GPS state through gpsison, and
     * ALLOWROTATION comes from the allowrotation preference.
     */
    static boolean fs = false, GPSisON = false, ALLOWROTATION = false;
    Boolean mIsBound = false;
    static volatile Boolean isRecording = false;
    /**
     * Can be overridden by the MAXDOWN config key.
     */
    static Integer MAXDOWN = 8;
    /**
     * Warnings gathered while loading, partly on the background thread. onPostExecute shows one
     * alert per entry and then clears the list.
     */
    ArrayList<String> asyncdialog = new ArrayList<>();
    static HashMap<String, String> wikihashmap;
    /**
     * When/where string passed to the species and register popups; getWhenWhere fills it just
     * before each launch.
     */
    static String ww; //whenwhere
    /**
     * Set by the first back press, so the second one exits. Cleared by clean1 and by any tap on
     * the output.
     */
    Boolean backpressed = false;
    static int GPSAltitude_last,GPSAccuracy_last;
    /**
     * Allows PreLoadAll only one automatic trip to the settings screen when the main folder is
     * missing; a second miss ends the activity.
     */
    boolean alreadytriedsetornitodir = false;
    /**
     * Extension used for both track files.
     */
    String TrackFileType = "csv";


    //update own ornitodir from cbro website or do other updates.
    class LoadAll extends MyAsyncTask {
        /**
         * Shown by onProgressUpdate while the update runs and dismissed in onPostExecute; it stays
         * null when no update happened.
         */
        AlertDialog UpdateCBROandOtherStuff_dialog;
        /**
         * GPS defaults in milliseconds, metres and metres. The config file can override them, and
         * loadallconfigs writes the results to preferences.
         */
        int GPSUpdateTime = 120000;
        int GPSMinDistance = 10;
        int GPSMaxAccuracy = 100;

        public LoadAll(Activity activity) {
            super(activity);
        }

        /**
         * Has to run before loadalldbs. It sets DOWNS, CONFIG and the file and folder statics that
         * loading uses, and it reads ave_configs first because loadconfig falls back to those
         * entries.
         */
        void loadallconfigs() {
            DOWNS = new File(ORNITO_DIR, "Downloads"); //general downloads dir
            String cachedir = DOWNS + "/cache";
            // mkdirs also creates Downloads when it is missing; the result is not checked.
            new File(DOWNS, "cache").mkdirs();
            CONFIG = new File(ORNITO_DIR, "ave_config.txt");
            if (CONFIG.isFile()) {
                try (FileInputStream fis = new FileInputStream(CONFIG)) {
                    ave_configs.load(fis);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            USERLISTS = new File(ORNITO_DIR, "mylists.txt");
            LISTS_DESCRIP = loadconfig("list-descriptions.txt", "LISTS_DESCRIP", "List descriptions", false);
            FAMS_DESCRIP = loadconfig("family-descriptions.txt", "FAMS_DESCRIP", "Family descriptions", false);
            STAT_DESCRIP = loadconfig("status-descriptions.txt", "STAT_DESCRIP", "Status descriptions", false);
            THUMBS_DIR = loadconfig("Thumbs", "THUMBS_DIR", "Thumbnails", true);
            SONGS_DIR = loadconfig("Songs", "SONGS_DIR", "Songs", true);
            INFO_DIR = loadconfig("Information", "INFO_DIR", "Information", true);
            MAPS_DIR = loadconfig("Maps", "MAPS_DIR", "Maps", true);
            TRACKS_DIR = loadconfig("MyTracks", "TRACKS_DIR", "MyTracks", true);
            REC_DIR = loadconfig("MySongs", "REC_DIR", "MySongs", true);

            // Overrides apply only when the config file exists; otherwise these statics keep their
            // current values.
            if (CONFIG.isFile()) {
                // A non-integer value keeps the setting's default, with a warning.
                GPSUpdateTime = configint("GPSUpdateTime", 120000);
                GPSMinDistance = configint("GPSMinDistance", 10);
                GPSMaxAccuracy = configint("GPSMaxAccuracy", 100);
                NOTMINECOLOR = ave_configs.getProperty("NOTMINECOLOR", NOTMINECOLOR);
                ADDGREPAPATTERN = ave_configs.getProperty("ADDGREPAPATTERN", ADDGREPAPATTERN);
                SPECIALLISTCOLOR = ave_configs.getProperty("SPECIALLISTCOLOR", SPECIALLISTCOLOR);
                SHOWMYPOSITION = ave_configs.getProperty("SHOWMYPOSITION", SHOWMYPOSITION);
                fs = ave_configs.getProperty("FULLSCREEN", "false").equalsIgnoreCase("true");
                MAXDOWN = configint("MAXDOWN", MAXDOWN);
                FLFO = ave_configs.getProperty("FLFO", FLFO);
                // The PHOTO_DIR entry is used only when the current photo folder is missing, not a
                // directory or not traversable. The chosen path is also stored in preferences, so
                // PreLoadAll can restore it on the next start.
                if (!PHOTO_DIR.exists() || !PHOTO_DIR.isDirectory() || !PHOTO_DIR.canExecute()) {
                    if (ave_configs.getProperty("PHOTO_DIR") != null) {
                        PHOTO_DIR = new File(ave_configs.getProperty("PHOTO_DIR", PHOTO_DIR.getAbsolutePath()));
                        Envirs.newEnvirs(PHOTO_DIR);
                        SharedPreferences.Editor editor = ave_preferences.edit();
                        editor.putString("PHOTO_DIR", PHOTO_DIR.getAbsolutePath());
                        editor.apply();
                    }
                }
            }
            // Written even without a config file, so preferences hold either the configured GPS
            // values or their defaults.
            SharedPreferences.Editor editor = ave_preferences.edit();
        editor.putString("TracksDir", String.valueOf(TRACKS_DIR));
        editor.putString("CacheDir", cachedir);
        editor.putInt("GPSUpdateTime", GPSUpdateTime);
        editor.putInt("GPSMinDistance", GPSMinDistance);
        editor.putInt("GPSMaxAccuracy", GPSMaxAccuracy);
        editor.apply();
            // Depends on TRACKS_DIR, so it must follow the folder lookups.
            chooseCurrentTrackFiles();
        }

        /**
         * Example: GPSMinDistance=abc returns 10 and queues a warning. A missing key parses the
         * default's own string, so it returns def with no warning.
         */
        int configint(String name, int def) {
            try {
                return Integer.parseInt(ave_configs.getProperty(name, String.valueOf(def)));
            } catch (NumberFormatException e) {
                asyncdialog.add("Error in " + CONFIG.getAbsolutePath() + "\n\n" + name + ": " + e.getMessage());
                return def;
            }
        }

        /**
         * Lookup order is the default name inside ORNITO_DIR, then the path in the config entry
         * called name, then creation for folders. Creation uses the config path when one was
         * given, otherwise ORNITO_DIR/filename. Example: with no Thumbs folder and no THUMBS_DIR
         * entry, ORNITO_DIR/Thumbs is created and a "Successfully created" warning is queued. A
         * missing file returns null with a warning.
         */
        File loadconfig(String filename, String name, String descrip, Boolean isdir) {
            File envir = new File(ORNITO_DIR, filename);
            String type;
            if (isdir) type = " folder, ";
            else type = " file, ";
            String msg = "Missing "+descrip + type + "\n" + "\n" + filename + "\n" + "\n" + "inside the Main Folder.";
            if (isdir && envir.exists() && envir.isDirectory())
                return envir;
            if (!isdir && envir.exists() && envir.isFile())
                return envir;
            if (CONFIG.isFile()) {
                String prop = ave_configs.getProperty(name);
                if (prop!=null) {
                    envir = new File(prop);
                    if (isdir && envir.exists() && envir.isDirectory())
                        return envir;
                    if (!isdir && envir.exists() && envir.isFile())
                        return envir;
                }
            }
            if (isdir) {
                if (envir.mkdir()) {
                    asyncdialog.add(msg + "\n" + "\n" + "Successfully created.");
                    return envir;
                } else {
                    asyncdialog.add(msg + "\n" + "\n" + "Creation FAILED!!!");
                    return null;
                }
            } else {
                asyncdialog.add(msg + "\n" + "\n" + "Add your own or Update Databases.");
                return null;
            }
        }

        /**
         * Clears and refills birds and lists from scratch. Files are read in sorted name order and
         * lines in file order, so a species' index depends on both; saved history stores these
         * indexes.
         */
        void loadalldbs() {
            birds.clear();
            lists.clear();
            userlistsnum = 0;

            String[] dbss = ORNITO_DIR.list();
            if (dbss != null && dbss.length > 0) {
                Arrays.sort(dbss);
                for (String f : dbss) {
                    File file = new File(ORNITO_DIR, f);
                    // Only regular files whose names contain "database" are loaded, skipping names
                    // containing "old" and editor .swp files.
                    if (file.isFile() && f.contains("database") && !f.contains("old") && ! f.endsWith(".swp")) {
                        loaddbs(file);
                    }
                }

                //user-added lists:
                if (USERLISTS.exists()) {
                    // Collects the user-list names that match no species, for a single warning at
                    // the end.
                    StringBuilder msg1 = new StringBuilder();
                    try (FileInputStream fis = new FileInputStream(USERLISTS)) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(fis, Envirs.MyEncoding));
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.isEmpty()) continue;
                            userlistsnum++;
                            boolean birdfound = false;
                            // Line format is name[,more];list,list[;1]. Only the text before the
                            // first comma of the name field is compared: against the first comma
                            // part of lang[0] and lang[1], and against the whole of lang[2] and
                            // lang[3]. The first match wins.
                            String[] lp = line.split(";");
                            String name = lp[0].split(",")[0];
                            for (int i = 0; i < birds.size(); i++) {
                                String[] birdlang = birds.get(i).lang;
                                if (birdlang[0].split(",")[0].equals(name)
                                        || birdlang[2].equals(name)
                                        || birdlang[1].split(",")[0].equals(name)
                                        || birdlang[3].equals(name)) {
                                    birdfound = true;
                                    // A line without ";" adds no lists, but the species still
                                    // counts as found.
                                    TreeSet<String> newbirdlists = new TreeSet<>(Arrays.asList(lp.length > 1 ? lp[1].split(",") : new String[0]));
                                    birds.get(i).lists.addAll(newbirdlists);
                                    lists.addAll(newbirdlists);
                                    // mypic is set only when there are exactly three fields and
                                    // the third is "1".
                                    if (lp.length==3 && lp[2].equals("1"))  birds.get(i).mypic = true;
                                    break;
                                }
                            }
                            if (!birdfound) msg1.append("\n").append(lp[0]);
                            // Progress counts loaded species plus user lines and updates only on
                            // multiples of 5.
                            int pbnum=birds.size()+userlistsnum;
                            if (pbnum%5==0) progressbar.setProgress(pbnum);
                        }
                        if (msg1.length() > 0) asyncdialog.add(context.getResources().getString(R.string.NotInML, msg1.toString()));
                        br.close();
                    } catch (IOException e) {
                        String msg = "Error opening user lists file\n\n" + USERLISTS.getAbsolutePath();
                        asyncdialog.add(msg);
                    }
                }
                loaddesc(FAMS_DESCRIP,famsdesc);
                loaddesc(LISTS_DESCRIP,listsdesc);
                loaddesc(STAT_DESCRIP,statdesc); //endangered,vulnerable,etc
                loaddesc(new File(ORNITO_DIR,"mylists-descriptions.txt"),listsdesc);
            }


            // classisbird becomes true when the folder name, the first record's scientific name or
            // any list description suggests birds; with no species loaded it is true. No code here
            // sets it back to false, so a true value survives reloads.
            if (birds!=null && birds.size()>0) {
                String dirname=ORNITO_DIR.getName().toLowerCase(Locale.US);
                if (dirname.contains("ornitolog") || dirname.contains("aves") || dirname.contains("birds") || birds.get(0).lang[2].equals("Rhea americana")) {
                    classisbird=true;
                } else {
                    for (String desc : listsdesc.values()) {
                        desc=desc.toLowerCase(Locale.US);
                        if (desc.contains("aves") || desc.contains("birds") || desc.contains("cbro")) classisbird=true;
                    }
                }
            } else {
                classisbird = true;
            }
        }


        /**
         * Record format, ';'-separated: family; scientific; English name; common name; status;
         * comma-separated lists; optional subspecies; optional non-empty mypic flag.
         */
        void loaddbs(File db) {
            String error = "Error opening database file\n" + db.getAbsolutePath() + " !!";
            try (FileInputStream fis = new FileInputStream(db)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, Envirs.MyEncoding));
                String line;
                Bird bird;
                while ((line = br.readLine()) != null) {
                    String[] lp = line.split(";");
                    // Each record needs at least six fields. A shorter line throws
                    // ArrayIndexOutOfBoundsException, which stops reading this file but keeps the
                    // records already added.
                    SortedSet<String> llists=new TreeSet<>(Arrays.asList(lp[5].split(",")));
                    // The Bird constructor gets a plain copy of the common name from
                    // SearchOut.antiaccents as its fifth argument. The subspecies and mypic fields
                    // are optional: mypic is true for any non-empty eighth field.
                    birds.add(bird=new Bird(lp[0],lp[1],lp[2],lp[3],SearchOut.antiaccents(lp[3]),lp[4],llists,
                            lp.length >=7 ? lp[6]:"",
                            lp.length >=8 && lp[7].length()>0));
                    lists.addAll(llists);
                    // Progress equals the running species count across all files, matching the
                    // totbirds maximum set in onCreate.
                    progressbar.setProgress(birds.size());
                }
                br.close();
            } catch (IOException e) {
                asyncdialog.add(error);
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                asyncdialog.add( error+"\n\nFile corrupted??");
                e.printStackTrace();
            }
            // Runs after each file, so MY is removed from lists whenever NOTMINECOLOR holds the
            // off value FFFFFF.
            if (NOTMINECOLOR.equals("FFFFFF")) lists.remove("MY");
        }


        /**
         * Stores the first field as the key and the second as the value. A later put overwrites an
         * earlier key, so mylists-descriptions.txt, loaded last, overrides list-descriptions.txt.
         */
        void loaddesc(File descfile, Map<String, String> map) {
            if (descfile==null || !descfile.exists()) return;
            try (FileInputStream fis = new FileInputStream(descfile)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, Envirs.MyEncoding));
                String line;
                while ((line = br.readLine()) != null) {
                    String[] lp = line.split(";");
                    // Blank lines and lines without a ";value" part are skipped.
                    if (lp.length > 1) map.put(lp[0], lp[1]);
                }
                br.close();
            } catch (IOException e) {
                String msg="Error opening description file " + descfile.getAbsolutePath();
                asyncdialog.add(msg);
            }
        }

        /**
         * Needs lists filled first so the saved list can be checked. history comes from the
         * semicolon-joined index string that onPause writes, for example "12;5;40"; indexes beyond
         * birds stay in the set but are skipped wherever it is read.
         */
        void loadlastpreferences() {
            langind = ave_preferences.getInt("langind", 1);
            currlist = ave_preferences.getString("list", "BR");
            if (!lists.contains(currlist)) currlist = "BR";
            String last_hist = ave_preferences.getString("hist", null);
            if (last_hist != null && last_hist.length() > 0) {
                for (String i : last_hist.split(";")) history.add(Integer.parseInt(i));
            }
            fontsize = ave_preferences.getInt("fontsize", 26);
        }

        /**
         * currdate gives yyMMdd_kkmmss. With UseOneTrackPerDay, only the first six characters (the
         * yyMMdd part) are kept, so every run on the same day shares one track file and one
         * register file.
         */
        void chooseCurrentTrackFiles() {
            CharSequence currdatestr = currdate();
            if (ave_preferences.getBoolean("UseOneTrackPerDay",false)) {
                currdatestr=currdatestr.toString().substring(0, 6);
            }
            CurrentTrack = new File(TRACKS_DIR, "ave_" + currdatestr + "." + TrackFileType);
            CurrentReg = new File(TRACKS_DIR, "ave_" + currdatestr + "_REG." + TrackFileType);
        }


       /**
        * Runs on the UI thread after publishProgress in doInBackground. It shows the wait dialog
        * and, when connected (Wi-Fi only if wifionly is set), starts an UpdateApp for the database
        * and description files.
        */
       @Override public void onProgressUpdate() {
            AlertDialog.Builder builder = new AlertDialog.Builder(AveActivity.this)
                    .setMessage("Atualizando os arquivos do Ave para a última lista do CBRO.\nIsto pode levar vários minutos.\n\nPor favor:\n\nNÃO INTERROMPA O AVE\n\naté este diálogo desaparecer!")
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle("AGUARDE...");
            UpdateCBROandOtherStuff_dialog = builder.create();
           UpdateCBROandOtherStuff_dialog.show();
           ((TextView)UpdateCBROandOtherStuff_dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

           if (Downloads.isConnected(AveActivity.this, ave_preferences.getBoolean("wifionly", true))) {
               new UpdateApp(AveActivity.this, null, false, "aves_database;family-descriptions.txt;list-descriptions.txt;status-descriptions.txt").execute();
           }
       }


        /**
         * Order matters: configs first so the update check and the write test see the folders,
         * then the optional update, then the databases, then the saved preferences that depend on
         * the loaded lists.
         */
        @Override public void doInBackground() {
            UpdateCBRO updatecbro=new UpdateCBRO();
            loadallconfigs(); //load configs if online or not (updatecbro may not be executed)
            if (updatecbro.HasToExecute()) {
                final String external;
                File externaldir=getExternalFilesDir(null);
                if(externaldir!=null) {
                    external=", de preferência:<br><br>" + externaldir.getParent()+ "<br><br>";
                } else {
                    external=".";
                }
                // Writing .nomedia doubles as a write test. On failure an HTML error is shown on
                // the UI thread and the update is skipped, but loading still continues.
                if (!SearchOut.appendtofile(context, new File(ORNITO_DIR,".nomedia"),false, ".","","")) {
                    runOnUiThread(() -> SearchOut.viewHTML(AveActivity.this,
                            "<html lang='pt'><body><font color='white'><center><u>ERRO!</u><br><br>"
                                    +"Aparentemente voc&ecirc; n&atilde;o pode escrever na pasta principal,"
                                    +"e portanto n&atilde;o pode fazer atualiza&ccedil;&atilde;o para a lista CBRO dos seus arquivos."
                                    +"<br><br>Esta pode ser uma restri&ccedil;&atilde;o do Android 4.4 e superiores em alguns aparelhos."
                                    +"<br>Por favor, escolha outra pasta principal" + external
                                    +"Mas cuidado: esta pasta ser&aacute; APAGADA ao desinstalar o AVE."
                                    +"<br><br>LEMBRE DE FAZER BACKUP DA PASTA PRINCIPAL PARA O SEU COMPUTADOR!</center></font></body></html>"
                            ,fs,true,false,false)
                    );
                } else { //if can write in ornitodir
                    System.out.println("####----#### RUNNING UpdateCBRO ####----####");
                    publishProgress();
                    updatecbro.UpdateCBROandOtherStuff(context);
                }
            }

            loadalldbs();
            loadlastpreferences();
        }

        /**
         * Runs on the UI thread after loading. It applies the font size, language label and chosen
         * list, swaps the logo for the controls, refreshes history suggestions and then shows the
         * queued warnings.
         */
        @Override public void onPostExecute() {
            super.onPostExecute();
            if (UpdateCBROandOtherStuff_dialog != null) {
                UpdateCBROandOtherStuff_dialog.dismiss();
            }

            if (birds==null || birds.size()==0) {
                String msg = context.getResources().getString(R.string.ndfimf);
                asyncdialog.add(msg);
            }
            // fontsize is set by loadlastpreferences in doInBackground, so it is not null here.
            out.setTextSize(fontsize);
            outinfo.setTextSize(fontsize);
            buttonl.setText(langs[langind]);
            spinlist.setText(currlist);

            loadlist(currlist);
            findViewById(R.id.logo).setVisibility(View.GONE);
            findViewById(R.id.controls).setVisibility(View.VISIBLE);

            // The GPS button appears only when the device reports GPS as enabled; getWhenWhere
            // also checks this visibility.
            if (GPS.isDeviceGPSEnabled(context)) buttong.setVisibility(View.VISIBLE);

            reloadhistadapter();
            texto.requestFocus();
            showkeyboard();

            // Each warning gets its own dialog, so several warnings stack on top of each other.
            for (String msg: asyncdialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AveActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Configuration warning").setMessage(msg).setPositiveButton("I understood!",null);
                AlertDialog dialog=builder.show();
                ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                dialog.show();
            }
            asyncdialog.clear();
        }
    }


/**
 * One species record. lang holds four names: [0] accent-stripped copy of [1], [1] common name, [2]
 * scientific name, [3] English name.
 */
public static class Bird {
    String family;
    String[] lang = new String[4];
    String status;
    String ssp;
    boolean mypic;
    SortedSet<String> lists;
    /**
     * The parameter order differs from the lang index order, so callers pass scientific, English,
     * common and plain names in that sequence. mypic is unboxed, so it must not be null.
     */
    public Bird(String family,String scientific,String english,String common,String plain,String status,SortedSet<String>lists, String ssp, Boolean mypic) {
        this.family=family;
        lang[2]=scientific;
	    lang[3]=english;
        lang[1]=common;
        lang[0]=plain;
        this.status=status;
        this.lists=lists;
        this.mypic=mypic;
	    // Normalises subspecies separators, for example "a,b,  c" becomes "a, b, c".
	    this.ssp=ssp.replaceAll(", *",", ");
    }
}
/**
 * Shared store that list, output and history indexes all point into. Outside loadalldbs, entries
 * are only appended or replaced in place, so positions stay stable between reloads.
 */
static ArrayList<Bird> birds = new ArrayList<>(1900);


    /**
     * Cycles langind 1, 2, 3, 1 and reprints the current species lines in the new language; a
     * family listing is left as it is.
     */
    public void switchlang() { //switch language
        langind++;
        if (langind == langs.length) langind = 1;
        buttonl.setText(langs[langind]);
        reloadhistadapter();
        if (!buttonf.isChecked()) { //in case of not f, keep current families  listing
            // Copied first because clean1 empties birdsout and printbird refills it.
            ArrayList<Integer> birdsoutold = new ArrayList<>(birdsout);
            clean1();
            for (int j = 0; j < birdsoutold.size(); j++) printbird(birdsoutold.get(j));
        }
    }


    /**
     * Appends one name line, prefixed by a newline unless out is empty, then colours its last
     * aux.length() characters. A species in any COLOREDLISTS list gets SPECIALLISTCOLOR, and a
     * species without mypic then gets NOTMINECOLOR unless that is FFFFFF.
     */
    public void outadd(Bird b) {
        String aux=b.lang[langind];
        if (out.getText().length()>0) aux="\n"+aux;

        out.append(aux);
        if (COLOREDLISTS!=null && !COLOREDLISTS.isEmpty()) {
            for (String ll:COLOREDLISTS.split(",")) {
                if (b.lists.contains(ll)) SearchOut.coltext(out,aux.length(),SPECIALLISTCOLOR);
            }
        }
        if (!b.mypic && !NOTMINECOLOR.equals("FFFFFF")) SearchOut.coltext(out,aux.length(),NOTMINECOLOR);
    }
    /**
     * Printing and recording together keep birdsout aligned with the text lines.
     */
    public void printbird(int i) {
        outadd(birds.get(i));
        birdsout.add(i); //birdsout used to blink afterwards
    }


    /**
     * Rebuilds the text from birdsout and underlines the clicked line; birdsout itself is not
     * changed, because outadd does not touch it.
     */
    public void blinkbird(int clicked) {
        out.setText("");
        for (int i = 0; i < birdsout.size(); i++) {
            Bird b = birds.get(birdsout.get(i));
            outadd(b);
            if (i == clicked) SearchOut.underline(out, b.lang[langind].length());
        }
    }


    /**
     * Matches the SearchOut.topat pattern against the family, plain, English and scientific names
     * joined with no separators, across every species. One hit opens that species directly;
     * several hits report the count.
     */
    public void searchInAllDbs() {
        String txt = gettexto();
        if (txt.length() >= Envirs.MinCharsToSearch) {
            clean();
            Pattern pat=SearchOut.topat(txt);
            for (int brd=0;brd<birds.size();brd++) {
                Bird birdaux = birds.get(brd);
                if (pat.matcher(birdaux.family+birdaux.lang[0]+birdaux.lang[3]+birdaux.lang[2]).matches()) printbird(brd);
            }
            if (birdsout.size() == 0) {
                clean();
                SearchOut.nomatch(outinfo, txt);
            } else {
                hidekeyboard();
                if (birdsout.size() == 1) {
                    openbird(birdsout.get(0));
                } else {
                    info(birdsout.size() + " species found\nin all "+lists.size()+" databases");
                }
            }
        } else info(Envirs.AtLeast);
    }

    /**
     * Same matching as searchInAllDbs, but limited to the current list. It also leaves family mode
     * so taps map to species lines.
     */
    public void searchInList() {
        String txt = gettexto();
        if (txt.length() >= Envirs.MinCharsToSearch) {
            clean();
            buttonf.setChecked(false);
            Pattern pat=SearchOut.topat(txt);
            for (int i = 0; i < birdslist.size(); i++) {
                Bird birdaux = birds.get(birdslist.get(i));
                if (pat.matcher(birdaux.family+birdaux.lang[0]+birdaux.lang[3]+birdaux.lang[2]).matches()) printbird(birdslist.get(i));
            }
            if (birdsout.size() == 0) {
                clean();
                SearchOut.nomatch(outinfo, txt);
            } else {
                hidekeyboard();
                if (birdsout.size() == 1) {
                    openbird(birdsout.get(0));
                }
            }
        } else info(Envirs.AtLeast);
    }

    /**
     * Sorts birdsout by displayed name, using each name's position in a sorted copy. Identical
     * names get the same position, and Collections.sort is stable, so their order is kept. Only
     * runs on API 24 and above.
     */
    public void alphaorderbirds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            ArrayList<String>birdsoutsorted=new ArrayList<>();
            for (int i:birdsout) birdsoutsorted.add(birds.get(i).lang[langind]);
            birdsoutsorted.sort(Comparator.naturalOrder());
            Collections.sort(birdsout, Comparator.comparing(item -> birdsoutsorted.indexOf(birds.get(item).lang[langind])));
            out.setText("");
            for (int i:birdsout) outadd(birds.get(i));
            info(context.getResources().getString(R.string.alphasort));
        }
    }


    /**
     * Runs a text search in a plain file through SearchOut.show. The length check counts the
     * ADDGREPAPATTERN prefix and ".*" as well, so with an empty prefix and text "ab" the length is
     * 4.
     */
    public void where(File file) { //or busqall or busq
        if(file==null || !file.isFile()) {
            info("File "+(file==null?"null":file.getAbsolutePath())+"\nnot found.");
            return;
        }

        String msg, txt = ADDGREPAPATTERN+".*" + gettexto();
        if (txt.length() >= Envirs.MinCharsToSearch) {
            clean();
            hidekeyboard();
            String wheree="locally";
            // Compared by reference, so only the exact Envirs.BUSQALL_FILE object is reported as a
            // global search.
            if (file==Envirs.BUSQALL_FILE) wheree="globally";
            msg=SearchOut.show(out,outinfo,file,txt) +" (" + wheree + ")";
        } else msg= Envirs.AtLeast;
        info(msg);
    }


    /**
     * Uses the GPS service's when/where string only when the GPS button is visible, the service is
     * running and the string exists. Otherwise it uses the current time followed by three empty
     * comma-separated fields.
     */
    public void getWhenWhere() {
        gpsison();
        if (buttong.getVisibility()==View.VISIBLE && MyGPS != null && MyGPS.isGPSServiceOn() && MyGPS.MyGPSService.whenwhere != null) {
            ww = MyGPS.MyGPSService.whenwhere;
        } else {
            ww = GPSService.getTime(null)+",,,";
        }
    }


    public void openBirdAutoComp(String birdhis) {
        hidekeyboard();
        // History suggestions use column 0 in place of column 1 (see reloadhistadapter), so the
        // lookup compares against the same column.
        int l=langind; if (l==1) l=0;
        cleantexto(texto);
        int i=0;
        while (i<birds.size() && !birdhis.equals(birds.get(i).lang[l])) i++;
        openbird(i);
    }

    /**
     * Records the species in history, builds the display strings, then starts OpenBird with
     * request code 1; the result comes back in onActivityResult.
     */
    public void openbird(int brd) {
        currbird=brd;
        addhistory(brd);
        Bird b = birds.get(currbird);
        StringBuilder lsts = new StringBuilder();
        for (String l:b.lists) {
            // MY is left out of the list text when the not-mine colouring is off.
            if (NOTMINECOLOR.equals("FFFFFF") && l.equals("MY")) continue;
            if (lsts.length() > 0) lsts.append(", ");
            lsts.append(l);
        }
        currfam=b.family;
        String fam=currfam;
        if(famsdesc.containsKey(fam)) fam+=" ("+famsdesc.get(fam)+")";


        String stts=b.status;
        // A status with no description shows its code plus a marker; for example, "XX" becomes "XX
        // (missing description)".
        if (statdesc.containsKey(stts)) stts=statdesc.get(stts);
        else stts+=" (missing description)";
        getWhenWhere();

        Intent popup = new Intent(context, OpenBird.class);
        popup.putExtra("family", fam);
        popup.putExtra("pname", b.lang[1]);
        popup.putExtra("cname", b.lang[2]);
        popup.putExtra("iname", b.lang[3]);
        popup.putExtra("ppname", b.lang[0]);
        popup.putExtra("status", stts);
	    popup.putExtra("ssp", b.ssp);
        popup.putExtra("lsts", lsts.toString());
        popup.putExtra("currlist", currlist);
        popup.putExtra("mypic", b.mypic);
        popup.putExtra("classisbird", classisbird);
        popup.putExtra("inbr", b.lists.contains("BR"));
        // Only the part of the displayed name before its first comma is passed on.
        popup.putExtra("gpsname", SearchOut.antiaccents(b.lang[langind]).split(",")[0]);
        popup.putExtra("whenwhere", ww);
        startActivityForResult(popup, 1);
    }

    /**
     * With newline true, a line break follows "Parque Nacional" or "Parque Estadual" and extra
     * spaces collapse; for example, "Parque  Nacional da Serra" becomes "Parque Nacional\nda
     * Serra". A missing description gives a fixed marker text.
     */
    public String getlistdesc(String list, Boolean newline) {
        String msg=listsdesc.get(list);
        if (newline && msg!=null) msg=msg.replaceAll("Parque *(Nacional|Estadual) *","Parque $1\n");
        if (msg==null) msg="__MISSING DESCRIPTION__";
        return msg;
    }


    /**
     * History holds indexes that a reload can shift, so both the set and its saved preference are
     * cleared before loading again.
     */
    void reload() {
        findViewById(R.id.logo).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        history.clear();
        SharedPreferences.Editor editor = ave_preferences.edit();
        editor.putString("hist", null);
        editor.apply();
        PreLoadAll();
    }


    /**
     * Restores the photo folder, database address and main folder from preferences. It then either
     * starts LoadAll, opens settings once (request 2 calls back into this method), or ends the
     * activity.
     */
    public void PreLoadAll() {
        if (!PHOTO_DIR.exists() || !PHOTO_DIR.isDirectory()) {
            PHOTO_DIR=new File(ave_preferences.getString("PHOTO_DIR",PHOTO_DIR.getAbsolutePath()));
            Envirs.newEnvirs(PHOTO_DIR);
        }
        DBADDRESS=ave_preferences.getString("DBADDRESS",AVEHP);
        ORNITO_DIR = new File(ave_preferences.getString("ORNITO_DIR", ORNITO_DIR.getAbsolutePath()));
        if (!ORNITO_DIR.exists() || !ORNITO_DIR.isDirectory()) {
            // When storage is not ready, the activity ends without loading.
            if (SearchOut.StorageIsNotPrepared(context)) {
                onDestroy();
                finish();
            } else {
                if (!alreadytriedsetornitodir) {
                    alreadytriedsetornitodir=true;
                    gpsison();
                    startActivityForResult(new Intent(context, AvePreferences.class),2);
                } else {
                    info(context.getResources().getString(R.string.NoMainFolder));
                    finish();
                }
            }
        } else {
            File nomedia=new File(ORNITO_DIR,".nomedia");
            // Creates an empty .nomedia marker in the main folder when none exists.
            if(!nomedia.isFile()) SearchOut.appendtofile(context,nomedia,false,"","","");
            new LoadAll(this).execute();
        }
    }


    /**
     * Rebuilds birdslist and famslist for list lst. famslist ignores case, so "Abc" and "abc"
     * count as one family. The summary shows the name, description, species count and family
     * count.
     */
    public void loadlist(String lst) { //currlist already selected
        COLOREDLISTS =ave_preferences.getString("speciallists",null);
        if (COLOREDLISTS!=null) COLOREDLISTS=COLOREDLISTS.replaceAll(" ","");
        birdslist.clear();
        famslist = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < birds.size(); i++) {
            if (birds.get(i).lists.contains(lst)) {
                famslist.add(birds.get(i).family);
                birdslist.add(i);
            }
        }
        printoutinfo(lst + "\n" + getlistdesc(lst,true) + "\n" + birdslist.size() + " species" + "\n" + famslist.size() + " families");
    }


    /**
     * Removing and then adding moves an existing index to the end of insertion order, which the
     * history button reads as newest.
     */
    public void addhistory(Integer brd) {
        history.remove(brd);
        history.add(brd);
        reloadhistadapter();
    }

    public void statehist() {
        if (history==null || history.isEmpty()) {
            buttonh.setEnabled(false);
            buttonh.setTextColor(Color.parseColor("#774477"));
        } else {
            buttonh.setEnabled(true);
            buttonh.setTextColor(Color.parseColor("#ffd9ff"));
        }
    }


    /**
     * Builds sorted, unique names for the history entries in the current language, using column 0
     * for common names. An empty history gets one empty entry. A threshold of 1 shows suggestions
     * after the first character.
     */
    public void reloadhistadapter() {
        int i=langind;
        if (i==1) i=0;
        if (history.size()>0) {
            SortedSet<String> sorth = new TreeSet<>();
            for (int brd:history) {
                if (brd<birds.size()) sorth.add(birds.get(brd).lang[i]);
            }
            histadapterarray=sorth.toArray(new String[0]);
        } else {
            histadapterarray=new String[]{""};
        }

        histadapter=new ArrayAdapter<>(this,R.layout.autocompadapter,histadapterarray); //for autocompletion
        texto.setAdapter(histadapter);
        texto.setThreshold(1);
        statehist();
    }


    /**
     * Below API 30 it sets the fullscreen flag on the given window; from API 30 it hides the
     * status bars through the activity window's insets controller.
     */
    public  void fs(Window dialogWin) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            dialogWin.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            WindowInsetsController insetsController=getWindow().getInsetsController();
            if(insetsController!=null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        }
    }

    public void listbtnclick() {
        // The adapter shows lists in sorted order, and the click handlers map a position back to a
        // name through the same sorted array.
        final ArrayAdapter<String> adpt=new ArrayAdapter<>(this, R.layout.spinview, lists.toArray(new String[0]));
        final GridView gv=new GridView(this);
        gv.setNumColumns(4);
        gv.setAdapter(adpt);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(gv)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(context.getResources().getString(R.string.Chooselist));
        final AlertDialog dial=builder.create();
        gv.setOnItemClickListener((parent, v1, position, id) -> {
            currlist = lists.toArray(new String[0])[position];
            spinlist.setText(currlist);
            loadlist(currlist);
            dial.dismiss();
            String txt = gettexto();
            if (txt.length() >= Envirs.MinCharsToSearch) searchInList();
        });

        gv.setOnItemLongClickListener((parent, v1, position, id) -> {
            String list=lists.toArray(new String[0])[position];
            info(list+"\n"+getlistdesc(list,true));
            return true;
        });

        Window dialogWin=dial.getWindow();
        if (dialogWin!=null) dialogWin.setWindowAnimations(com.midefen.apps.xvf.R.style.AnimateDialog);
        // The layout size is set after show so the dialog spans the full width.
        dial.show();
        if (dialogWin!=null) {
            dialogWin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            if (fs) fs(dialogWin);
        }
    }


    public void showlistdesc() {
        final ListView listview = new ListView(this);
        listview.setSoundEffectsEnabled(true);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int i = 0; int pos=0;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        String l;

        // i counts rows in sorted order, so pos ends as the row of the current list.
        for (Iterator<String> it = lists.iterator(); it.hasNext(); i++) {
            l = it.next();
            HashMap<String, String> map = new HashMap<>();
            if (currlist.equals(l)) pos=i;
            map.put("list", l);
            map.put("desc", getlistdesc(l,false));
            mylist.add(map);
        }
        listview.setAdapter(new SimpleAdapter(this, mylist, R.layout.lists_row, new String[] {"list","desc"}, new int[] {R.id.list1, R.id.desc1}));
        final AlertDialog dial = new AlertDialog.Builder(this)
                .setView(listview)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(lists.size()+" "+context.getResources().getString(R.string.lists))
                .create();
        // Scrolls so the current list sits about three rows below the top, and marks it as
        // checked.
        listview.setSelection(pos-3);
        listview.setItemChecked(pos, true);
        listview.setOnItemClickListener((a, v, poss, id) -> {
            currlist = lists.toArray(new String[0])[poss];
            spinlist.setText(currlist);
            loadlist(currlist);
            dial.dismiss();
            String txt = gettexto();
            if (txt.length() >= Envirs.MinCharsToSearch) searchInList();
        });
        Window dialogWin=dial.getWindow();
        if (dialogWin!=null) dialogWin.setWindowAnimations(com.midefen.apps.xvf.R.style.AnimateDialog);
        dial.show();
        if (dialogWin!=null) {
            dialogWin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            if (fs) fs(dialogWin);
        }
    }


    /**
     * True only when a GPS helper exists, GPS is enabled and its service is running.
     */
    public void gpsison(){
        GPSisON=MyGPS!=null && MyGPS.isGPSEnabled() && MyGPS.isGPSServiceOn();
    }

    /**
     * Opens settings with request code 3; a result of 1 triggers a full reload in
     * onActivityResult.
     */
    public void MyTools() {
        hidekeyboard();
        gpsison();
        startActivityForResult(new Intent(context, AvePreferences.class),3);
    }

    public void MyExit() {
        onDestroy();
        finish();
    }
    //general helpers:
    public static CharSequence currdate() {
        return DateFormat.format("yyMMdd_kkmmss", System.currentTimeMillis());
    }
    public void info(String msg) {
        SearchOut.info(getBaseContext(), msg);
    }
    /**
     * Clears the output first, then shows msg in the info view at full width with no background.
     */
    public void printoutinfo(String msg) {
        clean();
        outinfo.getLayoutParams().width= ViewGroup.LayoutParams.MATCH_PARENT;
        outinfo.setBackgroundResource(0);
        outinfo.setText(msg);
        outinfo.setVisibility(View.VISIBLE);
    }
    public void hidekeyboard() { imm.hideSoftInputFromWindow(texto.getWindowToken(), 0); }
    public void showkeyboard() { imm.showSoftInput(texto, InputMethodManager.SHOW_IMPLICIT); }
    public String gettexto() { return SearchOut.gettexto(texto);}
    /**
     * Resets the output view and empties birdsout, so no stale line can be mapped by a later tap.
     */
    public void clean1() {
        out.setTypeface(null, Typeface.NORMAL);
        out.setTextColor(Color.WHITE);
        out.setGravity(Gravity.START);
        out.setText("");

        outinfo.setVisibility(View.GONE);
        outinfo.setText("");
        birdsout.clear();
        backpressed = false;
    }
    /**
     * Also scrolls both scroll views back to the top-left before resetting.
     */
    public void clean() {
        scrolltext.fullScroll(ScrollView.FOCUS_UP);
        scrolltexth.fullScroll(HorizontalScrollView.FOCUS_LEFT);
        clean1();
    }
    public static void cleantexto(AutoCompleteTextView tt) {if (tt!=null && tt.length()>0) tt.getText().clear();}

    /**
     * Returns to the start state: the input is emptied, the keyboard shown, and the info view
     * displays a semi-transparent background image with the clear button hidden.
     */
    public void clearsearch() {
        cleantexto(texto);
        showkeyboard();
        clean();
        outinfo.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
        outinfo.setBackgroundResource(com.midefen.apps.xvf.R.drawable.florit_foto_big);
        outinfo.getBackground().setAlpha(180);
        outinfo.setVisibility(View.VISIBLE);
        buttonc.setVisibility(View.INVISIBLE);
    }

    /**
     * Listener callback carrying a drawable resource id for the GPS button.
     */
    @Override
    public void updateColor(Integer colint) {
        buttong.setImageDrawable(ResourcesCompat.getDrawable(getResources(),colint, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? this.context.getTheme() : null));
    }


    /**
     * For request 1, results 1 and 3 search the current family, and any result above 1 adds the
     * current list to the opened species and to birdslist; only in-memory data changes here.
     * Request 2 restarts PreLoadAll, request 3 with result 1 reloads, and request 4 rereads
     * permissions.
     */
    @Override synchronized public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) { //OpenBird
            if (resultCode == 1 || resultCode == 3) { //do the family search on select fam (thru "filter" btn OR longpress family btn)
                texto.setText(currfam);
                searchInList();
                info(birdsout.size() + " members in " + currfam + " family");
            }
            if (resultCode > 1) {
                Bird b = birds.get(currbird);
                b.lists.add(currlist); //add to current birds map
                birds.set(currbird,b);
                birdslist.add(currbird);
            }
        }
        if (requestCode == 2) PreLoadAll();
        if (requestCode == 3 && resultCode == 1) reload();
        if (requestCode == 4) setPermsVars();
    }


    /**
     * Static so it persists across activity instances; set when the bound service connects.
     */
    static MusicService MyMusicService = null;


    GPS MyGPS = null;

    /**
     * Static connection shared by every bind and unbind call.
     */
    private static final ServiceConnection MusicServiceConnection = new ServiceConnection() { //identify one client
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MyMusicService = ((MusicService.LocalBinder)binder).getService();
        }
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    void doBindService() {
        bindService(new Intent(context, MusicService.class), MusicServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only when bound, then also stops the service object and drops the reference.
     */
    private void doUnbindService() {
        if (mIsBound) {
            unbindService(MusicServiceConnection);
            mIsBound = false;
        }
        if (MyMusicService!=null) { MyMusicService.onDestroy(); }
        MyMusicService=null;
    }

    /**
     * Without recording permission it shows the permission dialog; otherwise it opens Register
     * with a generic name and the current when/where.
     */
    public void reg() {
        if (!RECPerms) {
            noPerms("rec");
        } else {
            getWhenWhere();
            Intent popup = new Intent(context, Register.class);
            popup.putExtra("birdname", "ave");
            popup.putExtra("cname", "");
            popup.putExtra("iname", "");
            popup.putExtra("ppname1", "");
            popup.putExtra("IsPlaying", false);
            popup.putExtra("whenwhere", ww);
            startActivity(popup);
        }
    }



    ///////////////////// check permissions, start
    public void setPermsVars() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            RECPerms=(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            String perm = Manifest.permission.ACCESS_FINE_LOCATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) perm=Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            GPSPerms=(checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
        } else {
            RECPerms=true;
            GPSPerms=true;
        }
        buttong.setImageDrawable(ResourcesCompat.getDrawable(getResources(), !GPSPerms ? R.drawable.ic_action_location_found_disabled : R.drawable.ic_action_location_found, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? this.context.getTheme() : null));
        buttonr.setImageDrawable(ResourcesCompat.getDrawable(getResources(),!RECPerms ? R.drawable.voicerecorder_small_disabled : R.drawable.voicerecorder_small, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? this.context.getTheme() : null));
        ALLOWROTATION = ave_preferences.getBoolean("allowrotation",true);
    }

    /**
     * Granted results are 0 and denied are -1, so a non-zero sum means at least one permission is
     * missing. From API 33 the third slot asks for notifications in place of storage.
     */
    public void checkMMPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android M Permission check
            String[] perms=new String[3];
            perms[0]=Manifest.permission.RECORD_AUDIO;
            perms[1]=Manifest.permission.ACCESS_FINE_LOCATION;
            perms[2]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms[2]=Manifest.permission.POST_NOTIFICATIONS;
            if (checkSelfPermission(perms[0])+checkSelfPermission(perms[1])+checkSelfPermission(perms[2])!=0) {
                requestPermissions(perms, 1);
            }
        }
    }

    /**
     * Code 1 comes from checkMMPerms and code 2 from the background-location request in noPerms.
     * Fine location without background location leads to the explanatory dialog.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        setPermsVars();
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                noPerms("rec");
            } else if (!GPSPerms && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
                noPerms("gpsapi29_pre");
            }

        }
        if (requestCode == 2) {
            if (!GPSPerms) openAppSettings();
        }
    }

    /**
     * Uses request code 4, so returning from settings rereads permissions in onActivityResult.
     */
    public void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 4);
    }

    // simple alert dialog helps after permission deny/or set false:
    public void reportGPSPermsFalse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED) noPerms("gpsapi29_pre");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) noPerms("gpsapi29");
                else noPerms("gps");
            }
        }
    }

    /**
     * Unknown keys show "???" as title and message. The positive button asks for background
     * location (code 2) for gpsapi29_pre and opens the app settings for every other key.
     */
    public void noPerms(String what) {
        String msg="???", tit="???";
        Resources res=context.getResources();
        switch (what) {
            case "write":
                tit=res.getString(R.string.permwritetit);
                msg=res.getString(R.string.permwritemsg);
                break;
            case "rec":
                tit=res.getString(R.string.permrectit);
                msg=res.getString(R.string.permrecmsg);
                break;
            case "gps":
                tit=res.getString(R.string.permgpstit);
                msg=res.getString(R.string.permgpsmsg);
                break;
            case "gpsapi29":
                tit=res.getString(R.string.permgpsapi29tit);
                msg=res.getString(R.string.permgpsapi29msg);
                break;
            case "gpsapi29_pre":
                tit=res.getString(R.string.permgpsapi29pretit);
                msg=res.getString(R.string.permgpsapi29premsg);
                break;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(tit)
                .setMessage(msg)
                .setNegativeButton(res.getString(R.string.permno), (dialog, which) -> {})
                .setPositiveButton(res.getString(R.string.permsi), (dialog, which) -> {
                    if (what.equals("gpsapi29_pre")) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},2);
                    } else {
                        openAppSettings();
                    }
                })
                .show();

    }
    ///////////////////// check permissions, end



    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        if (keyCode==KeyEvent.KEYCODE_MENU) {
            MyTools();
            return true;
        }
        if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
            if (fontsize!=null && fontsize<32) {
                fontsize+=2;
                out.setTextSize(fontsize);
                outinfo.setTextSize(fontsize);
            }
            return true;
        }
        if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (fontsize!=null && fontsize>12) {
                fontsize-=2;
                out.setTextSize(fontsize);
                outinfo.setTextSize(fontsize);
            }
            return true;
        }
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            if (backpressed) { //backpressed global var to double exit
                onDestroy();
            } else {
                backpressed = true;
                info("Tap again to exit");
            }
            return false;
        }
        return false;
    }



    /**
     * Preferences must be read before anything else, and the views found before setPermsVars,
     * which sets button icons. PreLoadAll then starts loading in the background.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        ave_preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (fs) {
                setTheme(com.midefen.apps.xvf.R.style.MyTheme);
            }
        setContentView(R.layout.main);
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            context.getExternalFilesDir(null);
        }
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        langs[3]=context.getResources().getString(R.string.E);
        texto = findViewById(R.id.editText1);
        out = findViewById(R.id.outt);
        outinfo = findViewById(R.id.outinfo);
        buttonw = findViewById(R.id.button_w);
        buttong = findViewById(R.id.button_g);
        buttonr = findViewById(R.id.button_r);
        buttonc = findViewById(R.id.button_c);
        buttons = findViewById(R.id.button_s);
        buttonf = findViewById(R.id.button_f);
        buttonh = findViewById(R.id.button_h);
        buttonl = findViewById(R.id.button_l);
        spinlist = findViewById(R.id.spinlist);
        scrolltext = findViewById(R.id.scrollView1);
        scrolltexth = findViewById(R.id.scrollView1h);
        progressbar = findViewById(R.id.progressBar);
        // The progress maximum comes from the species-plus-user-lines total saved by the previous
        // onPause, and is 0 on the first run.
        progressbar.setMax((int)(ave_preferences.getLong("totbirds",0)));
        setPermsVars(); //app permissions
        checkMMPerms();

        preventScreenLock.on(this, ALLOWROTATION);

        PreLoadAll(); //load dbs+dirs+lists+lastvars+language

        if (Downloads.isConnected(this,ave_preferences.getBoolean("wifionly",true))) {
            new UpdateApp(this, null, true, "ave.apk").execute();
        }


        //other stuff
        if (PHOTO_DIR.exists() && PHOTO_DIR.isDirectory() && (Envirs.BUSQALL_FILE.exists() || Envirs.BUSQ_FILE.exists())) {
            buttonw.setOnClickListener(v -> {
                File busqfile = Envirs.BUSQ_FILE;
                if (Envirs.BUSQALL_FILE.exists()) {
                    busqfile = Envirs.BUSQALL_FILE;
                }
                where(busqfile);
            });
            buttonw.setOnLongClickListener(v -> {
                File busqfile = Envirs.BUSQALL_FILE;
                if (Envirs.BUSQ_FILE.exists()) {
                    busqfile = Envirs.BUSQ_FILE;
                }
                where(busqfile);
                return true;
            });
        } else {
            buttonw.setVisibility(View.GONE);
        }


        out.setOnTouchListener(new View.OnTouchListener() { // onTouchListener
            @Override public boolean onTouch(View v, MotionEvent event) {
                longwhere = (event.getY() / v.getHeight()); //get exact where (in % of pixel lines)
                if (event.getAction() == MotionEvent.ACTION_DOWN) return false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    backpressed=false;
                    if (buttonf.isChecked()) {
                        out.playSoundEffect(SoundEffectConstants.CLICK);
                        // In family mode, the tapped family becomes the search text for a search
                        // in the current list.
                        int line = (int) (famslist.size() * longwhere);
                        // A finger lifted outside the lines picks no family.
                        if (line < 0 || line >= famslist.size()) return true;
                        buttonf.setChecked(false);
                        String fam=(new ArrayList<>(famslist)).get(line);
                        texto.setText(fam);
                        searchInList();
                        info(birdsout.size() + " members in " + fam + " family");
                    } else {
                        if (birdsout.size() > 0) {
                            out.playSoundEffect(SoundEffectConstants.CLICK);
                            int line = (int) (birdsout.size() * longwhere); //pega exatamente linha
                            if (line < 0 || line >= birdsout.size()) return true;
                            // The tapped line is underlined only for outputs of fewer than 100
                            // lines before the species opens.
                            if (birdsout.size() < 100) {
                                blinkbird(line);
                            }
                            openbird(birdsout.get(line));
                        }
                    }
                }
                return true;
            }
        });


        spinlist.setOnLongClickListener(v -> {
            if (listsdesc!=null && !listsdesc.isEmpty()) {
                showlistdesc();
                return true;
            } else {
                return false;
            }
        });


        spinlist.setOnClickListener(v -> listbtnclick());

        buttonr.setOnClickListener(v -> reg());

        buttonl.setOnClickListener(v -> switchlang());

        buttonl.setOnLongClickListener(v -> {
            if (birdsout!=null && birdsout.size() > 1 ) alphaorderbirds();
            return true;
        });

        findViewById(R.id.mytoo).setOnClickListener(v -> MyTools());

        findViewById(R.id.myextt).setOnClickListener(v -> MyExit());

        buttong.setOnClickListener(v -> {if (!GPSPerms) reportGPSPermsFalse(); });
        // A long press walks through a state chain: missing permission explains why, no helper
        // creates and binds one, GPS disabled turns the button red, a running service is unbound,
        // and otherwise it binds again.
        buttong.setOnLongClickListener(but -> {
            if (!GPSPerms) {
                reportGPSPermsFalse();
                return true;
            } else if (MyGPS==null) {
                MyGPS=new GPS(AveActivity.this,context,CurrentTrack.getAbsolutePath());
                MyGPS.doBindService();
            } else if (!MyGPS.isGPSEnabled()) {
                updateColor(GPSService.GPSRed);
            } else if (MyGPS.isGPSServiceOn()) {
                MyGPS.doUnbindService();
            } else {
                MyGPS.doBindService();
            }
            return true;
        });

        // When checked, prints every family of the current list, one per line. A description adds
        // " (desc)", and coltext colours faux.length()+3 characters to cover the brackets and
        // space.
        buttonf.setOnClickListener(but -> {
            clean();
            if (buttonf.isChecked()) { //families listing
                cleantexto(texto);
                String nl="";
                for (String fam:famslist) {
                    out.append(nl+fam);
                    if(famsdesc.containsKey(fam)) {
                        String faux=famsdesc.get(fam);
                        if (faux!=null) {
                            out.append(" ("+faux+")");
                            SearchOut.coltext(out,faux.length()+3,"d2c02a");
                        }
                    }
                    nl="\n";
                }
                hidekeyboard();
            } else {
                showkeyboard();
            }
        });

        // Prints the history newest first by walking the insertion order backwards, skipping
        // indexes beyond birds.
        buttonh.setOnClickListener(v -> {
            buttonf.setChecked(false);
            cleantexto(texto);
            clean();
            LinkedList<Integer> list = new LinkedList<>(AveActivity.history);
            hidekeyboard();
            Iterator<Integer> it = list.descendingIterator();
            while (it.hasNext()) {
                Integer i=it.next();
                if (i<birds.size()) {
                    printbird(i);
                }
                    }
        });

        buttonh.setOnLongClickListener(v -> {
            buttonf.setChecked(false);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(context.getResources().getString(R.string.DeleteHistory))
                    .setMessage(context.getResources().getString(R.string.Areyousure))
                    .setPositiveButton(context.getResources().getString(R.string.Yes), (dialog, which) -> {
                        clearsearch();
                        // A new set replaces the old one; the stored preference is updated at the
                        // next onPause.
                        history = new LinkedHashSet<>();
                        reloadhistadapter();
                    }).setNegativeButton(context.getResources().getString(R.string.Cancel), null).show();
            return true;
        });

        buttons.setOnClickListener(v -> searchInList());
        buttons.setOnLongClickListener(v-> {
            searchInAllDbs();
            return true;
        });
        buttonc.setOnClickListener(v -> clearsearch());

        texto.setOnEditorActionListener((v, actionId, event) -> {
            searchInList();
            if(birdsout.size()>0) texto.dismissDropDown();
            return true;
        });

        texto.setOnItemClickListener((parent, view, pos, id) -> openBirdAutoComp((String) parent.getItemAtPosition(pos)));

        // The clear button shows once any text exists. The search and search-in-file buttons show
        // only at MinCharsToSearch characters or more.
        texto.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mr = texto.length() >= Envirs.MinCharsToSearch;
                buttonc.setVisibility(texto.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                buttons.setVisibility(mr ? View.VISIBLE : View.INVISIBLE);
                if (Envirs.BUSQALL_FILE.exists() || Envirs.BUSQ_FILE.exists())
                    buttonw.setVisibility(mr ? View.VISIBLE : View.INVISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Binds the music and recording service for the life of the screen; onResume binds again
        // when it is lost.
        doBindService(); //bind to rec-music service
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings may have replaced histadapter, so the input adapter and the history button
        // state are refreshed.
        if (MyMusicService==null || !mIsBound) doBindService();
        // Settings may have replaced histadapter when deleting the history.
        texto.setAdapter(histadapter);
        statehist();
    }

    /**
     * Saves state for the next start. History is stored as a semicolon-joined index string such as
     * "12;5;40", or null when empty.
     */
    @Override
    public void onPause() {
        super.onPause();
        hidekeyboard();
        SharedPreferences.Editor editor = ave_preferences.edit();
        editor.putInt("langind", langind);
        if (fontsize!=null) {
            editor.putInt("fontsize",fontsize);
        }

        editor.putString("list", currlist);
        editor.putLong("totbirds",birds.size()+userlistsnum);
        String hist = "";
        for (int brd : history) {
            hist += ";" + brd;
        }
        if (hist.length()>0) editor.putString("hist", hist.substring(1));
        else editor.putString("hist",null);
        editor.apply();
    }

    /**
     * Unbinds services, clears the cache, deletes a track file under 80 bytes and any .pcm
     * leftovers in REC_DIR, then moves the task to the background.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
        SearchOut.cleanCacheDir(context);
        if (MyGPS!=null) {
            MyGPS.doUnbindService();
            MyGPS=null;
        }
        if (CurrentTrack!=null && CurrentTrack.exists() && CurrentTrack.isFile() && CurrentTrack.length()<80) CurrentTrack.delete();
        if (REC_DIR != null && REC_DIR.exists()) {
            File[] fList = REC_DIR.listFiles();
            if (fList != null) for (File f : fList) {
                if (f.getName().endsWith("pcm")) {
                    f.delete();
                }
            }
        }
        moveTaskToBack(true);
    }

}
