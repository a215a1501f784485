package com.midefen.apps.ave;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An ImageButton that writes the short word of its android:text over the image it shows, so that
 * a button whose image is a plain shape still says what it is for.
 */
public class WordButton extends AppCompatImageButton {
	private final String word;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordButton(Context context, AttributeSet attr) {
		super(context, attr);
		TypedArray a = context.obtainStyledAttributes(attr, new int[]{android.R.attr.text});
		word = a.getString(0);
		a.recycle();
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(11 * getResources().getDisplayMetrics().density);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2f;
		// A white word in a black outline stays readable over every colour the image takes.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		canvas.drawText(word, getWidth() / 2f, y, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawText(word, getWidth() / 2f, y, paint);
	}
}
