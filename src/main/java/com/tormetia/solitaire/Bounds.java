/*
 * Holds an integer rectangle that can be stored through Java serialization, tested for a point,
 * measured, and copied into an Android Rect or RectF.
 */
package com.tormetia.solitaire;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * Serializable integer rectangle used for card and pile positions (saved with the piles).
 */
public class Bounds implements Serializable {
	public int left, top, right, bottom;

	public Bounds() {
	}

	public Bounds(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Left and top edges count as inside, right and bottom as outside: with left 0 and right 10, x
	 * 0 to 9 match and x 10 does not.
	 */
	public boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	public void copyTo(Rect rect) {
		rect.set(left, top, right, bottom);
	}

	public void copyTo(RectF rect) {
		rect.set(left, top, right, bottom);
	}
}
