/*
 * List row that implements Checkable by restyling two child text views. Checked rows show a bold
 * yellow title and white description; unchecked rows show a normal green title and grey
 * description.
 */
package com.midefen.apps.ave;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean isChecked;

    public CheckableLinearLayout(Context kontext) {
        super(kontext);
    }

    public CheckableLinearLayout(Context kontext, AttributeSet attrs) {
        super(kontext, attrs);
    }

    /**
     * Looks up R.id.list1 and R.id.desc1 on every call, so the inflated layout must contain both.
     * The background is reset to black in both states.
     */
    public void setChecked(boolean ch) {
        isChecked = ch;
        TextView list1 = findViewById(R.id.list1);
        TextView desc1 = findViewById(R.id.desc1);
        setBackgroundColor(Color.parseColor("#000000"));
        if (ch) {
            list1.setTypeface(null, Typeface.BOLD);
            list1.setTextColor(Color.parseColor("#FFFF00"));
            desc1.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            list1.setTypeface(null, Typeface.NORMAL);
            list1.setTextColor(Color.parseColor("#6ABB51"));
            desc1.setTextColor(Color.parseColor("#CCCCCC"));
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Goes through setChecked so the styling always matches the flag.
     */
    public void toggle() {
        setChecked(!isChecked);
    }
}
