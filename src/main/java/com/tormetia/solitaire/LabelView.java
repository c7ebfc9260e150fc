/*
 * Draws a timer badge sized from the game layout's viewWidth. The badge is a translucent white
 * rounded rectangle with a dark rounded outline inset inside it. It shows the public seconds field
 * formatted by GameLayout.formatTime, with an "m" glyph in the card rank typeface at its left.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

public class LabelView extends View {

	// member variables
	private GameActivity activity;
	private final Rect textBounds = new Rect(0,0,0,0);
	private final RectF bounds = new RectF(0,0,0,0);
	private final Paint paint = new Paint();
	public int seconds = 0;
	
	public LabelView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * The context must be a GameActivity because of the cast. Edit mode skips it, and onDraw also
	 * returns early there, so layout previews never touch the activity.
	 */
	private void init(Context context) {
		if(!isInEditMode()) {
			activity = (GameActivity) context;
			
			setBackgroundColor(Color.TRANSPARENT);
			
			paint.setAntiAlias(true);
			if(Build.VERSION.SDK_INT>=14) paint.setDither(true);
			paint.setFilterBitmap(true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		 
		if(isInEditMode()) {
			super.onDraw(canvas);
			return;
		}
		
		paint.setTypeface(activity.cardRenderer.defaultTypeface);
		
		// Every draw looks up the GameLayout, which must be in the activity, and formats this
		// view's seconds as a time.
		String label = ((GameLayout)activity.findViewById(R.id.game_layout_id)).formatTime(seconds);
		
		paint.setTextSize((int)(((GameLayout)activity.findViewById(R.id.game_layout_id)).viewWidth*0.05f));
		paint.getTextBounds(label, 0, label.length(), textBounds);
		
		// draw label
		bounds.set(textBounds);
		bounds.left = 0;
		bounds.top=2;
		bounds.right=getWidth();
		bounds.bottom=getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(170, 255, 255, 255));
		canvas.drawRoundRect(bounds, bounds.height()*0.2f, bounds.height()*0.2f, paint);
		
		// Insets by 5% of the height horizontally and 2% vertically. For example, a height of 40
		// gives 2px and 0.8px. The stroke width then follows 3% of the view width.
		bounds.inset(getHeight()*0.05f, getHeight()*0.02f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(170, 10, 10, 10));
		paint.setStrokeWidth(getWidth()*0.03f);
		canvas.drawRoundRect(bounds, bounds.height()*0.2f, bounds.height()*0.2f, paint);
		
		// draw text
		paint.setTextSize((int)(((GameLayout)activity.findViewById(R.id.game_layout_id)).viewWidth*0.045f));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(170, 10, 10, 10));
		paint.getTextBounds(label, 0, label.length(), textBounds);
		// Starts the text at 24% of the inset width to leave room for the glyph. The baseline sits
		// at the vertical middle plus half the measured text height, which centres the digits.
		canvas.drawText(label, bounds.left+bounds.width()*0.24f , bounds.top+bounds.height()/2+textBounds.height()/2, paint);
		
		// draw "m" glyph in the rank typeface
		paint.setTypeface(activity.cardRenderer.rankTypeface);
		// The glyph starts at 3% of the width. Its baseline is 2px below the bottom minus 17% of
		// the bottom coordinate.
		canvas.drawText("m", bounds.width()*0.03f, bounds.bottom +2 - bounds.bottom*0.17f, paint);
		
		paint.setTypeface(null);
		
	}
	
	
}
