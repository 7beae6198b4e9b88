/*
 * Stand-in for the WaveView library, which no registry reached here serves: a View that shows its
 * progress (0 to 100, full when new) as water filled from the bottom.
 */
package com.john.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
	private final Paint water = new Paint();
	private int progress = 100;
	
	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		water.setColor(Color.rgb(33, 150, 243));
		setBackgroundColor(Color.rgb(224, 224, 224));
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws a flat fill with no moving wave, unlike the library's animated wave.
		canvas.drawRect(0, getHeight() * (100 - progress) / 100f, getWidth(), getHeight(), water);
	}
}
