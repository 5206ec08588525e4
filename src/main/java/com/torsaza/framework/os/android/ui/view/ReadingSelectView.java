/*
 * When enabled, paints a translucent horizontal line across the view's full width at a y offset
 * the caller supplies. The setters only store state and do not request a redraw, so a change
 * appears at the next draw of the view.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ReadingSelectView extends View {
	/**
	 * Public, static and mutable, so assigning it changes the line colour of every instance at its
	 * next draw.
	 */
	public static int SELECT_COLOR = Color.WHITE;
	private boolean showLine = false;
	private float drawY;
	public ReadingSelectView(Context context) {
		super(context);
	}
	
	public void setDrawLineY(float y){
		this.drawY=y;
	}
	
	public void setShowLineState(boolean showline){
		this.showLine=showline;
	}
	public boolean getShowLineState(){
		return this.showLine;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(showLine){
			Paint mPaint = new Paint();
			mPaint.setColor(SELECT_COLOR);
			mPaint.setStrokeWidth(10);
			// setAlpha runs after setColor, so alpha 70 of 255 (about 27% opacity) replaces the
			// colour's own alpha. The 10 px stroke is centred on drawY.
			mPaint.setAlpha(70);
			canvas.drawLine(0, drawY, getWidth(), drawY, mPaint);
		}
	}

}
