/*
 * A TextView that draws one of three things according to its fields. When mode is above zero, it
 * draws a progress bar in the lower third, spanning the middle half of the width, filled by
 * done/total, with a glyph added once done equals total. Otherwise, when the first three entries
 * of counts add up to more than zero, it draws one centred glyph, chosen by whether counts[0] and
 * counts[1] are both positive. In every other case it draws as a plain TextView.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.widget.TextView;

public class CounterView extends TextView
{
	public GameActivity activity = null;
	public int[] counts = null;
	public Rect bounds = new Rect(0,0,0,0);
	public Rect textBounds = new Rect(0,0,0,0);
	public int total = 0;
	public int done = 0;
	public int mode = 0;
	public final Paint paint = new Paint();

	public CounterView(Context context)
	{
		super(context);
		this.setActivity((GameActivity)context);
	}

	public void setActivity(GameActivity activity)
	{
		this.activity = activity;
		this.paint.setAntiAlias(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			this.paint.setDither(true);
		}
		this.paint.setFilterBitmap(true);
		// setActivity must come after the activity's cardRenderer exists, since its typeface is
		// read here.
		this.paint.setTypeface(this.activity.cardRenderer.rankTypeface);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	/** Draws either a progress bar, a suit symbol or the plain text */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (this.isInEditMode())
		{
			super.onDraw(canvas);
			return;
		}

		if(this.mode > 0)
		{
			// Progress bar outline
			this.bounds.set(this.getWidth() * 1 / 4, this.getHeight() * 2 /3, this.getWidth() * 3 / 4, this.getHeight());
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(this.activity.cardRenderer.accentColor);
			this.paint.setStrokeWidth(this.getHeight() * 0.05f);
			canvas.drawRect(this.bounds, this.paint);
			// The fill width is the outline's, 1/2 of the view, times done/total. When total is 0,
			// the division gives NaN or infinity.
			this.bounds.set(this.getWidth() * 1 / 4, this.getHeight() * 2 / 3, this.getWidth() * 1 / 4 +(int)((this.getWidth() * 2 / 4) * (this.done / (float)this.total)), this.getHeight());
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(this.activity.cardRenderer.accentColor);
			canvas.drawRect(this.bounds, this.paint);
			// A full bar adds a glyph at 1.3 times the height, aligned to the right edge.
			if(this.done == this.total)
			{
				this.paint.setTypeface(this.activity.cardRenderer.rankTypeface);
				this.bounds.set(0,0,this.getWidth(),this.getHeight());
				this.bounds.set(0, 0, this.getWidth(),this.getHeight());
				this.paint.setTextSize(this.bounds.height() * 1.3f);
				this.paint.getTextBounds("O", 0, 1, this.textBounds);
				canvas.drawText("O", this.bounds.right -this.textBounds.width(), this.bounds.height(), this.paint);
			}
		}
		else if(this.counts != null)
		{
			// counts must have at least three entries.
			if(this.counts[0] + this.counts[1] + this.counts[2] > 0)
			{
				String suit = "M";
				if(this.counts[0] > 0 && this.counts[1] > 0)
				{
					// The second glyph is used only when the first two counts are both positive.
					suit = "N";
				}

				this.bounds.set(0,0,this.getWidth(), this.getHeight());
				int length = this.bounds.height();
				this.paint.setTypeface(this.activity.cardRenderer.rankTypeface);
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setTextSize(length * 1.2f);
				this.paint.setColor(this.activity.cardRenderer.accentColor);
				this.paint.getTextBounds(suit, 0, 1, this.textBounds);
				// Centred horizontally; dividing by 1.95 instead of 2 puts the baseline slightly
				// below the middle.
				canvas.drawText(suit, this.bounds.left + this.bounds.width() / 2 - this.textBounds.width() / 2, this.bounds.height() / 1.95f + this.textBounds.height() / 2, this.paint);
			}
			else
			{
				super.onDraw(canvas);
			}
		}
		else
		{
			super.onDraw(canvas);
		}
	}
}
