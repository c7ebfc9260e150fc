/*
 * Tests GameActivity's main screen under Robolectric: the first-start and rating dialogs by run
 * count, the game carousel and the options panel. It also covers the sound and sign-in toggles and
 * what survives a restart, the rate, mail and exit buttons, rotation, and the menu and back keys
 * inside a board. start builds the activity through setup and idles 1.2 s. restart pauses, stops
 * and destroys that controller's activity and starts a new one, so only state kept in preferences
 * or static fields carries over. Buttons are found by their label text through a depth-first walk
 * of the view tree.
 */
package com.tormetia.solitaire;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen jobs, its start and the keys in a board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class MainScreenTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	/** Starts the app as a player who has started it once before, so no first-start dialog shows. */
	private void startAgain() {
		// A run count of 1 makes the next start a repeat, which skips the welcome dialog; commit
		// writes the value before the activity reads it.
		prefs("clickads").edit().putInt("runtimecount", 1).commit();
		start();
	}

	private void start() {
		// Robolectric plays a sound only when told what it holds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// Robolectric's default network (mobile, connected) has no type name; a device's has.
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		ReflectionHelpers.setField(network, "mTypeName", "MOBILE");
		idle(1200);
	}

	private void restart() {
		// The old activity is taken through to its end, so what it releases on leaving is released
		// before the new one starts.
		controller.pause().stop().destroy();
		start();
	}

	/** Opens a board and lets its deal (animated from a thread of its own) finish. */
	private GameLayout openBoard(int index) throws InterruptedException {
		activity.loadGame(index, 0);
		GameLayout board = (GameLayout) activity.findViewById(R.id.game_layout_id);
		// inputEnabled stays false until the deal's thread finishes. Each round runs the looper
		// and sleeps the test thread 2 ms so that thread can progress, giving up after 500 rounds,
		// about 8 s of looper time.
		for (int i = 0; i < 500 && !board.inputEnabled; i++) {
			idle(16);
			Thread.sleep(2);
		}
		// A last 100 ms runs the callbacks posted at the deal's end.
		idle(100);
		return board;
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private _BackgroundLayout mainScreen() {
		return (_BackgroundLayout) activity.findViewById(R.id.BG_main_id);
	}

	/** The button of the view tree with this label. */
	private static OutlinedButton button(View view, String label) {
		// Depth-first with children in order: the first match wins, and the result is null when
		// none matches.
		if (view instanceof OutlinedButton && ((OutlinedButton) view).getText().toString().equals(label))
			return (OutlinedButton) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				OutlinedButton found = button(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		return null;
	}

	private static Dialog shownDialog() {
		// The latest dialog counts only while it is showing, so one dismissed earlier reads as
		// none.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String dialogText(Dialog dialog) {
		// The dialog's message is taken to be the first TextView in its content that is not a
		// button; the result is null when there is none.
		ViewGroup content = (ViewGroup) dialog.findViewById(R.id.BG_layout_id);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof TextView && !(content.getChildAt(i) instanceof OutlinedButton))
				return ((TextView) content.getChildAt(i)).getText().toString();
		return null;
	}

	private static void clickInDialog(String label) {
		// Throws NullPointerException when no dialog is showing or no button has this label, which
		// fails the test at that point.
		button(shownDialog().getWindow().getDecorView(), label).performClick();
		idle(100);
	}

	/** A touch from x1 to x2 at height y: a tap where x1 == x2. */
	private static void drag(View view, float x1, float x2, float y) {
		touch(view, x1, x2, y);
		idle(500);
	}

	/** The same touch, with no time let pass after it. */
	private static void touch(View view, float x1, float x2, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0));
		// Ten moves 16 ms apart and an up at 200 ms give the gesture a real finger's timing. When
		// x1 == x2 the moves are still sent, all at one point.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x2, y, 0));
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// A down and an up form one key press; 100 ms lets its handling run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	@Test
	public void startsToTheMainScreen() {
		startAgain();
		assertNotNull(mainScreen());
		assertNotNull(activity.cardRenderer.mainBackground);
		// The carousel is the main screen's first child and must have been laid out with a width.
		_GameMenu carousel = (_GameMenu) mainScreen().getChildAt(0);
		assertTrue(carousel.getWidth() > 0);
		for (String label : new String[]{"w", "y", "b", "@", "x"})
			assertTrue(label, button(mainScreen(), label).isShown());
		assertEquals(activity.getString(R.string.id_signin), ((TextView) activity.findViewById(R.id.gsign_id)).getText().toString());
		assertNull(shownDialog());
	}

	@Test
	public void welcomeOnTheFirstStartSignsIn() {
		start();
		// With no run count saved this is a first start, so the welcome dialog shows; its s button
		// signs in.
		assertTrue(dialogText(shownDialog()).startsWith("Welcome"));
		clickInDialog("s");
		assertNull(shownDialog());
		assertTrue(activity.isSignedIn());
		assertEquals(activity.getString(R.string.id_signout), ((TextView) activity.findViewById(R.id.gsign_id)).getText().toString());
	}

	@Test
	public void runCountGivesWelcomeFirstAndRateOnTheFourthStart() {
		String[] seen = new String[5];
		for (int run = 0; run < 5; run++) {
			if (run == 0) start();
			else restart();
			Dialog dialog = shownDialog();
			// Each run's dialog is reduced to the first four letters of its text, or empty when
			// none shows, then dismissed so the next run starts clean. The expected result is
			// welcome on run 1, the rating question on run 4, and five runs counted.
			seen[run] = dialog == null ? "" : dialogText(dialog).substring(0, 4);
			if (dialog != null) dialog.dismiss();
		}
		assertArrayEquals(new String[]{"Welc", "", "", "Do y", ""}, seen);
		assertEquals(5, prefs("clickads").getInt("runtimecount", 0));
	}

	@Test
	public void carouselSwipesAndOpensTheCentreGame() {
		startAgain();
		_GameMenu carousel = (_GameMenu) mainScreen().getChildAt(0);
		float y = carousel.getHeight() / 2f, w = carousel.getWidth();
		// Two left swipes and one right swipe leave the carousel at index 1. A tap in the centre
		// opens that game: draw 3, gameVariant 1, with 1 stored as game_index.
		drag(carousel, w * 0.7f, w * 0.2f, y);
		drag(carousel, w * 0.7f, w * 0.2f, y);
		drag(carousel, w * 0.2f, w * 0.7f, y);
		assertEquals(1, carousel.currentIndex);
		drag(carousel, w / 2, w / 2, y);
		SolitaireGameView board = (SolitaireGameView) activity.findViewById(R.id.game_layout_id);
		assertEquals(3, board.drawCount);
		assertEquals(1, board.gameVariant);
		assertEquals(1, prefs("game").getInt("game_index", 0));
	}

	@Test
	public void aTapOpensTheTappedGameOnceWhateverFollowsInItsDelay() {
		startAgain();
		_GameMenu carousel = (_GameMenu) mainScreen().getChildAt(0);
		float y = carousel.getHeight() / 2f, w = carousel.getWidth();
		// The first tap starts the delay before the game opens. A second tap and a swipe within
		// that delay must not open anything else: the board is draw-one, stays the same object,
		// and only one game is counted.
		touch(carousel, w / 2, w / 2, y);
		idle(100);
		// a second tap and a swipe on, before the game opens
		touch(carousel, w / 2, w / 2, y);
		touch(carousel, w * 0.7f, w * 0.2f, y);
		idle(350);
		SolitaireGameView board = (SolitaireGameView) activity.findViewById(R.id.game_layout_id);
		assertEquals(1, board.drawCount);
		idle(500);
		assertSame(board, activity.findViewById(R.id.game_layout_id));
		assertEquals(1, activity.getGameStat(0, "TOTALGAMES"));
	}

	@Test
	public void optionsPanelChoicesStayAfterCloseAndRestart() {
		startAgain();
		OutlinedButton options = button(mainScreen(), "x");
		options.performClick();
		idle(100);
		// The options button hides while its panel is open. Item 4 of the backgrounds and item 3
		// of the themes are picked, and s closes the panel with both applied.
		assertEquals(View.INVISIBLE, options.getVisibility());
		GridView backgrounds = (GridView) mainScreen().overlay.findViewById(R.id.view2_id);
		GridView themes = (GridView) mainScreen().overlay.findViewById(R.id.view4_id);
		backgrounds.performItemClick(null, 4, 4);
		themes.performItemClick(null, 3, 3);
		button(mainScreen().overlay, "s").performClick();
		idle(100);
		assertNull(mainScreen().overlay);
		assertEquals(View.VISIBLE, options.getVisibility());
		assertEquals(4, CardRenderer.backgroundId);
		assertEquals(3, activity.cardRenderer.colorThemeId);

		// The static background id is changed by hand before the restart, so reading 4 again
		// proves the value comes back from storage, not from the static field.
		CardRenderer.backgroundId = 2;
		restart();
		assertEquals(4, CardRenderer.backgroundId);
		assertEquals(3, activity.cardRenderer.colorThemeId);
	}

	@Test
	public void soundButtonTogglesAndIsKeptAfterRestart() {
		startAgain();
		// y is the sound-on button. A click stops the music, stores sounds = 0 and shows the
		// button as z instead.
		assertTrue(activity.music.isPlaying());
		button(mainScreen(), "y").performClick();
		assertNotNull(button(mainScreen(), "z"));
		assertEquals(0, prefs("cards").getInt("sounds", 1));
		assertFalse(activity.music.isPlaying());
		// leaving lets the sound pool and the database go
		SoundManager sounds = activity.soundEffects;
		SQLiteDatabase database = activity.database;
		restart();
		assertNull(ReflectionHelpers.getField(sounds, "soundPool"));
		assertFalse(database.isOpen());
		assertNull(activity.music);
		button(mainScreen(), "z").performClick();
		assertNotNull(button(mainScreen(), "y"));
		assertEquals(1, prefs("cards").getInt("sounds", 0));
		assertTrue(activity.music.isPlaying());
	}

	@Test
	public void signInButtonSignsInAndOutAndIsKeptAfterRestart() {
		startAgain();
		TextView signIn = (TextView) activity.findViewById(R.id.gsign_id);
		signIn.performClick();
		assertTrue(activity.isSignedIn());
		assertEquals(activity.getString(R.string.id_signout), signIn.getText().toString());
		restart();
		signIn = (TextView) activity.findViewById(R.id.gsign_id);
		assertTrue(activity.isSignedIn());
		assertEquals(activity.getString(R.string.id_signout), signIn.getText().toString());
		signIn.performClick();
		assertFalse(activity.isSignedIn());
		assertEquals(activity.getString(R.string.id_signin), signIn.getText().toString());
		// Reading true as the default means a missing key would fail, so signing out must have
		// stored false.
		assertFalse(prefs("game").getBoolean("ConnectOnStart", true));
	}

	@Test
	public void signInInABoardSubmitsTheBestScores() throws InterruptedException {
		startAgain();
		GameLayout board = openBoard(7);
		// The best score is set before signing in, so only the sign-in itself can have carried it
		// to the leaderboard read back below.
		activity.setGameStat(7, "RANDOM_BESTTOTALSCORE", 4321);
		activity.toggleSignIn();
		final long[] kept = {0};
		com.google.android.gms.games.b_2.j.b(activity.getApiClient(), board.scoreLeaderboardId, 2, 0)
				.a(result -> kept[0] = result.c().e());
		assertEquals(4321, kept[0]);
	}

	@Test
	public void rateMailAndExitButtons() {
		startAgain();
		// b opens the rating question, and its w button closes it without leaving.
		button(mainScreen(), "b").performClick();
		idle(100);
		assertEquals(activity.getString(R.string.id_likeme), dialogText(shownDialog()));
		clickInDialog("w");
		assertNull(shownDialog());

		// @ starts a chooser whose wrapped intent is a send to the feedback address.
		button(mainScreen(), "@").performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// w asks whether to exit: the dialog's w keeps the app running, and s finishes it. The
		// back key opens the same dialog.
		button(mainScreen(), "w").performClick();
		idle(100);
		assertEquals(activity.getString(R.string.id_exit), dialogText(shownDialog()));
		clickInDialog("w");
		assertNull(shownDialog());
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(activity.getString(R.string.id_exit), dialogText(shownDialog()));
		clickInDialog("s");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationLaysTheMainScreenOutAgain() {
		startAgain();
		// Adding the land qualifier and passing the new configuration to the controller rotates
		// the screen. The renderer's sizes, the background bitmap and the main layout must all
		// follow.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle(100);
		assertTrue(activity.cardRenderer.screenWidth > activity.cardRenderer.screenHeight);
		assertEquals(activity.cardRenderer.screenWidth, activity.cardRenderer.mainBackground.getWidth());
		assertEquals(activity.cardRenderer.screenWidth, mainScreen().getWidth());
		OutlinedButton stars = button(mainScreen(), "b");
		// The b button's right edge sits one sixtieth of the screen height in from the right side.
		assertEquals(mainScreen().getWidth(), stars.getRight() + activity.cardRenderer.screenHeight / 60);
	}

	@Test
	public void menuAndBackKeysInABoard() throws InterruptedException {
		startAgain();
		// Index 7 opens a Forty Thieves board, as the cast below needs.
		GameLayout board = openBoard(7);
		// The menu key adds a MenuListView popup to the board, with New game as its first item;
		// back removes it and shows the bar again.
		key(KeyEvent.KEYCODE_MENU);
		MenuListView popup = null;
		for (int i = 0; i < board.getChildCount(); i++)
			if (board.getChildAt(i) instanceof MenuListView) popup = (MenuListView) board.getChildAt(i);
		assertEquals(activity.getString(R.string.id_newgame), popup.items.get(0).label);
		key(KeyEvent.KEYCODE_BACK);
		assertNull(popup.getParent());
		assertTrue(board.menuView.isShown());

		// Back closes the description overlay before doing anything else.
		board.showGameDescription();
		key(KeyEvent.KEYCODE_BACK);
		assertNull(board.overlayLayout);
		assertTrue(board.menuView.isShown());

		FortyThievesView forty = (FortyThievesView) board;
		float x = (forty.stock.bounds.left + forty.stock.bounds.right) / 2f, y = (forty.stock.bounds.top + forty.stock.bounds.bottom) / 2f;
		// A tap on the middle of the stock turns one card onto the waste. With the fourth item
		// from the end of settingsItems set to 1, back undoes that move instead of leaving, and
		// one more back returns to the main screen.
		drag(board, x, x, y);
		assertEquals(1, forty.waste.size());
		board.settingsItems.get(board.settingsItems.size() - 4).value = 1;
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, forty.waste.size());
		assertTrue(board.menuView.isShown());

		key(KeyEvent.KEYCODE_BACK);
		assertNotNull(mainScreen());
	}
}
