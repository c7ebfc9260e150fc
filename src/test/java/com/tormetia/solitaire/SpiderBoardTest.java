/*
 * Tests Spider boards with one, two and four suits, opened through GameActivity.loadGame at
 * indexes 3, 4 and 5. It checks the two-deck deal, stock deals onto every column, runs moved by
 * drag or tap, hints, complete runs leaving for the foundations, the win, and a separate save for
 * each suit count. open builds the activity only on its first call in a test and then loads a game
 * into it, so later opens share that activity's saved games and stats. Boards laid by hand come
 * from empty, are filled with face-up runs through run, and are placed with layoutPiles.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpiderBoardTest {
	private GameActivity activity;

	private static void idle(int ms) {
		for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Opens the game as the main menu and New game do: GameActivity.loadGame. */
	private SpiderGameView open(int index) {
		// Only the first call builds the activity, so a second open in the same test switches
		// games within it.
		if (activity == null) {
			activity = Robolectric.buildActivity(GameActivity.class).setup().get();
			// Robolectric's default network has no type name; a device's reads "WIFI".
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			// The timer costs a point every ten seconds of real time; off, scores stay exact.
			activity.getSharedPreferences("cards", Context.MODE_PRIVATE).edit().putInt("solitaiere_TimerMode", 0).commit();
		}
		activity.loadGame(index, 0);
		idle(500);
		return (SpiderGameView) activity.findViewById(R.id.game_layout_id);
	}

	/** A finger on the board: down at x1,y1, moved in steps to x2,y2, up there. */
	private void touch(SpiderGameView board, float x1, float y1, float x2, float y2) {
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5 && x1 != x2; i++)
			board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
		// 600 ms lets a move and whatever it sets off finish before the asserts.
		idle(600);
	}

	private void drag(SpiderGameView board, CardAnimator card, CardPile to) {
		// The card is dropped on the target's top card, 10 px inside its corner. The target must
		// hold a card, since get(size - 1) throws on an empty pile.
		CardAnimator top = to.get(to.size() - 1);
		touch(board, card.bounds.left + 10, card.bounds.top + 10, top.bounds.left + 10, top.bounds.top + 10);
	}

	private void tap(SpiderGameView board, Bounds bounds) {
		touch(board, bounds.left + 10, bounds.top + 10, bounds.left + 10, bounds.top + 10);
	}

	/**
	 * Unlike the Klondike helper there is no wait before the tap, so callers add idle themselves
	 * where taps come close together, as between the two undos below.
	 */
	private void tapBar(SpiderGameView board, String code) {
		GameMenuView bar = board.menuView;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * (bar.iconCodes.indexOf(code) + 0.5f) / bar.iconCount, bar.getHeight() / 2f, 0));
	}

	private CardAnimator card(String rank, int suit, int state) {
		for (CardAnimator card : CardRenderer.deck) {
			if (card.rank.equals(rank) && card.cardId == suit) {
				CardAnimator copy = card.copy();
				copy.setState(state, false);
				return copy;
			}
		}
		return null;
	}

	/** Puts ranks from..to (indexes into the rank list, downwards) of one suit face up on a pile. */
	private void run(CardPile pile, int from, int to, int suit) {
		// from is the higher index: run(pile, 8, 6, 2) adds the ranks at indexes 8, 7 and 6 of
		// suit 2, so the pile ends on the lowest. Index 12 is the king, as the foundation check
		// below reads.
		for (int rank = from; rank >= to; rank--) pile.add(card(activity.cardRenderer.ranks[rank], suit, 1));
	}

	/** Opens the game and empties every pile, for a board laid by hand. */
	private SpiderGameView empty(int index) {
		SpiderGameView board = open(index);
		for (CardPile pile : board.allPiles()) pile.clear();
		return board;
	}

	@Test
	public void dealsTwoDecksInItsSuitsAndTheStockOntoEveryColumn() {
		for (int index = 3; index <= 5; index++) {
			SpiderGameView board = open(index);
			// Indexes 3, 4 and 5 give 1, 2 and 4 suits. The 104 cards split evenly over the suits
			// in use (104, 52 or 26 each), and each of the 13 ranks appears 8 times.
			assertEquals(new int[] {1, 2, 4}[index - 3], board.suitCount);
			assertEquals(1, activity.getGameStat(index, "TOTALGAMES"));
			int[] suits = new int[4];
			int[] ranks = new int[13];
			for (CardPile pile : board.allPiles()) {
				for (CardAnimator card : pile) {
					suits[card.cardId]++;
					ranks[activity.cardRenderer.rankList.indexOf(card.rank)]++;
				}
			}
			for (int suit = 0; suit < 4; suit++) assertEquals(suit < board.suitCount ? 104 / board.suitCount : 0, suits[suit]);
			for (int rank = 0; rank < 13; rank++) assertEquals(8, ranks[rank]);
			// 54 cards go to the columns, 6 in each of the first four and 5 in each of the other
			// six, with only the last card face up; the other 50 stay in the stock.
			assertEquals(50, board.stock.size());
			for (int i = 0; i < 10; i++) {
				CardPile column = board.tableau.get(i);
				assertEquals(i < 4 ? 6 : 5, column.size());
				for (int j = 0; j < column.size(); j++) assertEquals(j == column.size() - 1 ? 1 : 0, column.get(j).getState());
			}
		}
		SpiderGameView board = (SpiderGameView) activity.findViewById(R.id.game_layout_id);
		// A stock tap deals ten cards face up, one onto each column, and the stock's last card
		// goes to column 0. Undo brings all ten back face down in their order.
		CardAnimator next = board.stock.get(49);
		tap(board, board.stock.bounds);
		assertEquals(40, board.stock.size());
		assertSame(next, board.tableau.get(0).get(6));
		for (int i = 0; i < 10; i++) assertEquals(1, board.tableau.get(i).get(board.tableau.get(i).size() - 1).getState());
		assertEquals(6, board.tableau.get(9).size());
		tapBar(board, "e");
		assertEquals(50, board.stock.size());
		assertSame(next, board.stock.get(49));
		assertEquals(0, next.getState());
		assertEquals(5, board.tableau.get(9).size());
		// While column 9 is empty the stock does not deal and no move is counted.
		board.tableau.get(9).clear();
		tap(board, board.stock.bounds);
		assertEquals(50, board.stock.size());
		assertEquals(0, board.moveCount);
	}

	@Test
	public void runsOfOneSuitMoveOnAnyHigherCardAndRefusedMovesGoBack() {
		SpiderGameView board = empty(3);
		CardPile one = board.tableau.get(0), ten = board.tableau.get(1), mixed = board.tableau.get(2), nine = board.tableau.get(3), eight = board.tableau.get(4);
		one.add(card("5", 1, 0));
		// The 9-8-7 of suit 2 sits on a face-down 5. The hint lifts the whole run toward the 10
		// and puts it back, leaving the 10 alone.
		run(one, 8, 6, 2);
		ten.add(card("10", 0, 1));
		mixed.add(card("8", 0, 1));
		mixed.add(card("7", 1, 1));
		nine.add(card("9", 3, 1));
		eight.add(card("8", 3, 1));
		board.layoutPiles();

		tapBar(board, "i");
		assertEquals(1, one.size());
		idle(1500);
		assertEquals(4, one.size());
		assertEquals(1, ten.size());

		// Dragging from the 9 takes the whole same-suit run onto a 10 of another suit and turns
		// the 5 face up.
		drag(board, one.get(1), ten);
		assertEquals(4, ten.size());
		assertEquals(1, one.size());
		assertEquals(1, one.get(0).getState());
		// The mixed 8-7 can't move as one, and the 7 can't go on the 9, so both drags are sent
		// back.
		drag(board, mixed.get(0), nine);
		drag(board, mixed.get(1), nine);
		assertEquals(2, mixed.size());
		assertEquals(1, nine.size());

		// A tap sends the 7 to the 8, the one place it fits; the 8 then goes to the 9, making
		// three moves in all.
		tap(board, mixed.get(1).bounds);
		assertEquals(2, eight.size());
		drag(board, mixed.get(0), nine);
		assertEquals(2, nine.size());
		assertEquals(3, board.moveCount);

		// Undo takes back the last move. Menu action 3 then returns the hand-laid board to how it
		// stood before any move, with the 5 face down again.
		tapBar(board, "e");
		assertEquals(1, mixed.size());
		board.menuView.handleMenuAction(3);
		assertEquals(0, board.moveCount);
		assertEquals(1, ten.size());
		assertEquals(4, one.size());
		assertEquals(0, one.get(0).getState());
		assertEquals(2, mixed.size());
	}

	@Test
	public void aCompleteRunLeavesAndTheLastOneWins() {
		SpiderGameView board = empty(3);
		CardPile column = board.tableau.get(0), ace = board.tableau.get(1), mixed = board.tableau.get(2);
		// The column holds a face-down queen under K down to 2 of suit 0. The ace dropped on it
		// completes a run of 13, which leaves for foundation 0 with the king at the bottom and
		// turns the queen face up.
		column.add(card("Q", 1, 0));
		run(column, 12, 1, 0);
		ace.add(card("A", 0, 1));
		run(mixed, 12, 0, 0);
		// The sixth card of the mixed column is switched to suit 1, so its full K down to A stays
		// where it is.
		mixed.set(5, card(mixed.get(5).rank, 1, 1));
		board.layoutPiles();

		drag(board, ace.get(0), column);
		assertEquals(13, board.foundations.get(0).size());
		assertEquals("K", board.foundations.get(0).get(0).rank);
		assertEquals(1, column.size());
		assertEquals(1, column.get(0).getState());
		assertEquals(13, mixed.size());
		assertEquals(125, board.gameScore);
		// Two undos, kept apart by the wait, bring back the ace and the run and turn the queen
		// face down again.
		tapBar(board, "e");
		idle(400);
		tapBar(board, "e");
		assertEquals(0, board.foundations.get(0).size());
		assertEquals(1, ace.size());
		assertEquals(0, column.get(0).getState());

		// Seven more foundations get full runs, so the next run to leave is the eighth. Tapping
		// the ace plays it, that run leaves and the game is won: 125 is recorded as the best score
		// and for the day, and the save is removed.
		for (int i = 1; i < 8; i++) run(board.foundations.get(i), 12, 0, 1);
		tap(board, ace.get(0).bounds);
		assertTrue(activity.findViewById(R.id.game_layout_id) instanceof WinOverlay);
		assertEquals(1, activity.getGameStat(3, "RANDOM_WIN"));
		assertEquals(125, activity.getGameStat(3, "RANDOM_BESTTOTALSCORE"));
		assertEquals(125, activity.getDailyStats(3, board.dateDay, board.dateMonth, board.dateYear)[2]);
		assertFalse(activity.getSharedPreferences("cards", Context.MODE_PRIVATE).contains("spider1"));
	}

	@Test
	public void eachSuitCountKeepsItsOwnSavedGame() {
		SpiderGameView board = open(4);
		// One stock deal on the two-suit board puts a card at index 6 of column 3, and menu action
		// 6 saves the game under spider2. The one-suit game then gets its own fresh deal, while
		// reopening two suits restores the cards and the move count, and undo still works.
		tap(board, board.stock.bounds);
		CardAnimator top = board.tableau.get(3).get(6);
		board.menuView.handleMenuAction(6);
		assertTrue(activity.getSharedPreferences("cards", Context.MODE_PRIVATE).contains("spider2"));
		board = open(3);
		assertEquals(50, board.stock.size());
		board = open(4);
		assertEquals(40, board.stock.size());
		assertEquals(top.rank + top.cardId, board.tableau.get(3).get(6).rank + board.tableau.get(3).get(6).cardId);
		assertEquals(1, board.moveCount);
		tapBar(board, "e");
		assertEquals(50, board.stock.size());
		assertEquals(6, board.tableau.get(3).size());
		// a save that can't be read whole gives a new deal
		board.menuView.handleMenuAction(6);
		GolfBoardTest.cutSaveShort(activity, "spider2");
		board = open(4);
		assertEquals(50, board.stock.size());
		assertEquals(10, board.tableau.size());
		assertEquals(5, board.tableau.get(9).size());
		assertEquals(0, board.moveCount);
	}
}
