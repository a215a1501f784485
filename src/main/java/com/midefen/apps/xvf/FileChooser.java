package com.midefen.apps.xvf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from the extra "basedir". A picked file, or with "withfiles" false the current
 * folder, is returned with the extra "dir" holding its path and, unless "getcontent" is false, its
 * Uri as data. With "noselect", when not started for a result, the chooser only browses: a picked
 * file is opened for viewing instead.
 */
public class FileChooser extends Activity {
    File current;
    boolean withfiles, browseonly, getcontent;
    final ArrayList<File> entries = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        if (in.getBooleanExtra("fullscreen", false)) setTheme(R.style.MyTheme);
        else requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        withfiles = in.getBooleanExtra("withfiles", true);
        getcontent = in.getBooleanExtra("getcontent", true);
        browseonly = in.getBooleanExtra("noselect", false) && getCallingActivity() == null;
        String base = in.getStringExtra("basedir");
        current = new File(base != null ? base : Envirs.SD_DIR);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        path = new TextView(this);
        layout.addView(path);
        if (!withfiles) {
            Button select = new Button(this);
            select.setText("Select this folder");
            select.setOnClickListener(v -> choose(current));
            layout.addView(select);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, R.layout.optionsdialogitem, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(entries.get(position)));
        layout.addView(list);
        setContentView(layout);
        show(current);
    }

    void show(File dir) {
        current = dir;
        path.setText(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || withfiles) {
                    entries.add(f);
                    adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
    }

    void pick(File f) {
        if (f.isDirectory()) show(f);
        else if (browseonly) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setData(new SearchOut().getUriFromFile(this, getPackageName(), f));
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(view);
        } else choose(f);
    }

    void choose(File f) {
        Intent result = new Intent();
        result.putExtra("dir", f.getAbsolutePath());
        if (getcontent) result.setData(Uri.fromFile(f));
        setResult(RESULT_OK, result);
        finish();
    }
}
