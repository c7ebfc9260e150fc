package com.tormetia.solitaire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
	private GameActivity activity;
	private GameLayout board;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Robolectric's default network has no type name; a device's reads "WIFI".
		NetworkInfo wifi = new NetworkInfo(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "");
		shadowOf(wifi).setConnectionStatus(true);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		activity.loadGame(6, 0);
		idle(500);
		board = (GameLayout) activity.findViewById(R.id.game_layout_id);
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A player's tap on the bar slot holding code. */
	private MenuListView tapBar(String code) {
		GameMenuView bar = board.menuView;
		int i = bar.itemCodes.indexOf(code);
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * (i + 0.5f) / bar.itemCount, bar.getHeight() / 2f, 0);
		bar.dispatchTouchEvent(up);
		idle(400);
		for (int c = 0; c < board.getChildCount(); c++)
			if (board.getChildAt(c) instanceof MenuListView) return (MenuListView) board.getChildAt(c);
		return null;
	}

	@Test
	public void commandPopup() {
		MenuListView popup = tapBar("g");
		assertNotNull(popup);
		assertEquals(8, popup.getAdapter().getCount());
	}
}
