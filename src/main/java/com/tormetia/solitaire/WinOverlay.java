/*
 * Win screen drawn over the game layout. On creation it swaps the bar's "f" icon for a "b" icon
 * and sets networkMode. On attach it shows an ad and loads three leaderboards; 200 ms later it
 * plays the win sound and launches four animations from four drawables, all anchored on a
 * one-pixel view. onDraw writes a heading, the game name, and rows for score, moves, time, bonus
 * and total, each filled and then outlined, with a red marker beside rows whose best flag is set.
 * Detaching hides the ad and, when shouldReset is set, may show an interstitial.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class WinOverlay extends GameLayout {
	/**
	 * The callers set these flags. Each true flag draws a red "t" at three quarters of the width
	 * on its row: score, time or total.
	 */
	public Boolean timeBest,scoreBest,totalScoreBest;
	public int score, seconds, bonus, totalScore;
	public WinOverlay(Context context) {
		super(context);
		timeBest=false;
		scoreBest=false;
		totalScoreBest=false;
		init(context);
	}

	@Override
	public void init(Context context){
		// super.init runs first so that menuView and its icon list exist. Any "f" icon is removed
		// and "b" is appended, and iconCount ends at 3 either way.
		super.init(context);
		if(menuView.iconCodes.indexOf("f")>-1)
		{
			menuView.iconCodes.remove(menuView.iconCodes.indexOf("f"));
			menuView.iconCount=2;
			menuView.invalidate();
		}
		menuView.iconCodes.add("b");
		menuView.iconCount=3;
		networkMode=true;
		invalidate();
	}
	
	@Override
	public void onBarIconTapped(int slot)
	{
		// The superclass handles every slot before the extra case below.
		super.onBarIconTapped(slot);
		switch(slot)
		{
		// Tapping bar icon 2 opens the rate dialog.
		case 2:
			activity.showRateDialog();
			break;
		default:
			break;
		}
	}	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Any exception from the ad, the rankings or the anchor setup is swallowed, so attaching
		// still completes.
		try {
			activity.showAd(this);
			loadRankings(timeLeaderboardId);
			loadRankings(scoreLeaderboardId);
			loadRankings(totalScoreLeaderboardId);
			// A 1x1 black view at half the screen width and one third of its height; e.g. a
			// 1080x1920 screen gives margins of 540 and 640. The animations below start from it.
			RelativeLayout.LayoutParams anchorParams = new RelativeLayout.LayoutParams(1, 1);
			anchorParams.leftMargin=activity.cardRenderer.screenWidth/2;
			anchorParams.topMargin=activity.cardRenderer.screenHeight/3;
			final View anchorView = new View(activity);
			anchorView.setBackgroundColor(Color.BLACK);
			this.addView(anchorView, anchorParams);
				(new Handler()).postDelayed(new Runnable() {
				public void run() {
					try {
						activity.playWinSound();
						// The four chains differ only in their drawable, and only the first adds
						// a(0, 360); any failure among them is swallowed.
						new com.a.a.d(activity, 25, R.drawable.kupa, 2500L).a(-.1f, .1f, -.1f, .1f).a(0.0000001f, 90).a(0, 360).b(120.0f).a(new com.a.a.b.b(0.1f, 0.9f, 0L, 1000L)).a(anchorView, 25);
						new com.a.a.d(activity, 25, R.drawable.spat, 2500L).a(-.1f, .1f, -.1f, .1f).a(0.0000001f, 90).b(120.0f).a(new com.a.a.b.b(0.1f, 0.9f, 0L, 1000L)).a(anchorView, 25);
						new com.a.a.d(activity, 25, R.drawable.karo, 2500L).a(-.1f, .1f, -.1f, .1f).a(0.0000001f, 90).b(120.0f).a(new com.a.a.b.b(0.1f, 0.9f, 0L, 1000L)).a(anchorView, 25);
						new com.a.a.d(activity, 25, R.drawable.pika, 2500L).a(-.1f, .1f, -.1f, .1f).a(0.0000001f, 90).b(120.0f).a(new com.a.a.b.b(0.1f, 0.9f, 0L, 1000L)).a(anchorView, 25);
					} catch (Exception ex) {

					}
				}
			}, 200);
		}catch(Exception x)
		{
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		// The ad is hidden before the superclass detaches.
		activity.hideAd(this);
		super.onDetachedFromWindow();
		if(shouldReset)
		{
			activity.maybeShowInterstitial(3);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reuses the shared boundsRect, so no Rect is allocated on each draw.
		Rect bounds = boundsRect;
		bounds.set(0, 0, getWidth(), getHeight());
		int base;
		// Text sizes scale with the width in portrait and the height in landscape; e.g. a base of
		// 1080 gives a heading of 162 px, a name of 86.4, rows of 64.8, a total of 75.6 and
		// markers of 108.
		if(activity.cardRenderer.screenWidth<activity.cardRenderer.screenHeight)
			base=bounds.width();
		else
			base=bounds.height();
		paint.setTypeface(activity.cardRenderer.defaultTypeface);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(base * 0.15f);
		paint.setColor(Color.argb(240, 10, 10, 10));
		// The heading is centred by subtracting half its measured width, drawn at a quarter of the
		// height, filled dark and then outlined white with a stroke of 0.3% of the width.
		paint.getTextBounds(activity.getString(R.string.id_welldone), 0,
				activity.getString(R.string.id_welldone).length(), textBounds);
		canvas.drawText(activity.getString(R.string.id_welldone),
				bounds.left + bounds.width() / 2 - textBounds.width() / 2,
				bounds.height() / 4, paint);
		paint.setStrokeWidth(bounds.width() * 0.003f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawText(activity.getString(R.string.id_welldone),
				bounds.left + bounds.width() / 2 - textBounds.width() / 2,
				bounds.height() / 4, paint);
		paint.setTextSize(base * 0.08f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(240, 10, 10, 10));
		// The heading's height puts the game name one heading line below it.
		int vert=textBounds.height();
		//draw the name of the game
		paint.getTextBounds(gameName, 0,
				gameName.length(), textBounds);
		canvas.drawText(gameName,
				bounds.left + bounds.width() / 2 - textBounds.width() / 2,
				bounds.height() / 4+vert, paint);
		paint.setStrokeWidth(bounds.width() * 0.001f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawText(gameName,
				bounds.left + bounds.width() / 2 - textBounds.width() / 2,
				bounds.height() / 4+vert, paint);

		// Each row moves down by twice the height last measured into textBounds; e.g. a text
		// height of 40 moves it 80 px.
		vert+=2*textBounds.height();
		paint.setTextSize(base * 0.06f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// Each label ends at the horizontal centre and its value starts there, so the columns meet
		// in the middle.
		paint.getTextBounds(activity.getString(R.string.id_Score) + " :", 0,
				(activity.getString(R.string.id_Score) + " :").length(), textBounds);
		canvas.drawText(
				activity.getString(R.string.id_Score) + " :",
				bounds.left + bounds.width() / 2 - textBounds.width(),
				bounds.height() / 4+vert, paint);
		canvas.drawText(" " + Integer.toString(score),
				bounds.left + bounds.width() / 2,
				bounds.height() / 4+vert, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(240, 10, 10, 10));
		canvas.drawText(
				activity.getString(R.string.id_Score) + " :",
				bounds.left + bounds.width() / 2 - textBounds.width(),
				bounds.height() / 4+vert, paint);
		canvas.drawText(" " + Integer.toString(score),
				bounds.left + bounds.width() / 2,
				bounds.height() / 4+vert, paint);
		// The marker is drawn red and filled, then black and stroked. The paint then returns to
		// the default typeface, size 0.06 and dark colour; the next row resets the fill style.
		if (scoreBest) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			paint.setTextSize(base * 0.1f);
			paint.setTypeface(activity.cardRenderer.rankTypeface);
			canvas.drawText("t", bounds.left + bounds.width() * 3 / 4,
					bounds.height()/4+vert, paint);
			paint.setTypeface(activity.cardRenderer.defaultTypeface);
			paint.setTextSize(base * 0.06f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setTextSize(base * 0.1f);
			paint.setTypeface(activity.cardRenderer.rankTypeface);
			canvas.drawText("t", bounds.left + bounds.width() * 3 / 4,
					bounds.height()/4+vert, paint);
			paint.setTypeface(activity.cardRenderer.defaultTypeface);
			paint.setTextSize(base * 0.06f);
			paint.setColor(Color.argb(240, 10, 10, 10));
		}
		// textBounds still holds the score label's bounds here, since the marker does not measure.
		vert+=2*textBounds.height();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.getTextBounds(activity.getString(R.string.id_moves) + " :", 0,
				(activity.getString(R.string.id_moves) + " :").length(), textBounds);
		canvas.drawText(
				activity.getString(R.string.id_moves) + " :",
				bounds.left + bounds.width() / 2 - textBounds.width(),
				bounds.height() / 4+vert, paint);
		canvas.drawText(" " + Integer.toString(moveCount),
				bounds.left + bounds.width() / 2,
				bounds.height() / 4+vert, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(240, 10, 10, 10));
		canvas.drawText(
				activity.getString(R.string.id_moves) + " :",
				bounds.left + bounds.width() / 2 - textBounds.width(),
				bounds.height() / 4+vert, paint);
		canvas.drawText(" " + Integer.toString(moveCount),
				bounds.left + bounds.width() / 2,
				bounds.height() / 4+vert, paint);
		// The time row's slot is advanced even when seconds is 0 and the row is skipped.
		vert+=2*textBounds.height();
		if (seconds > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.getTextBounds(activity.getString(R.string.id_time) + " :", 0,
					(activity.getString(R.string.id_time) + " :").length(), textBounds);
			canvas.drawText(
					activity.getString(R.string.id_time) + " :",
					bounds.left + bounds.width() / 2 - textBounds.width(),
					bounds.height() / 4+vert, paint);
			// formatTime turns the seconds count into the displayed time text.
			canvas.drawText(" " + formatTime(seconds),
					bounds.left + bounds.width() / 2,
					bounds.height() / 4+vert, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.argb(240, 10, 10, 10));
			canvas.drawText(
					activity.getString(R.string.id_time) + " :",
					bounds.left + bounds.width() / 2 - textBounds.width(),
					bounds.height() / 4+vert, paint);
			canvas.drawText(" " + formatTime(seconds),
					bounds.left + bounds.width() / 2,
					bounds.height() / 4+vert, paint);
			if (timeBest) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.RED);
				paint.setTextSize(base * 0.1f);
				paint.setTypeface(activity.cardRenderer.rankTypeface);
				canvas.drawText("t", bounds.left + bounds.width() * 3 / 4,
						bounds.height()/4+vert, paint);
				paint.setTypeface(activity.cardRenderer.defaultTypeface);
				paint.setTextSize(base * 0.06f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				paint.setTextSize(base * 0.1f);
				paint.setTypeface(activity.cardRenderer.rankTypeface);
				canvas.drawText("t", bounds.left + bounds.width() * 3 / 4,
						bounds.height()/4+vert, paint);
				paint.setTypeface(activity.cardRenderer.defaultTypeface);
				paint.setTextSize(base * 0.06f);
				paint.setColor(Color.argb(240, 10, 10, 10));
			}
		}
		// The bonus row advances vert only when it is drawn.
		if (bonus > 0) {
			vert+=2*textBounds.height();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.getTextBounds(activity.getString(R.string.id_BonusPoints) + " :", 0,
					(activity.getString(R.string.id_BonusPoints) + " :").length(), textBounds);
			canvas.drawText(
					activity.getString(R.string.id_BonusPoints) + " :",
					bounds.left + bounds.width() / 2 - textBounds.width(),
					bounds.height() / 4+vert, paint);

			canvas.drawText(" " + Integer.toString(bonus),
					bounds.left + bounds.width() / 2,
					bounds.height() / 4+vert, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.argb(240, 10, 10, 10));
			canvas.drawText(
					activity.getString(R.string.id_BonusPoints) + " :",
					bounds.left + bounds.width() / 2 - textBounds.width(),
					bounds.height() / 4+vert, paint);

			canvas.drawText(" " + Integer.toString(bonus),
					bounds.left + bounds.width() / 2,
					bounds.height() / 4+vert, paint);
		}
		// The total row uses a larger size of 0.07 times base.
		vert+=2*textBounds.height();
		paint.setTextSize(base * 0.07f);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.getTextBounds(activity.getString(R.string.id_totalScore) + " :", 0,
				(activity.getString(R.string.id_totalScore) + " :").length(), textBounds);
		canvas.drawText(
				activity.getString(R.string.id_totalScore) + " :",
				bounds.left + bounds.width() / 2 - textBounds.width(),
				bounds.height() / 4+vert, paint);

		canvas.drawText(" " + Integer.toString(totalScore),
				bounds.left + bounds.width() / 2,
				bounds.height() / 4+vert, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(240, 10, 10, 10));
		canvas.drawText(
				activity.getString(R.string.id_totalScore) + " :",
				bounds.left + bounds.width() / 2 - textBounds.width(),
				bounds.height() / 4+vert, paint);

		canvas.drawText(" " + Integer.toString(totalScore),
				bounds.left + bounds.width() / 2,
				bounds.height() / 4+vert, paint);
		if (totalScoreBest) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			paint.setTextSize(base * 0.1f);
			paint.setTypeface(activity.cardRenderer.rankTypeface);
			canvas.drawText("t", bounds.left + bounds.width() * 3 / 4,
					bounds.height()/4+vert, paint);
			paint.setTypeface(activity.cardRenderer.defaultTypeface);
			paint.setTextSize(base * 0.06f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setTextSize(base * 0.1f);
			paint.setTypeface(activity.cardRenderer.rankTypeface);
			canvas.drawText("t", bounds.left + bounds.width() * 3 / 4,
					vert+bounds.height()/4, paint);
			paint.setTypeface(activity.cardRenderer.defaultTypeface);
			paint.setTextSize(base * 0.06f);
			paint.setColor(Color.argb(240, 10, 10, 10));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Any touch-down on the overlay closes the game menu's popup. The method returns true for
		// every action, so the event counts as handled here.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN :
			((GameMenuView)activity.findViewById(R.id.game_menu_id)).dismissPopup();
		break;
		}
		return true;
	}
	
}
