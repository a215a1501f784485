package com.midefen.apps.ave;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs the app in Robolectric on a fresh main folder filled from the sample
 * data, prints what the main screen shows and saves it as target/ave-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AveStart {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        System.out.println("List: " + ((TextView) main.findViewById(R.id.spinlist)).getText());
        System.out.println(((TextView) main.findViewById(R.id.outinfo)).getText());
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/ave-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved in " + png.getAbsolutePath());
    }
}
