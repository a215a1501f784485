package com.midefen.apps.xvf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Text, file and dialog helpers shared by the app's screens.
 */
public class SearchOut {

    /**
     * Writes text as one line, appended or replacing the file, and tells the user okmsg or errmsg
     * when that message is not empty.
     */
    public boolean appendtofile(Context context, File file, boolean append, String text, String errmsg, String okmsg) {
        boolean ok;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, append), Envirs.MyEncoding)) {
            out.write(text + "\n");
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        String msg = ok ? okmsg : errmsg;
        if (msg != null && !msg.isEmpty()) info(context, msg);
        return ok;
    }

    public void info(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public String gettexto(AutoCompleteTextView texto) {
        return texto.getText().toString().trim();
    }

    /**
     * A pattern that matches() any text holding txt, ignoring case and accents.
     */
    public Pattern topat(String txt) {
        return Pattern.compile(".*" + Pattern.quote(antiaccents(txt)) + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    public String antiaccents(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    public void nomatch(TextView outinfo, String text) {
        outinfo.setText("No match for\n\"" + text + "\"");
        outinfo.setVisibility(View.VISIBLE);
    }

    /**
     * Colours the last len characters of the view's text with the colour "rrggbb".
     */
    public void coltext(TextView tv, int len, String rrggbb) {
        span(tv, len, new ForegroundColorSpan(Color.parseColor("#" + rrggbb)));
    }

    public void underline(TextView tv, int len) {
        span(tv, len, new UnderlineSpan());
    }

    private void span(TextView tv, int len, Object what) {
        CharSequence text = tv.getText();
        Spannable sp = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        sp.setSpan(what, Math.max(0, sp.length() - len), sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (sp != text) tv.setText(sp, TextView.BufferType.SPANNABLE);
    }

    /**
     * Prints the lines of index that hold a match of regex (case ignored) into out and returns how
     * many there were; with none, outinfo says so.
     */
    public String show(TextView out, TextView outinfo, File index, String regex) {
        Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(index), Envirs.MyEncoding))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (pat.matcher(line).find()) {
                    if (n++ > 0) sb.append("\n");
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            return "Error reading " + index.getAbsolutePath();
        }
        out.setText(sb);
        if (n == 0) nomatch(outinfo, regex);
        return n + " photos found";
    }

    public boolean StorageIsNotPrepared(Context context) {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's folder on the removable card when there is one, else on the primary storage.
     */
    public String getRemovableCardAppFiles(Context context) {
        File found = null;
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            if (found == null || Environment.isExternalStorageRemovable(dir)) found = dir;
        }
        return found == null ? Envirs.SD_DIR.replaceAll("/$", "") : found.getParent();
    }

    /**
     * Empties the cache folder, creating it when missing, and returns it.
     */
    public File cleanCacheDir(Context context) {
        File dir = context.getCacheDir();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.mkdirs();
        return dir;
    }

    public String firstgrep(String name, File file) {
        if (file == null || !file.isFile()) return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Envirs.MyEncoding))) {
            String line;
            while ((line = br.readLine()) != null) if (line.contains(name)) return line;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void viewHTML(Activity activity, String page, boolean fullscreen, boolean cancelable, boolean zoom, boolean javascript) {
        viewHTML(activity, page, fullscreen, true, cancelable, zoom, javascript);
    }

    /**
     * Shows an HTML text, or the asset page of that name, in a WebView dialog. The callers leave
     * the flags' meaning open; read here as: fullscreen theme, a title with the page name, closing
     * by back or a touch outside, zoom controls and JavaScript.
     */
    public void viewHTML(Activity activity, String page, boolean fullscreen, boolean title, boolean cancelable, boolean zoom, boolean javascript) {
        WebView wv = new WebView(activity);
        wv.getSettings().setBuiltInZoomControls(zoom);
        wv.getSettings().setJavaScriptEnabled(javascript);
        boolean html = page.trim().startsWith("<");
        if (html) wv.loadDataWithBaseURL("file:///android_asset/", page, "text/html", Envirs.MyEncoding, null);
        else wv.loadUrl("file:///android_asset/" + page);
        Dialog dial = fullscreen ? new Dialog(activity, R.style.MyTheme) : new Dialog(activity);
        if (title && !html) dial.setTitle(page.replaceAll("\\.html$", ""));
        else dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setCancelable(cancelable);
        dial.setContentView(wv);
        dial.show();
    }

    /**
     * Fills the dialog with a list of options and shows it; fullscreen hides the status bar.
     */
    public void optionsDialog(Dialog dial, String title, int icon, ListAdapter items, AdapterView.OnItemClickListener listener, boolean fullscreen) {
        dial.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        ListView lv = new ListView(dial.getContext());
        lv.setAdapter(items);
        lv.setOnItemClickListener(listener);
        dial.setTitle(title);
        dial.setContentView(lv);
        dial.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
        if (fullscreen && dial.getWindow() != null)
            dial.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dial.show();
    }

    /**
     * Paths of the files under dir (searched through its subfolders) whose path holds a match of
     * regex.
     */
    public ArrayList<String> grep(Context context, String regex, String dir) {
        ArrayList<String> found = new ArrayList<>();
        grep(Pattern.compile(regex), new File(dir), found);
        return found;
    }

    private void grep(Pattern pat, File dir, ArrayList<String> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) grep(pat, f, found);
            else if (pat.matcher(f.getPath()).find()) found.add(f.getPath());
        }
    }

    /**
     * Lets the user edit a text file in a dialog; Save writes it back.
     */
    public void QuickEdit(Context context, File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Envirs.MyEncoding))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append("\n");
        } catch (IOException e) {
            info(context, "Cannot read " + file.getAbsolutePath());
            return;
        }
        EditText edit = new EditText(context);
        edit.setText(sb.toString().trim());
        new AlertDialog.Builder(context).setTitle(file.getName()).setView(edit)
                .setPositiveButton("Save", (d, w) -> appendtofile(context, file, false, edit.getText().toString(), "Error saving " + file.getName(), file.getName() + " saved"))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The app's name and version followed by the device log, or why the log could not be read.
     */
    public String getLogcat(Context context, String pkg) {
        StringBuilder sb = new StringBuilder(pkg);
        try {
            sb.append(" ").append(context.getPackageManager().getPackageInfo(pkg, 0).versionName).append("\n\n");
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("\n\n");
        }
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
            }
        } catch (IOException e) {
            sb.append("No log: ").append(e.getMessage());
        }
        return sb.toString();
    }

    public String getRealPathFromURI(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return uri.getPath();
    }

    /**
     * A content URI for the file, served by the app's file provider (authority pkg.fileprovider).
     */
    public Uri getUriFromFile(Context context, String pkg, File file) {
        return FileProvider.getUriForFile(context, pkg + ".fileprovider", file);
    }
}
