/*
 * Drives the Golf board (game index 6) through its bar, popups, overlays and results view under
 * Robolectric, acting as a player would. Bar taps are touches at a slot's centre, row taps are
 * item clicks on rows built from the adapter, and views are found by walking the view tree. Each
 * test gets a fresh activity whose active network carries a Wi-Fi type name, and it starts once
 * the deal has handed input back. The helpers idle the main looper in 16 ms frames with short real
 * sleeps so the deal's own thread can run. Tests then check stored stats, preferences, requested
 * orientation, overlays and dialogs.
 */
package com.tormetia.solitaire;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The in-game bar, its popups, the overlays and the results screen, on the Golf board. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
	/**
	 * Built anew for every test by start().
	 */
	private GameActivity activity;
	/**
	 * Re-read after any call that puts a new view under game_layout_id, such as loadGame or a win.
	 */
	private GameLayout board;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Robolectric's default network has no type name; a device's reads "WIFI".
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The factory takes no type name, so mTypeName is set by reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// The board is looked up only after loadGame, because loading sets the view found by
		// game_layout_id.
		activity.loadGame(6, 0);
		board = (GameLayout) activity.findViewById(R.id.game_layout_id);
		dealt();
	}

	/** Lets ms pass on the main looper, giving the board's deal thread time too. */
	private static void idle(int ms) throws Exception {
		// Time moves in whole 16 ms frames, so ms is rounded up: idle(100) runs 7 frames, 112 ms
		// of looper time. The 2 ms real sleep in each frame gives the deal thread time to run
		// between frames.
		for (int done = 0; done < ms; done += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(2);
		}
	}

	/** Lets the board's deal thread finish (it gives input back at the end). */
	private void dealt() throws Exception {
		idle(100);
		// Waits up to 2000 more frames, about 32 s of looper time, for inputEnabled. On timeout it
		// returns quietly and leaves the failure to the test's own assertions.
		for (int i = 0; i < 2000 && !board.inputEnabled; i++) idle(16);
	}

	/**
	 * time is both the down time and the event time, so a caller sets the spacing between events,
	 * as the double-tap test does with 60 ms steps.
	 */
	private static void touch(View view, int action, float x, float y, long time) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A player's tap on the bar slot showing code; returns the popup it opened, if any. */
	private MenuListView tapBar(String code) throws Exception {
		GameMenuView bar = board.menuView;
		// x is the centre of the code's slot. With width 700, iconCount 7 and code at index 2, x =
		// 700 * 2.5 / 7 = 250. A code that is not in iconCodes gives index -1 and a point left of
		// the bar. Only an ACTION_UP is sent.
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * (bar.iconCodes.indexOf(code) + 0.5f) / bar.iconCount, bar.getHeight() / 2f, SystemClock.uptimeMillis());
		idle(400);
		// Returns null when the tap opened no popup, for example when it put up a dialog instead.
		return find(board, MenuListView.class, null);
	}

	/** Taps row position of a list as a player would. */
	private static void tapRow(ListView list, int position) {
		// The row is built from the adapter, so this works whether or not the list has laid out
		// children. Position is also passed as the id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	/** The first view of type under root, with text when given. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type, String text) {
		// Searches depth first, so the first match in child order wins. When text is given, root
		// is cast to TextView, so type must then be a TextView kind.
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text)))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) return found;
			}
		return null;
	}

	/** The text of view id in each row of list, as the player sees it. */
	private static List<String> column(ListView list, int id) {
		ArrayList<String> texts = new ArrayList<String>();
		// Each row is built afresh from the adapter. id must name a TextView in every row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	@Test
	public void barCommandPopupAndMenuKey() throws Exception {
		MenuListView popup = tapBar("g");
		// The rows in order, with an empty row at position 1. Rows 0, 6 and 7 are tapped below by
		// these positions.
		assertEquals(Arrays.asList(activity.getString(R.string.id_newgame), "", activity.getString(R.string.id_Daily_challenges),
				activity.getString(R.string.id_restart), activity.getString(R.string.id_rules), activity.getString(R.string.id_stats),
				activity.getString(R.string.id_gamemenu), activity.getString(R.string.id_exit)), column(popup, R.id.listtext));
		// Row 0 deals again and adds one to TOTALGAMES. dealt() waits for that deal before the
		// popup's removal is checked.
		int games = activity.getGameStat(6, "TOTALGAMES");
		tapRow(popup, 0);
		dealt();
		assertNull(find(board, MenuListView.class, null));
		assertEquals(games + 1, activity.getGameStat(6, "TOTALGAMES"));

		// The menu key opens the same popup. Row 7 (id_exit) puts up a dialog, which is dismissed
		// so later taps reach the board.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tapRow(find(board, MenuListView.class, null), 7);
		idle(100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Row 6 (id_gamemenu) leaves a view with BG_main_id in the activity.
		tapRow(tapBar("g"), 6);
		idle(100);
		assertNotNull(activity.findViewById(R.id.BG_main_id));
	}

	@Test
	public void settingsPopupRowsTakeEffect() throws Exception {
		MenuListView popup = tapBar("f");
		assertEquals(activity.getString(R.string.id_LeftHanded), column(popup, R.id.listtext).get(0));
		assertEquals(activity.getString(R.string.id_CardSetup), column(popup, R.id.listtext).get(6));
		// optiontext before any change: "o" on row 0, "n" on rows 1 to 3 and 5, id_auto on row 4,
		// and nothing on row 6.
		assertEquals(Arrays.asList("o", "n", "n", "n", activity.getString(R.string.id_auto), "n", ""), column(popup, R.id.optiontext));
		int left = ((SolitaireView) board).tableau.get(0).bounds.left;
		// After rows 0, 4 and 5 are tapped, the first column lies further right, row 4 reads
		// id_Landscape, landscape is requested, and "sounds" is stored as 0.
		tapRow(popup, 0);
		tapRow(popup, 4);
		tapRow(popup, 5);
		idle(100);
		assertTrue(((SolitaireView) board).tableau.get(0).bounds.left > left);
		assertEquals(Arrays.asList("n", "n", "n", "n", activity.getString(R.string.id_Landscape), "o", ""), column(popup, R.id.optiontext));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(0, activity.getSharedPreferences("cards", 0).getInt("sounds", 1));

		// Row 6 (id_CardSetup) closes the popup and puts a GridView into the board's overlay.
		tapRow(popup, 6);
		idle(100);
		assertNull(find(board, MenuListView.class, null));
		assertNotNull(find(board.overlayLayout, GridView.class, null));
	}

	@Test
	public void leaderboardPopupShowsRanks() throws Exception {
		// After sign-in, a saved score of 120 and a new deal, row 1 of the "p" popup reads rank
		// #1. Tapping it starts an activity whose "leaderboard" extra is scoreLeaderboardId.
		activity.toggleSignIn();
		board.saveLeaderboardScore(board.scoreLeaderboardId, 120L);
		tapRow(tapBar("g"), 0);
		dealt();
		MenuListView popup = tapBar("p");
		assertEquals(activity.getString(R.string.id_position) + " #1", column(popup, R.id.optiontext).get(1));
		tapRow(popup, 1);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(board.scoreLeaderboardId, shown.getStringExtra("leaderboard"));
	}

	@Test
	public void doubleTapHidesAndShowsBar() throws Exception {
		// Each pass sends down, up, down, up 60 ms apart at (5, 5). The first pass hides the bar
		// and the second shows it again. 400 ms of looper time separate the passes.
		for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE}) {
			long time = SystemClock.uptimeMillis();
			for (int event = 0; event < 4; event++)
				touch(board, event % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, time + event * 60);
			assertEquals(visibility, board.menuView.getVisibility());
			idle(400);
		}
	}

	@Test
	public void rulesAndStatisticsOverlays() throws Exception {
		// Row 4 (id_rules) shows the game6 text as rendered from HTML. A single touch down on the
		// board then sets overlayLayout back to null.
		tapRow(tapBar("g"), 4);
		assertNotNull(find(board.overlayLayout, TextView.class, Html.fromHtml(activity.getString(R.string.game6)).toString()));
		touch(board, MotionEvent.ACTION_DOWN, 2, 2, SystemClock.uptimeMillis());
		assertNull(board.overlayLayout);

		// Row 5 (id_stats) shows TotalGames 1, from the deal in start(). Clicking "v" and then "s"
		// in the dialog it opens sets the shown count and RANDOM_STARTED to 0.
		tapRow(tapBar("g"), 5);
		assertNotNull(find(board.overlayLayout, TextView.class, activity.getString(R.string.id_TotalGames) + " : 1"));
		find(board.overlayLayout, OutlinedButton.class, "v").performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), OutlinedButton.class, "s").performClick();
		assertNotNull(find(board.overlayLayout, TextView.class, activity.getString(R.string.id_TotalGames) + " : 0"));
		assertEquals(0, activity.getGameStat(6, "RANDOM_STARTED"));
	}

	@Test
	public void dailyChallengesDealAndRecordADay() throws Exception {
		Calendar today = Calendar.getInstance();
		// {day, 0-based month, year}, the same form that getDateAt returns.
		int[] date = {today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR)};
		tapRow(tapBar("g"), 2);
		GridView days = find(board.overlayLayout, GridView.class, null);
		CalendarAdapter month = (CalendarAdapter) days.getAdapter();
		// Clicking cell 0 leaves the month page showing the current month in its header, as "year
		// - month" with a 1-based month.
		days.performItemClick(month.getView(0, null, days), 0, 0);
		TextView page = find(board.overlayLayout, TextView.class, date[2] + " - " + (date[1] + 1));
		// a year and a month back, then forward again, no further than this month
		for (int i = 0; i < 13; i++) find(board.overlayLayout, OutlinedButton.class, "<").performClick();
		// Thirteen steps back land one year and one month earlier. With date[1] = 2 and year Y the
		// header reads "Y-1 - 2". With date[1] = 0 it reads "Y-2 - 12".
		assertEquals(date[1] == 0 ? (date[2] - 2) + " - 12" : (date[2] - 1) + " - " + date[1], page.getText().toString());
		// Thirteen forward steps reach this month again, and the fourteenth leaves the header
		// unchanged.
		for (int i = 0; i < 14; i++) find(board.overlayLayout, OutlinedButton.class, ">").performClick();
		assertEquals(date[2] + " - " + (date[1] + 1), page.getText().toString());
		int position = 7;
		while (!Arrays.equals(date, month.getDateAt(position))) position++;
		days.performItemClick(month.getView(position, null, days), position, position);
		// Row 1 of the day's dialog deals that day's game. The overlay is then gone, noUndoHint is
		// 1 and bar slot 3 is blank.
		ListView choice = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
		tapRow(choice, 1);
		dealt();
		assertNull(board.overlayLayout);
		assertEquals(1, board.noUndoHint);
		assertEquals("", board.menuView.iconCodes.get(3));

		// The day's cell shows counts {1, 0, 40}: one win with noUndoHint 1, none with 0, and 40
		// points.
		board.recordWin(40);
		tapRow(tapBar("g"), 2);
		days = find(board.overlayLayout, GridView.class, null);
		assertArrayEquals(new int[] {1, 0, 40}, ((CounterView) days.getAdapter().getView(position, null, days)).counts);
	}

	/**
	 * NATIVE graphics mode makes draw() write real pixels, which the alpha checks read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void monthProgressFillsNoMoreThanItsOutline() throws Exception {
		tapRow(tapBar("g"), 2);
		idle(100);
		CounterView progress = null;
		// The last CounterView child of the overlay is used as the month bar.
		for (int i = 0; i < board.overlayLayout.getChildCount(); i++)
			if (board.overlayLayout.getChildAt(i) instanceof CounterView) progress = (CounterView) board.overlayLayout.getChildAt(i);
		// all days but one won: the bar is nearly full, and the outline ends at three quarters
		progress.done = progress.total - 1;
		Bitmap drawn = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
		progress.draw(new Canvas(drawn));
		// At 5/6 of the height, the pixel at 9/10 of the width stays transparent while the one at
		// 7/10 is drawn. So a fill of total - 1 stops inside the outline instead of running on
		// toward the full width.
		assertEquals(0, Color.alpha(drawn.getPixel(progress.getWidth() * 9 / 10, progress.getHeight() * 5 / 6)));
		assertNotEquals(0, Color.alpha(drawn.getPixel(progress.getWidth() * 7 / 10, progress.getHeight() * 5 / 6)));
	}

	@Test
	public void cardSetupStylesAndOwnImage() throws Exception {
		tapRow(tapBar("f"), 6);
		// Item 1 of the first grid gives symbolStyle 2, item 2 of the backs grid gives cardBackId
		// 3, and item 0 of the shaders grid gives cardShaderId 0.
		GridView fronts = find(board.overlayLayout, GridView.class, null);
		fronts.performItemClick(null, 1, 1);
		GridView backs = (GridView) board.overlayLayout.findViewById(R.id.view2_id);
		// a row view that the list hands back for another position shows that position's back
		View recycled = backs.getAdapter().getView(0, null, backs);
		// The view built for position 0, passed back in for position 2, must be rebound to value
		// 3.
		assertEquals(3, ((CardView) backs.getAdapter().getView(2, recycled, backs)).value);
		backs.performItemClick(null, 2, 2);
		GridView shaders = (GridView) board.overlayLayout.findViewById(R.id.view3_id);
		shaders.performItemClick(null, 0, 0);
		assertEquals(2, CardRenderer.symbolStyle);
		assertEquals(3, CardRenderer.cardBackId);
		assertEquals(0, CardRenderer.cardShaderId);

		// Without storage permission, the first "u" click starts the permission request. A result
		// with empty arrays leaves storagePermissionGranted false. After both permissions are
		// granted, a second click starts ACTION_PICK.
		OutlinedButton pick = find(board.overlayLayout, OutlinedButton.class, "u");
		pick.performClick();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// a cancelled request grants nothing
		activity.onRequestPermissionsResult(777, new String[0], new int[0]);
		assertFalse(activity.storagePermissionGranted);
		shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick.performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());

		final String image = activity.getFilesDir() + "/picked.png";
		// A 40x60 PNG is written to the files dir. The cursor for uri answers every column with
		// its path, so the picked uri resolves to that file.
		Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return image; }
			public void close() {}
		});
		// The CardView is clicked before the pick result arrives. The result then sets cardBackId
		// to builtinBackCount and loads cardBackBitmap.
		find(board.overlayLayout, CardView.class, null).performClick();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(CardRenderer.builtinBackCount, CardRenderer.cardBackId);
		assertNotNull(activity.cardRenderer.cardBackBitmap);

		// "s" stores the chosen back as card_back in the "cards" preferences.
		find(board.overlayLayout, OutlinedButton.class, "s").performClick();
		assertEquals(CardRenderer.builtinBackCount, activity.getSharedPreferences("cards", 0).getInt("card_back", 0));
	}

	@Test
	public void winShowsResultsScreen() throws Exception {
		SolitaireView golf = (SolitaireView) board;
		// Every tableau and stock card is added to the waste, and score, moves and time are set,
		// before checkWin is called.
		for (CardPile pile : golf.tableau) golf.waste.addAll(pile);
		golf.waste.addAll(golf.stock);
		golf.gameScore = 30;
		golf.moveCount = 52;
		golf.elapsedSeconds = 95;
		golf.checkWin();
		// 300 ms of looper time lets the results view take the board's place under game_layout_id.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		board = (GameLayout) activity.findViewById(R.id.game_layout_id);
		WinOverlay results = (WinOverlay) board;
		// With no earlier wins, 30 is also the total, and score, total and time all count as new
		// bests.
		assertEquals(Arrays.asList(30, 52, 95, 30), Arrays.asList(results.score, results.moveCount, results.seconds, results.totalScore));
		assertEquals(Arrays.asList(true, true, true), Arrays.asList(results.scoreBest, results.totalScoreBest, results.timeBest));
		results.draw(new Canvas(Bitmap.createBitmap(results.getWidth(), results.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 1);
		// The results bar has three slots. Index 1 of the day's record counts one win, made with
		// noUndoHint 0.
		assertEquals(Arrays.asList("g", "p", "b"), results.menuView.iconCodes);
		assertEquals(1, activity.getDailyStats(6, golf.dateDay, golf.dateMonth, golf.dateYear)[1]);

		// "b" puts up a dialog, "p" opens a three-row popup, and row 0 of "g" brings a
		// SolitaireView board back.
		tapBar("b");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(3, tapBar("p").getAdapter().getCount());
		tapRow(tapBar("g"), 0);
		assertTrue(activity.findViewById(R.id.game_layout_id) instanceof SolitaireView);
	}

	@Test
	public void settingsAreStoredAndReadBackByTheNextBoard() throws Exception {
		MenuListView popup = tapBar("f");
		// Row 4 is tapped twice, taking orientation from auto through landscape to portrait. Rows
		// 0, 3 and 5 each flip their value. The board that loadGame builds reads the stored
		// values: "n", "o", id_Portraitt and "o".
		for (int row : new int[] {0, 3, 4, 4, 5}) tapRow(popup, row);
		activity.loadGame(6, 0);
		board = (GameLayout) activity.findViewById(R.id.game_layout_id);
		dealt();
		assertEquals(Arrays.asList("n", "n", "n", "o", activity.getString(R.string.id_Portraitt), "o", ""), column(tapBar("f"), R.id.optiontext));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void statisticsKeptPerGameAndMode() throws Exception {
		tapRow(tapBar("g"), 5);
		// Golf's statistics overlay has no view2_id list. Game 0's overlay has three lists, and
		// item 1 of each shows wins: 2 from RANDOM_WIN, 5 from WIN_WIN, and 0 in the third.
		assertNull(board.overlayLayout.findViewById(R.id.view2_id));
		activity.setGameStat(0, "RANDOM_WIN", 2);
		activity.setGameStat(0, "WIN_WIN", 5);
		activity.loadGame(0, 0);
		board = (GameLayout) activity.findViewById(R.id.game_layout_id);
		dealt();
		tapRow(tapBar("g"), 5);
		String wins = activity.getString(R.string.id_Wins) + " : ";
		assertEquals(wins + "2", ((ListView) board.overlayLayout.findViewById(R.id.view1_id)).getAdapter().getItem(1));
		assertEquals(wins + "5", ((ListView) board.overlayLayout.findViewById(R.id.view2_id)).getAdapter().getItem(1));
		assertEquals(wins + "0", ((ListView) board.overlayLayout.findViewById(R.id.view3_id)).getAdapter().getItem(1));
	}

	@Test
	public void dailyRecordCountsEachKindAndCompleteDays() {
		// recordWin files under the board's date. getDailyStats returns {wins with noUndoHint 1,
		// wins with 0, points}. Two wins at hint 0 give {0, 2, 15}, and one more at hint 1 gives
		// {1, 2, 22}. countDailyWins for the month goes from 0 to 1 only with that hint-1 win, and
		// game 7's count stays 0.
		board.dateDay = 3;
		board.dateMonth = 1;
		board.dateYear = 2024;
		board.setNoUndoHint(0);
		board.recordWin(10);
		board.recordWin(5);
		assertArrayEquals(new int[] {0, 2, 15}, activity.getDailyStats(6, 3, 1, 2024));
		assertEquals(0, activity.countDailyWins(6, 1, 2024));
		board.setNoUndoHint(1);
		board.recordWin(7);
		assertArrayEquals(new int[] {1, 2, 22}, activity.getDailyStats(6, 3, 1, 2024));
		assertEquals(1, activity.countDailyWins(6, 1, 2024));
		assertEquals(0, activity.countDailyWins(7, 1, 2024));
	}
}
