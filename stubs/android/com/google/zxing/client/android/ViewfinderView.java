/*
 * Stand-in for zxing's Android ViewfinderView (not served by any package registry): the frame
 * the user aims the barcode into, drawn as a plain rectangle over the stand-in camera's view.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawColor(Color.DKGRAY);
		// zxing's own view takes this rectangle from its camera manager; this one uses fixed
		// fractions.
		canvas.drawRect(w / 8, h / 3, w - w / 8, h - h / 3, paint);
	}
}
