/*
 * A Button that draws its own shape from one glyph of the rank typeface, first stroked in
 * lightColor and then filled in darkColor, shifted by 1% of the width. The label follows on top of
 * it. In sign-in style, the renderer's signInImage is drawn at the left, with the text to its
 * right in the default typeface. Otherwise the label is centred, filled in accentColor and then
 * outlined in black. In edit mode, both init and onDraw fall back to the plain Button.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.widget.Button;

/** Button drawn in terms of the card symbols */
public class OutlinedButton extends Button
{
	public GameActivity activity = null;
	public Rect viewBounds = new Rect(0,0,0,0);
	public Rect textBounds = new Rect(0,0,0,0);
	public final Paint paint = new Paint();
	/**
	 * Chooses the shape glyph and the label layout.
	 */
	public Boolean signInStyle = false;

	public OutlinedButton(Context context)
	{
		super(context);
		this.init(context);
	}

	public void init(Context context)
	{
		if (!this.isInEditMode())
		{
			this.activity = (GameActivity) context;
			// Makes sure onDraw runs even though the background is transparent.
			this.setWillNotDraw(false);
			this.paint.setAntiAlias(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				this.paint.setDither(true);
			}
			this.paint.setFilterBitmap(true);
			this.paint.setTypeface(this.activity.cardRenderer.rankTypeface);
			this.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/** Draws the symbol background and the button label */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (this.isInEditMode())
		{
			super.onDraw(canvas);
			return;
		}

		this.paint.setTypeface(this.activity.cardRenderer.rankTypeface);
		this.viewBounds.set(0, 0, this.getWidth(), this.getHeight());
		int length = this.viewBounds.height();
		// The stroke is 0.8% of the height.
		this.paint.setStrokeWidth(length * 0.008f);
		// A glyph of the rank typeface drawn as the button shape. The sign-in style uses a
		// different glyph.
		String shapeGlyph = "j";
		if(this.signInStyle)
		{
			shapeGlyph = "{";
		}

		this.paint.setStyle(Paint.Style.STROKE);
		// At 1.4 times the height, the glyph fills the button.
		this.paint.setTextSize(length * 1.4f);
		this.paint.setColor(this.activity.cardRenderer.lightColor);
		this.paint.getTextBounds(shapeGlyph, 0, 1, this.textBounds);
		canvas.drawText(shapeGlyph, this.viewBounds.left + this.viewBounds.width() / 2 - this.textBounds.width() / 2, this.viewBounds.top + this.viewBounds.height() / 2 + this.textBounds.height() / 2, this.paint);

		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setTextSize(length * 1.4f);
		this.paint.setColor(this.activity.cardRenderer.darkColor);
		// Both offsets are 1% of the width, so the fill sits slightly right of and below the
		// outline.
		canvas.drawText(shapeGlyph, this.viewBounds.left + this.viewBounds.width() * 0.01f + this.viewBounds.width() / 2 - this.textBounds.width() / 2, this.viewBounds.top + this.viewBounds.height() / 2 + this.textBounds.height() / 2 + this.viewBounds.width() * 0.01f, this.paint);

		if(this.signInStyle)
		{
			// Draw the image at the left side of the button
			this.textBounds.set(this.viewBounds);
			// The image area is 1.82 times the height wide: a height of 50 gives 91 px, and the
			// inset then trims 18 px on each side and 10 px top and bottom, leaving 55×30.
			this.textBounds.right = this.textBounds.left + (int) (this.textBounds.height() * 1.82f);
			this.textBounds.inset((int) (this.textBounds.width() * 0.2f), (int) (this.textBounds.height() * 0.2f));
			canvas.drawBitmap(this.activity.cardRenderer.signInImage, null, this.textBounds, this.paint);
			this.paint.setTypeface(this.activity.cardRenderer.defaultTypeface);
			// Kept because textBounds is reused next to measure the label.
			int imageRight = this.textBounds.right;

			this.paint.setTextSize(length * 0.4f);
			this.paint.getTextBounds(this.getText().toString(), 0, this.getText().toString().length(), this.textBounds);
			this.paint.setColor(this.activity.cardRenderer.accentColor);
			canvas.drawText(this.getText().toString(), imageRight + this.viewBounds.width() * 0.01f, this.viewBounds.top + this.viewBounds.height() / 2 + this.textBounds.height() / 3.0f, this.paint);
		}
		else
		{
			//set corresponding dimensions for filling text with opacity
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setTextSize(length * 0.65f);
			this.paint.setColor(this.activity.cardRenderer.accentColor);
			// The centring offsets come from the bounds of the label's first character only.
			this.paint.getTextBounds(this.getText().toString(), 0, 1, this.textBounds);
			canvas.drawText(this.getText().toString(), this.viewBounds.left + this.viewBounds.width() * 0.01f + this.viewBounds.width() / 2 - this.textBounds.width() / 2, this.viewBounds.top + this.viewBounds.height() / 2 + this.textBounds.height() / 2, this.paint);

			this.paint.setStrokeWidth(length * 0.02f);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(Color.BLACK);
			// Black outline drawn over the fill at the same position.
			canvas.drawText(this.getText().toString(), this.viewBounds.left + this.viewBounds.width() * 0.01f + this.viewBounds.width() / 2 - this.textBounds.width() / 2, this.viewBounds.top + this.viewBounds.height() / 2 + this.textBounds.height() / 2, this.paint);
		}
	}
}
