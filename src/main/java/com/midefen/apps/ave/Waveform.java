/*
 * Draws a scrolling waveform, one bar per call to drawNewBar, into a fixed-size bitmap used as a
 * circular buffer. lastPosition is the next column to write and wraps to 0 at the end. onDraw
 * splits the bitmap at that column so the oldest bars appear on the left and the newest on the
 * right. When Register's play selection is narrower than the full width, it also darkens the area
 * outside the selection.
 */
package com.midefen.apps.ave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Arrays;

public class Waveform extends AppCompatImageView {
	/**
	 * One column per buffer, so a BufferSize of 4410 gives 300 columns.
	 */
	private final int widthBitmap = (int) (1323000f / Register.BufferSize);
	private final int heightBitmap = 80;
	private final Bitmap MyBitmap = Bitmap.createBitmap(widthBitmap, heightBitmap, Bitmap.Config.ARGB_8888);
	private final int[] transpixels = new int[heightBitmap];
	private final int[] whitepixels = new int[heightBitmap];
	Rect rectLbit, rectRbit, rectLdest, rectRdest;
	private int aux, height, width;
	private int top;
	private float proportionW = 1f;
	private Boolean firstLoopIsFinished = false;
	private int lastPosition = 0;
	Paint MyPaint = new Paint();

	public Waveform (Context context, AttributeSet attr) {
		super(context,attr);
		Arrays.fill(transpixels, 0);
		for (int i = 0; i < heightBitmap/2; i++) {
			// Hue rises 3 degrees per row toward the middle and is mirrored, so rows 0 and 79
			// share a hue and all 80 rows are filled.
			whitepixels[i] = Color.HSVToColor( new float[]{i*240f/heightBitmap,1,1} );
			whitepixels[heightBitmap - i -1] = whitepixels[i];
		}
		rectLbit = new Rect(0, 0, widthBitmap, heightBitmap);
		rectRbit = new Rect(0, 0, widthBitmap, heightBitmap);
		MyPaint.setStyle(Paint.Style.FILL);
		MyPaint.setColor(0x88000000);
	}
	
	int getWidthBitmap() {
		return widthBitmap;
	}
	
	synchronized void reset() {
		firstLoopIsFinished = false;
		MyBitmap.eraseColor(0x00000000);
		invalidate();
	}

	public void drawNewBar(final float tone) {
		// tone 1 gives top 0, a bar the full 80 rows high; tone 0.5 gives top 20, a 40-row bar
		// centered on the middle.
		top = (int) Math.abs((1.0f - tone) * heightBitmap / 2);
		// After the first wrap each column still holds an old bar, so it is cleared before the new
		// bar is drawn.
		if (firstLoopIsFinished) MyBitmap.setPixels(transpixels, 0, 1, lastPosition, 0, 1, heightBitmap);
		MyBitmap.setPixels(whitepixels, top, 1, lastPosition, top, 1, heightBitmap - top * 2);
		lastPosition++;
		if (lastPosition >= widthBitmap) {
			firstLoopIsFinished = true;
			lastPosition = 0;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		rectLdest = new Rect(0, 0, w, h);
		rectRdest = new Rect(0, 0, w, h);
		proportionW = (float) w / widthBitmap;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Example: 300 columns, lastPosition 100 and a 600-pixel view give aux 400. Columns 100 to
		// 300 fill 0 to 400, and columns 0 to 100 fill 400 to 600.
		aux = (int) (proportionW * (widthBitmap - lastPosition));
		rectLbit.right = lastPosition;
		rectRbit.left = lastPosition;
		rectLdest.right = aux;
		rectRdest.left = aux;
		canvas.drawBitmap(MyBitmap, rectLbit, rectRdest, null);
		canvas.drawBitmap(MyBitmap, rectRbit, rectLdest, null);
		if (Register.playProgressSelectionRight - Register.playProgressSelectionLeft < (Register.playProgressWidth - 10)) {
			canvas.drawRect(0,0,Register.playProgressSelectionLeft, height, MyPaint);
			canvas.drawRect(Register.playProgressSelectionRight,0,width, height, MyPaint);
		}
	}
}
