/*
 * Plays Freecell (game 2) on a GameActivity built by Robolectric, sending real MotionEvents to the
 * FreecellBoard found under the game layout id. open sets the activity up, loads the game and
 * idles the main looper through the deal. Each test either checks that deal or clears every pile
 * with lay and rebuilds a position from the shared CardRenderer.deck objects, so cards can be
 * compared with assertEquals. Moves go through drag, tap, bar icons and board methods. Results are
 * read from the piles, move count, score and timer, the WinOverlay, statistics, preferences and
 * the DAILY table.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreecellBoardTest {
	/**
	 * Kept so leavingAndComingBackRestoresTheGame can pause, stop and destroy the activity before
	 * open builds a fresh one.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private FreecellBoard board;

	@Before
	public void start() {
		open();
	}

	private void open() {
		// setup drives the new activity through create, start and resume.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// Robolectric's default network has no type name; a device's has one.
		ReflectionHelpers.setField(((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "WIFI");
		activity.loadGame(2, 0);
		// 2500 ms of main looper time passes before the board is fetched and read.
		idle(2500);
		board = (FreecellBoard) activity.findViewById(R.id.game_layout_id);
	}

	private static void idle(int ms) {
		// Advances the paused main looper's clock by ms and runs the tasks that fall due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(int action, float x, float y) {
		// Down time 0 and no meta state; the event is recycled once dispatchTouchEvent has
		// returned.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		board.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger from the given card to the middle of the target pile. */
	private void drag(CardAnimator card, CardPile target) {
		// Starts 5 px below the card's top edge, the part of a card that still shows when others
		// cover it in a column.
		float x = card.bounds.left + card.bounds.width() / 2f, y = card.bounds.top + 5;
		// Ends 5 px above the target's bottom edge, inside its bounds.
		float x2 = target.bounds.left + target.bounds.width() / 2f, y2 = target.bounds.bottom - 5;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Ten equal moves from start to end; the fifth, for example, lands half way.
		for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 10, y + (y2 - y) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
		// 400 ms of looper time passes before the next step reads the piles.
		idle(400);
	}

	private void tap(CardPile pile) {
		// Presses and lifts 5 px inside the pile's bottom-left corner.
		touch(MotionEvent.ACTION_DOWN, pile.bounds.left + 5, pile.bounds.bottom - 5);
		touch(MotionEvent.ACTION_UP, pile.bounds.left + 5, pile.bounds.bottom - 5);
		idle(400);
	}

	/** suit 0 and 3 are black, 1 and 2 red */
	private CardAnimator card(String rank, int suit) {
		// The deck index is the rank's position times 4 plus the suit: a rank at position 3 of
		// rankList with suit 2 is card 14. The shared deck object is returned, so the same card
		// placed in a pile compares equal.
		return CardRenderer.deck.get(activity.cardRenderer.rankList.indexOf(rank) * 4 + suit);
	}

	/** Empties every pile, then lays the given cards (rank, suit pairs) on the columns from 0. */
	private void lay(Object... columns) {
		for (CardPile pile : board.tableau) pile.clear();
		for (CardPile pile : board.freeCells) pile.clear();
		for (CardPile pile : board.foundations) pile.clear();
		for (int i = 0; i < columns.length; i++) {
			Object[] cards = (Object[]) columns[i];
			// Each column is read two entries at a time, rank then suit, and its cards are added
			// bottom first.
			for (int j = 0; j < cards.length; j += 2) board.tableau.get(i).addCard(card((String) cards[j], (Integer) cards[j + 1]));
		}
	}

	private static Object[] column(Object... cards) {
		// Lets a column be written as column("9", 1, ...) so lay receives one array per column.
		return cards;
	}

	private CardAnimator top(CardPile pile) {
		return pile.get(pile.size() - 1);
	}

	@Test
	public void dealsFiftyTwoCardsIntoEightColumnsWithCellsAndFoundationsEmpty() {
		HashSet<CardAnimator> cards = new HashSet<CardAnimator>();
		// 4 columns of 7 plus 4 of 6 make 52 cards.
		int[] sizes = {7, 7, 7, 7, 6, 6, 6, 6};
		for (int i = 0; i < 8; i++) {
			assertEquals(sizes[i], board.tableau.get(i).size());
			// A set of card objects: 52 entries at the end means no card was dealt twice.
			cards.addAll(board.tableau.get(i));
			// each card sits 30% of a card height (portrait) below the one under it
			for (int j = 1; j < sizes[i]; j++)
				assertEquals((int) (board.cardHeight * 0.3f), board.tableau.get(i).get(j).bounds.top - board.tableau.get(i).get(j - 1).bounds.top);
		}
		assertEquals(52, cards.size());
		assertEquals(4, board.freeCells.size());
		assertEquals(4, board.foundations.size());
		// Each free cell and foundation must be empty, checked through the sum of their sizes.
		for (int i = 0; i < 4; i++) assertEquals(0, board.freeCells.get(i).size() + board.foundations.get(i).size());
		// A fresh deal counts once in both statistics.
		assertEquals(1, activity.getGameStat(2, "TOTALGAMES"));
		assertEquals(1, activity.getGameStat(2, "RANDOM_STARTED"));
	}

	@Test
	public void dropsFollowTheRulesAndRefusedCardsGoBack() {
		// Columns 0 to 7 hold a black 9, black 8, red 8, red 2, red ace, red 5, red 6 and black
		// king.
		lay(column("9", 0), column("8", 3), column("8", 1), column("2", 1), column("A", 1), column("5", 2), column("6", 2), column("K", 0));
		// Black on black is refused, and the eight stays in column 1.
		drag(card("8", 3), board.tableau.get(0));
		assertEquals(1, board.tableau.get(0).size());
		assertEquals(card("8", 3), top(board.tableau.get(1)));
		drag(card("8", 1), board.tableau.get(0));
		assertEquals(card("8", 1), top(board.tableau.get(0)));
		// A two on an empty foundation is refused.
		drag(card("2", 1), board.foundations.get(0));
		assertEquals(0, board.foundations.get(0).size());
		assertEquals(card("2", 1), top(board.tableau.get(3)));
		drag(card("A", 1), board.foundations.get(0));
		drag(card("2", 1), board.foundations.get(0));
		assertEquals(2, board.foundations.get(0).size());
		drag(card("5", 2), board.freeCells.get(0));
		// A free cell holds one card, so the six stays in column 6.
		drag(card("6", 2), board.freeCells.get(0));
		assertEquals(1, board.freeCells.get(0).size());
		assertEquals(card("6", 2), top(board.tableau.get(6)));
		// Column 4 was emptied when the ace left and takes the king; the five accepted moves are
		// the red eight, the ace, the two, the five and the king.
		drag(card("K", 0), board.tableau.get(4));
		assertEquals(card("K", 0), top(board.tableau.get(4)));
		assertEquals(5, board.moveCount);
	}

	@Test
	public void runLengthIsLimitedByFreeCellsAndUndoRestoresTheRun() {
		// Column 1 holds a red 9, black 8, red 7 run that fits on column 0's black ten, and every
		// other column has a card, so no column is empty.
		lay(column("10", 0), column("9", 1, "8", 0, "7", 1), column("2", 0), column("2", 3), column("3", 0), column("3", 3), column("4", 0), column("4", 3));
		board.freeCells.get(0).addCard(card("K", 1));
		board.freeCells.get(1).addCard(card("K", 2));
		board.freeCells.get(2).addCard(card("Q", 1));
		board.freeCells.get(3).addCard(card("Q", 2));
		// With all four cells full, the three-card run is refused and a TextView with
		// id_notenaughfreecells is added to the board.
		drag(card("9", 1), board.tableau.get(0));
		assertEquals(3, board.tableau.get(1).size());
		boolean toast = false;
		for (int i = 0; i < board.getChildCount(); i++)
			toast |= board.getChildAt(i) instanceof TextView && activity.getString(R.string.id_notenaughfreecells).equals(((TextView) board.getChildAt(i)).getText().toString());
		assertTrue(toast);
		// Two empty free cells are enough for the same three cards.
		board.freeCells.get(0).clear();
		board.freeCells.get(1).clear();
		drag(card("9", 1), board.tableau.get(0));
		assertEquals(4, board.tableau.get(0).size());
		assertEquals(card("7", 1), top(board.tableau.get(0)));
		// One undo brings back all three cards in order and takes the move count to 0, so the run
		// moved as a single move.
		board.onBarIconTapped(4);
		assertEquals(1, board.tableau.get(0).size());
		assertEquals(card("9", 1), board.tableau.get(1).get(0));
		assertEquals(card("7", 1), top(board.tableau.get(1)));
		assertEquals(0, board.moveCount);
	}

	@Test
	public void tapMovesScoreWithTheBonusAndTheTimerLowersIt() throws Exception {
		// Column 0 has a black five under a red ace; column 1 has a red six.
		lay(column("5", 0, "A", 1), column("6", 1));
		tap(board.tableau.get(0));
		assertEquals(card("A", 1), top(board.foundations.get(0)));
		// The ace to a foundation scores 2000, and the five onto the six below adds nothing.
		assertEquals(2000, board.gameScore);
		tap(board.tableau.get(0));
		assertEquals(card("5", 0), top(board.tableau.get(1)));
		assertEquals(2000, board.gameScore);
		// Setting 9 makes the next tick the tenth second, after which bonus is expected at 199.
		board.elapsedSeconds = 9;
		// A real-time sleep, not looper time, gives the timer at least one second to tick.
		Thread.sleep(1100);
		assertEquals(199, board.bonus);
		assertTrue(board.timerLabel.seconds >= 10);
	}

	@Test
	public void hintShowsAMoveAndLeavesThePilesAsTheyWere() {
		lay(column("10", 0), column("9", 1));
		// Bar icon 3 shows a hint: the red nine onto the black ten.
		board.onBarIconTapped(3);
		// the nine is on its way to the ten, and comes back
		assertEquals(0, board.tableau.get(1).size());
		// 1200 ms of looper time lets the hint's animation finish.
		idle(1200);
		assertEquals(card("9", 1), top(board.tableau.get(1)));
		assertFalse(board.tableau.get(1).hasAnimatingCards());
		assertEquals(1, board.tableau.get(0).size());
		assertEquals(0, board.moveCount);
	}

	@Test
	public void restartUndoesEveryMove() {
		CardAnimator first = top(board.tableau.get(0)), second = top(board.tableau.get(1));
		drag(first, board.freeCells.get(0));
		drag(second, board.freeCells.get(1));
		assertEquals(2, board.moveCount);
		// restart is called directly; both cards go back to their columns, and the cells and move
		// count are cleared.
		board.restart();
		assertEquals(first, top(board.tableau.get(0)));
		assertEquals(second, top(board.tableau.get(1)));
		assertEquals(0, board.moveCount + board.freeCells.get(0).size() + board.freeCells.get(1).size());
	}

	@Test
	public void leftHandedSwapsCellsAndFoundations() {
		assertTrue(board.freeCells.get(0).bounds.left < board.foundations.get(0).bounds.left);
		// Settings item 0 set to 1 and reported through onSettingChanged(0) mirrors the layout:
		// the cells move right of the foundations and column 0 right of column 7.
		board.settingsItems.get(0).value = 1;
		board.onSettingChanged(0);
		assertTrue(board.freeCells.get(0).bounds.left > board.foundations.get(0).bounds.left);
		assertTrue(board.tableau.get(0).bounds.left > board.tableau.get(7).bounds.left);
	}

	@Test
	public void autoCompleteWinsAndShowsTheResults() throws Exception {
		// Sign-in is switched before the win; the end of the test reads a score back through
		// activity.getApiClient().
		activity.toggleSignIn();
		// own ids: the leaderboard stand-in keeps its scores for the other tests too
		board.scoreLeaderboardId = "freecell test score";
		board.timeLeaderboardId = "freecell test time";
		// four columns from king down to ace, alternating black and red
		int[][] suits = {{0, 1}, {1, 0}, {3, 2}, {2, 3}};
		Object[][] columns = new Object[4][26];
		for (int i = 0; i < 4; i++)
			for (int r = 0; r < 13; r++) {
				// rankList.get(12 - r) walks the list from its last entry to its first, so r = 0
				// gives the bottom card.
				columns[i][2 * r] = activity.cardRenderer.rankList.get(12 - r);
				columns[i][2 * r + 1] = suits[i][r % 2];
			}
		// The cast spreads the four columns as separate varargs instead of passing them as one
		// element.
		lay((Object[]) columns);
		// not offered while a free cell holds a card
		board.freeCells.get(0).addCard(card("A", 0));
		// Removing column 0's last card, the suit-0 ace just put in free cell 0, leaves that ace
		// only in the cell.
		board.tableau.get(0).removeCardAt(12);
		board.updateAutoComplete();
		assertFalse(board.menuView.iconCodes.contains("q"));
		// The ace goes back to column 0, restoring all four runs with every cell empty.
		board.tableau.get(0).addCard(board.freeCells.get(0).remove(0));
		board.updateAutoComplete();
		board.updateAutoComplete(); // a second move, still all in order: offered once
		assertEquals(1, Collections.frequency(board.menuView.iconCodes, "q"));
		int moves = board.moveCount;
		// Bar icon 5 starts the auto complete.
		board.onBarIconTapped(5);
		// its thread leaves the piles, the moves and the score to the UI thread
		Thread.sleep(200);
		assertEquals(moves, board.moveCount);
		assertEquals(13, board.tableau.get(0).size());
		// Waits up to 300 rounds of 100 ms looper time plus 20 ms real time, so both the
		// auto-complete thread and posted UI work can progress, until the WinOverlay replaces the
		// board.
		for (int i = 0; i < 300 && !(activity.findViewById(R.id.game_layout_id) instanceof WinOverlay); i++) {
			idle(100);
			Thread.sleep(20);
		}
		WinOverlay results = (WinOverlay) activity.findViewById(R.id.game_layout_id);
		assertNotNull(results);
		// Then up to 50 more rounds while the board still reports animating as 1.
		for (int i = 0; i < 50 && board.animating == 1; i++) {
			idle(100);
			Thread.sleep(20);
		}
		// every card's move and points count, the last one's too
		assertEquals(moves + 52, results.moveCount);
		// The overlay shows the board's final score.
		assertEquals(board.gameScore, results.score);
		for (int i = 0; i < 4; i++) assertEquals(13, board.foundations.get(i).size());
		assertEquals(1, activity.getGameStat(2, "RANDOM_WIN"));
		// The win is recorded, and its total becomes the best total score.
		assertEquals(results.totalScore, activity.getGameStat(2, "RANDOM_BESTTOTALSCORE"));
		assertTrue(results.totalScoreBest);
		assertTrue(results.totalScore > 0);
		// A one-element array, so the anonymous callback can store a value the test then reads.
		final long[] held = {0};
		com.google.android.gms.games.b_2.j.b(activity.getApiClient(), board.scoreLeaderboardId, 2, 0).a(new com.google.android.gms.common.api.h<com.google.android.gms.games.c.m.b>() {
			@Override
			public void a(com.google.android.gms.games.c.m.b result) {
				held[0] = result.c().e();
			}
		});
		assertEquals(results.totalScore, held[0]);
		// After the win, the saved-game preference is empty or missing.
		assertEquals("", activity.getSharedPreferences("cards", Context.MODE_PRIVATE).getString("freecell1", ""));
		android.database.Cursor day = activity.database.rawQuery("SELECT TOTALDAYPOINTS FROM DAILY WHERE DGAMEINDEX=2", null);
		assertTrue(day.moveToFirst());
		// The day's points for game 2 equal this win's total score.
		assertEquals(results.totalScore, day.getInt(0));
		day.close();
	}

	@Test
	public void winIsDetectedOnceAtFiftyTwoFoundationCards() {
		// Called with no columns, lay only empties every pile.
		lay();
		// The foundations are filled directly with List.add, bypassing moves; 51 cards leave one
		// missing.
		for (int i = 0; i < 51; i++) board.foundations.get(i % 4).add(CardRenderer.deck.get(i));
		assertFalse(board.checkWin());
		board.foundations.get(3).add(CardRenderer.deck.get(51));
		assertTrue(board.checkWin());
		// A second call after the win returns false, and RANDOM_WIN stays at 1.
		assertFalse(board.checkWin());
		assertEquals(1, activity.getGameStat(2, "RANDOM_WIN"));
	}

	@Test
	public void leavingAndComingBackRestoresTheGame() {
		CardAnimator moved = top(board.tableau.get(2));
		// One move: column 2's top card to free cell 3.
		drag(moved, board.freeCells.get(3));
		// Column 5's bottom card, as rank plus cardId, identifies the deal after the reload.
		String column = board.tableau.get(5).get(0).rank + board.tableau.get(5).get(0).cardId;
		// Destroying the activity and calling open builds a new activity and board from the save.
		controller.pause().stop().destroy();
		open();
		// The restored board is a new view, so cards are compared by rank and cardId.
		assertEquals(moved.rank, board.freeCells.get(3).get(0).rank);
		assertEquals(moved.cardId, board.freeCells.get(3).get(0).cardId);
		assertEquals(column, board.tableau.get(5).get(0).rank + board.tableau.get(5).get(0).cardId);
		assertEquals(1, board.moveCount);
		// Resuming a saved game does not count as a new game.
		assertEquals(1, activity.getGameStat(2, "TOTALGAMES"));
		// a save that can't be read whole gives a new deal
		controller.pause().stop().destroy();
		// Cutting the freecell1 save short makes the load start a new deal, which counts as a
		// second game.
		GolfBoardTest.cutSaveShort(activity, "freecell1");
		open();
		assertEquals(0, board.freeCells.get(3).size());
		for (int i = 0; i < 8; i++) assertEquals(i < 4 ? 7 : 6, board.tableau.get(i).size());
		assertEquals(0, board.moveCount);
		assertEquals(2, activity.getGameStat(2, "TOTALGAMES"));
	}
}
