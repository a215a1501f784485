package com.midefen.apps.ave;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AveActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsTheBrList() throws Exception {
        AveActivity main = Sample.start(Sample.mainFolder(tmp.getRoot())).get();
        assertEquals("BR", ((TextView) main.findViewById(R.id.spinlist)).getText().toString());
        assertEquals("BR\nAves do Brasil (CBRO)\n10 species\n6 families",
                ((TextView) main.findViewById(R.id.outinfo)).getText().toString());
    }
}
