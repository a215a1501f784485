package com.midefen.apps.xvf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the pictures of the extra "files" (relative paths lie under Envirs.PHOTO_DIR), scaled
 * down when "createthumbs" is set. A long press deletes a picture after asking, and the result is
 * then 9: the list changed.
 */
public class Thumbs extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!getIntent().getBooleanExtra("showActionBar", true)) requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ArrayList<String> files = getIntent().getStringArrayListExtra("files");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = getIntent().getBooleanExtra("createthumbs", false) ? 4 : 1;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (files != null) for (String name : files) {
            File file = name.startsWith("/") ? new File(name) : new File(Envirs.PHOTO_DIR, name);
            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), opts));
            iv.setContentDescription(file.getName());
            iv.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle(file.getName()).setMessage("Delete this picture?")
                        .setPositiveButton(android.R.string.ok, (d, w) -> {
                            if (file.delete()) {
                                layout.removeView(iv);
                                setResult(9);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            });
            layout.addView(iv);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(layout);
        setContentView(sv);
    }
}
