/*
 * Drives Klondike boards through GameActivity.loadGame under Robolectric on a fixed portrait
 * screen. It checks the deal, stock turns, undo, restart, saving and restoring, the move rules,
 * hints, auto-complete and both win paths. Each test opens a board with open, which builds a new
 * activity, gives the default network a type name and runs the main looper for 1.5 s so the deal
 * settles. Taps and drags then go through touch, which lets 400 ms pass after each gesture so
 * animations finish before the asserts. Tests that lay a board by hand first clear every pile,
 * then add copies of deck cards made by card.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class KlondikeBoardTest {
	private GameActivity activity;

	/**
	 * Advances the paused main looper in 16 ms steps, about one frame each, so callbacks posted
	 * frame by frame run in order rather than in one jump. The loop rounds up: ms = 1500 gives 94
	 * steps.
	 */
	private static void idle(int ms) {
		for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Opens the game as the main menu and New game do: GameActivity.loadGame. */
	private SolitaireGameView open(int index, int variant) {
		// A new activity on each call; the field keeps the latest so tests can read its
		// preferences and stats afterwards.
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Robolectric's default network has no type name; a device's has.
		ReflectionHelpers.setField(((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "MOBILE");
		// The tests below show that index 0 deals draw-one and index 1 draw-three; with variant 1
		// the board carries a winningLine to replay.
		activity.loadGame(index, variant);
		idle(1500);
		return (SolitaireGameView) activity.findViewById(R.id.game_layout_id);
	}

	/** A finger on the board: down at x1,y1, moved in steps to x2,y2, up there. */
	private void touch(SolitaireGameView board, float x1, float y1, float x2, float y2) {
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Moves are sent only when the finger travels in x, so a tap (x1 == x2) is just a down and
		// an up at one point. The five steps end exactly on x2, y2 because i / 5 reaches 1.
		for (int i = 1; i <= 5 && x1 != x2; i++)
			board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
		// 400 ms lets the board's move animation finish before the caller asserts on pile sizes.
		idle(400);
	}

	private void tap(SolitaireGameView board, Bounds bounds) {
		// Ten pixels inside the top-left corner, so the touch lands on the pile whether it holds
		// many cards, one, or none.
		touch(board, bounds.left + 10, bounds.top + 10, bounds.left + 10, bounds.top + 10);
	}

	/** A tap on the bar icon code, once the bar takes taps again (300 ms after the last). */
	private void tapBar(SolitaireGameView board, String code) {
		// Waiting first keeps taps more than the bar's 300 ms apart, so a tap sent right after
		// another one still counts.
		idle(400);
		GameMenuView bar = board.menuView;
		long now = SystemClock.uptimeMillis();
		// Icons share the bar's width evenly, so the centre of icon k is at width * (k + 0.5) /
		// iconCount; for example, 5 icons on a 720 px bar put index 2 at x = 360. A lone up event
		// is enough for the bar to act, which these tests rely on.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * (bar.iconCodes.indexOf(code) + 0.5f) / bar.iconCount, bar.getHeight() / 2f, 0));
	}

	/**
	 * Finds the first deck card with this rank and suit id and returns its copy, set to the state
	 * (0 face down, 1 face up, as the asserts read it) and sized to the board's cards. Returns
	 * null when no card matches.
	 */
	private CardAnimator card(SolitaireGameView board, String rank, int suit, int state) {
		for (CardAnimator card : CardRenderer.deck) {
			if (card.rank.equals(rank) && card.cardId == suit) {
				CardAnimator copy = card.copy();
				copy.setState(state, false);
				copy.width = board.cardWidth;
				copy.height = board.cardHeight;
				return copy;
			}
		}
		return null;
	}

	@Test
	public void drawOneIsDealtTurnedUndoneRestartedAndRestored() {
		SolitaireGameView board = open(0, 0);
		// A draw-one deal: seven columns of 1 to 7 cards with only the last one face up, and the
		// other 24 cards in the stock (28 + 24 = 52).
		assertEquals(1, board.drawCount);
		for (int i = 0; i < 7; i++) {
			assertEquals(i + 1, board.tableau.get(i).size());
			for (int j = 0; j <= i; j++) assertEquals(j == i ? 1 : 0, board.tableau.get(i).get(j).getState());
		}
		assertEquals(24, board.stock.size());
		// The stock's top card is its last element; one tap moves it face up onto the waste.
		CardAnimator top = board.stock.get(23);
		tap(board, board.stock.bounds);
		assertEquals(23, board.stock.size());
		assertSame(top, board.waste.get(0));
		assertEquals(1, top.getState());
		// Undo puts the card back on the stock and turns it face down again.
		tapBar(board, "e");
		assertEquals(24, board.stock.size());
		assertEquals(0, board.waste.size());
		assertEquals(0, top.getState());
		tap(board, board.stock.bounds);
		tap(board, board.stock.bounds);
		// Two turns, then menu action 3. The stock is full again and the move count is back to
		// zero, so this action restarts the same deal.
		board.menuView.handleMenuAction(3);
		assertEquals(24, board.stock.size());
		assertEquals(0, board.moveCount);
		tap(board, board.stock.bounds);
		// One turn, then menu action 6 stores the game under the draw-one key. Loading the same
		// index then reads that save instead of dealing.
		board.menuView.handleMenuAction(6);
		assertTrue(activity.getSharedPreferences("cards", Context.MODE_PRIVATE).contains("klondike1"));
		activity.loadGame(0, 0);
		idle(500);
		board = (SolitaireGameView) activity.findViewById(R.id.game_layout_id);
		assertEquals(1, board.waste.size());
		// Cards are compared by rank plus suit id because the restored board holds new card
		// objects.
		assertEquals(top.rank + top.cardId, board.waste.get(0).rank + board.waste.get(0).cardId);
		assertEquals(1, board.moveCount);
		// a save that can't be read whole gives a new deal
		board.menuView.handleMenuAction(6);
		GolfBoardTest.cutSaveShort(activity, "klondike1");
		activity.loadGame(0, 0);
		idle(1500);
		board = (SolitaireGameView) activity.findViewById(R.id.game_layout_id);
		// After the cut save the board is a full fresh deal with no moves counted.
		assertEquals(24, board.stock.size());
		assertEquals(0, board.waste.size());
		for (int i = 0; i < 7; i++) assertEquals(i + 1, board.tableau.get(i).size());
		assertEquals(0, board.moveCount);
	}

	@Test
	public void drawThreeTurnsThreeAndTakesTheWasteBack() {
		// On the draw-three board the three turned cards keep their order, so the third card from
		// the stock's top ends up as the waste's top.
		SolitaireGameView board = open(1, 0);
		CardAnimator first = board.stock.get(23);
		CardAnimator third = board.stock.get(21);
		tap(board, board.stock.bounds);
		assertEquals(21, board.stock.size());
		assertEquals(3, board.waste.size());
		assertSame(third, board.waste.get(2));
		// Seven more taps empty the stock (8 × 3 = 24). The next tap on the empty stock brings the
		// whole waste back in its first order, face down.
		for (int i = 0; i < 7; i++) tap(board, board.stock.bounds);
		assertEquals(0, board.stock.size());
		assertEquals(24, board.waste.size());
		tap(board, board.stock.bounds);
		assertEquals(24, board.stock.size());
		assertEquals(0, board.waste.size());
		assertSame(first, board.stock.get(23));
		assertEquals(0, first.getState());
	}

	@Test
	public void movesFollowTheRules() {
		SolitaireGameView board = open(0, 0);
		// Emptying every pile lets the rules be checked on a board laid by hand.
		for (CardPile pile : board.piles()) pile.clear();
		CardPile one = board.tableau.get(0), blackTen = board.tableau.get(1), redTen = board.tableau.get(2), empty = board.tableau.get(3);
		CardPile queen = board.tableau.get(4), king = board.tableau.get(5), foundation = board.foundations.get(0);
		// Suit 0 is laid out as black and suit 1 as red, matching the pile names; the 5 under the
		// run starts face down.
		one.addCard(card(board, "5", 3, 0));
		one.addCard(card(board, "9", 1, 1));
		one.addCard(card(board, "8", 0, 1));
		blackTen.addCard(card(board, "10", 0, 1));
		redTen.addCard(card(board, "10", 1, 1));
		queen.addCard(card(board, "Q", 2, 1));
		king.addCard(card(board, "4", 1, 0));
		king.addCard(card(board, "K", 3, 1));
		board.tableau.get(6).addCard(card(board, "2", 3, 1));
		board.waste.addCard(card(board, "2", 0, 1));
		board.waste.addCard(card(board, "A", 0, 1));
		assertFalse(board.fits(one, 0, blackTen)); // face down
		assertFalse(board.fits(one, 2, blackTen)); // 8 on 10
		// An empty column takes only a king. The queen is refused, while the king, lifted from
		// above its face-down 4, fits.
		assertFalse(board.fits(queen, 0, empty));
		assertTrue(board.fits(king, 1, empty));
		assertFalse(board.fits(board.waste, 0, foundation)); // not the waste's top
		assertFalse(board.fits(one, 2, foundation)); // not an ace

		tapBar(board, "i"); // the ace slides to the foundation and back
		// The hint lifts the ace off the waste at once and puts it back when its slide ends, so
		// the waste holds 1 card during the hint and 2 after 1.2 s.
		assertEquals(1, board.waste.size());
		idle(1200);
		assertEquals(2, board.waste.size());
		assertEquals(0, foundation.size());

		CardAnimator nine = one.get(1);
		// The grab is 5 px below the nine's top edge, on the strip of it still showing above the
		// 8, so the 9 and the 8 move together.
		touch(board, nine.startX + 20, nine.startY + 5, redTen.bounds.left + 20, redTen.bounds.top + 20); // same colour
		assertEquals(3, one.size());
		assertEquals(1, redTen.size());
		touch(board, nine.startX + 20, nine.startY + 5, blackTen.bounds.left + 20, blackTen.bounds.top + 20);
		assertEquals(3, blackTen.size());
		assertEquals(1, one.size());
		assertEquals(1, one.get(0).getState());
		// Moving the pair onto the black 10 turns the 5 face up, and the score then reads 5 ×
		// bonus, which the undos below take back to 0.
		assertEquals(5 * board.bonus, board.gameScore);

		// Each tap on the waste plays its top card to the foundation: first the ace, then the 2 of
		// the same suit.
		tap(board, board.waste.bounds);
		tap(board, board.waste.bounds);
		assertEquals(2, foundation.size());
		assertFalse(board.fits(board.tableau.get(6), 0, foundation)); // other suit

		// Three undos take back both foundation plays and the column move, turning the 5 face down
		// again.
		for (int i = 0; i < 3; i++) tapBar(board, "e");
		assertEquals(2, board.waste.size());
		assertEquals(3, one.size());
		assertEquals(0, one.get(0).getState());
		assertEquals(1, blackTen.size());
		assertEquals(0, board.gameScore);

		CardPile lone = board.tableau.get(6); // an ace alone in its column goes up, and the hint offers it
		lone.clear();
		lone.addCard(card(board, "A", 2, 1));
		// usefulMoves lists moves as arrays whose first element is the source pile; the lone ace
		// must be offered first.
		assertSame(lone, board.usefulMoves().get(0)[0]);
		tap(board, lone.bounds);
		assertEquals(0, lone.size());
		assertEquals(1, foundation.size());
	}

	/**
	 * Native graphics mode makes Robolectric really draw pixels, which the comparison needs. The
	 * strip is drawn with small counters and again with a three-digit move count and a five-digit
	 * score, and no pixel in the timer label's columns may change.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void countersKeepTheirBoxesClearOfTheTimerAsTheyGrow() {
		SolitaireGameView board = open(0, 0);
		Bitmap small = top(board);
		board.moveCount = 147;
		board.gameScore = 12345;
		Bitmap large = top(board);
		RelativeLayout.LayoutParams timer = (RelativeLayout.LayoutParams) board.timerLabel.getLayoutParams();
		for (int x = timer.leftMargin; x < timer.leftMargin + timer.width; x++)
			for (int y = 0; y < large.getHeight(); y++) assertEquals(small.getPixel(x, y), large.getPixel(x, y));
	}

	/** The counters' strip at the top of the board, as the board itself draws it. */
	private static Bitmap top(SolitaireGameView board) {
		// The bitmap is a third of a card's height tall, starting at the board's top. onDraw
		// paints the whole board, but the bitmap keeps only that strip.
		Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.cardHeight / 3, Bitmap.Config.ARGB_8888);
		board.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void autoCompleteIsOfferedOnceAllCardsAreUpAndWins() {
		SolitaireGameView board = open(0, 0);
		for (CardPile pile : board.piles()) pile.clear();
		// Ranks 0 to 9 of each suit go onto that suit's foundation. Ranks 10 to 12 are each
		// inserted at index 0 of the matching column, so the column reads 12, 11, 10 with rank 10
		// on top, the next card each foundation takes.
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 0; rank < 13; rank++) {
				if (rank < 10) board.foundations.get(suit).add(card(board, activity.cardRenderer.ranks[rank], suit, 1));
				else board.tableau.get(suit).add(0, card(board, activity.cardRenderer.ranks[rank], suit, 1));
			}
		}
		// reposition gives the cards added by hand their places on screen.
		for (CardPile pile : board.piles()) pile.reposition(pile.bounds.left, pile.bounds.top, board.cardWidth, board.cardHeight);
		// While one card is face down, auto-complete is not offered; turning it face up adds the q
		// icon.
		board.tableau.get(0).get(0).setState(0, false);
		board.updateAutoComplete();
		assertFalse(board.menuView.iconCodes.contains("q"));
		board.tableau.get(0).get(0).setState(1, false);
		board.updateAutoComplete();
		assertTrue(board.menuView.iconCodes.contains("q"));
		tapBar(board, "q");
		// Three seconds lets every remaining card reach its foundation. The win then replaces the
		// board with the win overlay, counts a random win for index 0 and removes the saved game.
		idle(3000);
		assertTrue(activity.findViewById(R.id.game_layout_id) instanceof WinOverlay);
		assertEquals(1, activity.getGameStat(0, "RANDOM_WIN"));
		assertFalse(activity.getSharedPreferences("cards", Context.MODE_PRIVATE).contains("klondike1"));
	}

	@Test
	public void winnableDealsAreWonByTheLineTheSearchFound() {
		// Variant 1 boards at indexes 0 and 1 carry the line found at deal time, and each move is
		// replayed as recorded.
		for (int index = 0; index < 2; index++) {
			SolitaireGameView board = open(index, 1);
			for (ScoreRecord move : board.winningLine) {
				// As the replay uses them, ownerId and gameId name the source and target piles and
				// kind is how many cards move, so the moved run starts kind cards below the
				// source's top. A move whose target is the waste or the stock is a stock turn.
				CardPile from = board.findPile(move.ownerId), to = board.findPile(move.gameId);
				if (to == board.waste || to == board.stock) board.turnStock(0);
				else assertTrue(board.playMove(from, from.size() - move.kind, to, 0));
			}
			idle(500);
			// Playing the last move wins, and the win is counted under WIN_WIN for that index.
			assertTrue(activity.findViewById(R.id.game_layout_id) instanceof WinOverlay);
			assertEquals(1, activity.getGameStat(index, "WIN_WIN"));
		}
	}
}
