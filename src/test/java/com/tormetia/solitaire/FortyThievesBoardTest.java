/*
 * Drives a Forty Thieves game on a Robolectric-run GameActivity, finding its FortyThievesView by
 * the game layout id and acting on it through taps, drags, bar icons and menu actions. Most tests
 * rewrite the rank and cardId of cards already on the board with set. That puts a known position
 * on top of the real deal without moving any card object. Each test starts with waitForDeal,
 * because the deal fills the columns off the main thread, and stop halts the board's timer
 * afterwards. Results are read from the piles, the move count and score, the win overlay, the game
 * statistics and the DAILY table.
 */
package com.tormetia.solitaire;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import static com.tormetia.solitaire.GolfBoardTest.*;
import static org.junit.Assert.*;

/** Forty Thieves (game 7) played through FortyThievesView as GameActivity creates it. */
@RunWith(RobolectricTestRunner.class)
public class FortyThievesBoardTest {
    private GameActivity activity;
    /**
     * Reassigned by leavingAndComingBackRestoresTheGame after a reload, so stop halts the timer of
     * the view in use when the test ends.
     */
    private FortyThievesView board;

    @Before
    public void start() {
        activity = startGame(7);
        board = (FortyThievesView) activity.findViewById(R.id.game_layout_id);
        waitForDeal();
    }

    /** The deal runs on its own thread, four rows of ten. */
    private void waitForDeal() {
        // Polls at most 3000 times, with 16 ms of pass each, until the stock holds 64 cards (104
        // minus ten columns of four), input is enabled and no card is moving; it returns without
        // failing if that never happens.
        for (int i = 0; i < 3000 && !(board.stock.size() == 64 && board.inputEnabled && activity.movingCards.isEmpty()); i++) pass(16);
        // A further 300 ms lets work queued after the last card lands run before the test reads
        // the board.
        pass(300);
    }

    @After
    public void stop() {
        // board is still null when startGame throws, so the check keeps a second failure from
        // hiding the first.
        if (board != null) board.stopTimer();
    }

    private CardPile column(int i) {
        return board.tableau.get(i);
    }

    /**
     * Changes the card in place rather than swapping objects, so its bounds and pile stay the
     * same; cardId serves as the suit, and the card is returned for chaining and for assertSame.
     */
    private static CardAnimator set(CardAnimator card, String rank, int suit) {
        card.rank = rank;
        card.cardId = suit;
        return card;
    }

    /** Every column top becomes a king of suit 3, which no other top card plays on. */
    private void kingsOnTop() {
        for (CardPile pile : board.tableau) set(top(pile), "K", 3);
    }

    @Test
    public void dealsTwoDecksIntoTenColumnsOfFour() {
        assertEquals(10, board.tableau.size());
        HashMap<String, Integer> copies = new HashMap<>();
        ArrayList<CardAnimator> all = new ArrayList<>(board.stock);
        for (CardPile pile : board.tableau) {
            assertEquals(4, pile.size());
            for (CardAnimator card : pile) assertEquals(1, card.getState());
            all.addAll(pile);
        }
        // Counts copies keyed by rank followed by cardId; with 104 cards and 52 keys, no count of
        // 1 means each card appears exactly twice.
        for (CardAnimator card : all) copies.merge(card.rank + card.cardId, 1, Integer::sum);
        assertEquals(52, copies.size());
        assertFalse(copies.containsValue(1));
        assertEquals(8, board.foundations.size());
        for (CardPile pile : board.foundations) assertEquals(0, pile.size());
        // The stock's bottom card is expected in state 0, while every tableau card is expected in
        // state 1.
        assertEquals(0, board.stock.get(0).getState());
        assertEquals(0, board.waste.size());
    }

    @Test
    public void tapMovesToAFoundationAndOntoTheSameSuitThenUndoes() {
        kingsOnTop();
        // Column 0 gets a suit-3 king under the ace, so once the ace leaves, the uncovered card
        // plays nowhere and the tap on the five has one target.
        CardAnimator ace = set(top(column(0)), "A", 0);
        set(column(0).get(2), "K", 3);
        set(top(column(1)), "6", 0);
        CardAnimator six = set(top(column(2)), "6", 1);
        // Column 1's six is suit 0 and column 2's is suit 1, the five's suit, so only column 2
        // accepts it.
        CardAnimator five = set(top(column(3)), "5", 1);
        tap(board, ace.bounds);
        assertSame(ace, top(board.foundations.get(0)));
        // Each card sent to a foundation scores 5; foundationsBuildUpBySuitFromTheAce reaches 10
        // after two.
        assertEquals(5, board.gameScore);
        tap(board, five.bounds);
        assertEquals(4, column(1).size());
        assertSame(five, top(column(2)));
        assertSame(six, column(2).get(3));
        assertEquals(2, board.moveCount);
        // Two taps on bar icon 4 take back both moves, newest first, returning the five, the ace,
        // the move count and the score to their starting values.
        board.onBarIconTapped(4);
        board.onBarIconTapped(4);
        assertSame(five, top(column(3)));
        assertSame(ace, top(column(0)));
        assertEquals(0, board.foundations.get(0).size());
        assertEquals(0, board.moveCount);
        assertEquals(0, board.gameScore);
    }

    @Test
    public void dragBuildsDownBySuitOneCardAtATime() {
        CardAnimator five = set(top(column(0)), "5", 1);
        CardAnimator otherSuit = set(top(column(1)), "6", 0);
        CardAnimator sameSuit = set(top(column(2)), "6", 1);
        CardAnimator twoHigher = set(top(column(3)), "7", 1);
        // The five is suit 1; the first target is the wrong suit and the second is two ranks
        // higher, so both drops are refused and the five stays in column 0.
        drag(board, five, otherSuit.bounds);
        drag(board, five, twoHigher.bounds);
        assertSame(five, top(column(0)));
        assertEquals(4, column(1).size());
        drag(board, five, sameSuit.bounds);
        assertSame(five, top(column(2)));
        assertEquals(3, column(0).size());
        // an empty column takes any card
        column(5).clear();
        // The seven from column 3 is dropped on the empty column's own bounds, since there is no
        // top card to aim at.
        drag(board, twoHigher, column(5).bounds);
        assertSame(twoHigher, top(column(5)));
        // Undo runs newest first: the seven returns to column 3, then the five to column 0.
        board.onBarIconTapped(4);
        board.onBarIconTapped(4);
        assertSame(five, top(column(0)));
        assertSame(twoHigher, top(column(3)));
    }

    @Test
    public void foundationsBuildUpBySuitFromTheAce() {
        Bounds foundation = board.foundations.get(0).bounds;
        CardAnimator two = set(top(column(0)), "2", 2);
        CardAnimator ace = set(top(column(1)), "A", 2);
        CardAnimator three = set(top(column(2)), "3", 2);
        CardAnimator otherTwo = set(top(column(3)), "2", 1);
        // A two on an empty foundation is refused; after it the ace is taken, the three is refused
        // for skipping a rank and the suit-1 two for its suit.
        drag(board, two, foundation);
        assertEquals(0, board.foundations.get(0).size());
        drag(board, ace, foundation);
        drag(board, three, foundation);
        drag(board, otherTwo, foundation);
        assertEquals(1, board.foundations.get(0).size());
        drag(board, two, foundation);
        assertSame(two, top(board.foundations.get(0)));
        // 5 points each for the ace and the two.
        assertEquals(10, board.gameScore);
    }

    @Test
    public void stockTurnsOntoTheWasteAndTheWasteTapPlays() {
        kingsOnTop();
        CardAnimator card = top(board.stock);
        // Tapping the stock turns its top card onto the waste, leaving 63.
        tap(board, board.stock.bounds);
        assertEquals(63, board.stock.size());
        assertSame(card, top(board.waste));
        assertEquals(1, card.getState());
        set(card, "A", 1);
        // kingsOnTop leaves no column for the ace, now suit 1, so tapping the waste sends it to
        // the first foundation.
        tap(board, board.waste.bounds);
        assertSame(card, top(board.foundations.get(0)));
        board.onBarIconTapped(4);
        board.onBarIconTapped(4);
        // Both undos put the card back on top of the stock with state 0, so the turn is undone
        // along with the play.
        assertEquals(64, board.stock.size());
        assertSame(card, top(board.stock));
        assertEquals(0, card.getState());
    }

    @Test
    public void hintShowsAMoveWithoutMakingIt() {
        kingsOnTop();
        CardAnimator five = set(top(column(0)), "5", 0);
        set(top(column(1)), "6", 0);
        board.onBarIconTapped(3);
        assertEquals(3, column(0).size()); // in flight
        // 1500 ms lets the shown move play out and come back; the piles and the move count are
        // unchanged, so the hint did not count as a move.
        pass(1500);
        assertSame(five, top(column(0)));
        assertEquals(4, column(1).size());
        assertEquals(0, board.moveCount);
    }

    @Test
    public void restartUndoesEveryMove() {
        CardAnimator first = top(board.stock);
        tap(board, board.stock.bounds);
        tap(board, board.stock.bounds);
        // Menu action 3 restarts the deal: both turned cards return to the stock in order, the
        // waste empties and elapsedSeconds is reset to -1.
        board.menuView.handleMenuAction(3);
        assertEquals(64, board.stock.size());
        assertSame(first, top(board.stock));
        assertEquals(0, board.waste.size());
        assertEquals(-1, board.elapsedSeconds);
    }

    @Test
    public void timerCountsSecondsOnTheLabel() throws InterruptedException {
        // Settings item 2 set to 1, followed by a new game, is expected to give a timer label once
        // the deal ends.
        board.settingsItems.get(2).value = 1;
        board.startNewGame();
        // the deal's thread leaves the stock to the UI thread
        Thread.sleep(200);
        // All 104 cards are still in the stock this soon after startGame.
        assertEquals(104, board.stock.size());
        waitForDeal();
        assertNotNull(board.timerLabel);
        // the next second is a tenth one, which costs a point
        board.elapsedSeconds = 9;
        board.gameScore = 100;
        // restartTimer counts on from the 9 just set; 2200 ms later, at least seconds 10 and 11
        // have passed.
        board.restartTimer();
        int seconds = board.elapsedSeconds;
        Thread.sleep(2200);
        assertTrue(board.elapsedSeconds >= seconds + 2);
        // The label shows the same count as the board.
        assertEquals(board.elapsedSeconds, board.timerLabel.seconds);
        // and the timer's thread leaves the score to it
        assertEquals(100, board.gameScore);
        pass(16);
        // One 16 ms pass of the main thread applies the queued change: 100 minus 1 for second 10
        // gives 99, and second 11 costs nothing.
        assertEquals(99, board.gameScore);
    }

    @Test
    public void allCardsOnTheFoundationsWinAndShowTheResults() {
        ArrayList<CardAnimator> all = new ArrayList<>(board.stock);
        for (CardPile pile : board.tableau) {
            all.addAll(pile);
            pile.clear();
        }
        board.stock.clear();
        String[] ranks = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
        // Lays 103 cards on the foundations thirteen at a time. Card i goes to foundation i/13
        // with rank ranks[i%13] and suit (i/13)%4. Since 103 = 7*13 + 12, foundation 7 ends at the
        // queen of suit 3.
        for (int i = 0; i < 103; i++) board.foundations.get(i / 13).addCard(set(all.get(i), ranks[i % 13], i / 13 % 4));
        // The 104th card becomes the king that completes foundation 7.
        CardAnimator king = set(all.get(103), "K", 3);
        column(0).addCard(king);
        // With the king still in column 0 the game is not won yet.
        assertFalse(board.checkWin());
        tap(board, king.bounds);
        // After the win, the view under the game layout id is the WinOverlay rather than the
        // board.
        WinOverlay overlay = (WinOverlay) activity.findViewById(R.id.game_layout_id);
        assertEquals(1, overlay.moveCount);
        assertEquals(65, overlay.score); // a king scores 60 more
        assertEquals(65, overlay.totalScore);
        assertEquals(board.elapsedSeconds, overlay.seconds);
        // The win is added to the game-7 statistics and to its DAILY row, which takes the same 65
        // as the day's points.
        assertEquals(1, activity.getGameStat(7, "RANDOM_WIN"));
        Cursor daily = activity.database.rawQuery("select WINNABLE_WINS, TOTALDAYPOINTS from DAILY where DGAMEINDEX=7", null);
        assertTrue(daily.moveToFirst());
        assertEquals(1, daily.getInt(0));
        assertEquals(65, daily.getInt(1));
        daily.close();
        // No saved game under this key remains after the win.
        assertFalse(activity.getSharedPreferences("cards", 0).contains("fortythieves11"));
    }

    @Test
    public void leavingAndComingBackRestoresTheGame() {
        // One stock turn is the single move the reload must bring back.
        tap(board, board.stock.bounds);
        CardAnimator turned = top(board.waste);
        board.menuView.handleMenuAction(6); // Main menu
        pass(200);
        // Reloading game 7 builds a new FortyThievesView from the saved state.
        activity.loadGame(7, 0);
        pass(200);
        FortyThievesView back = (FortyThievesView) activity.findViewById(R.id.game_layout_id);
        assertNotSame(board, back);
        assertEquals(63, back.stock.size());
        // The restored view has its own card objects, so the waste top is compared by rank and
        // cardId.
        assertEquals(turned.rank, top(back.waste).rank);
        assertEquals(turned.cardId, top(back.waste).cardId);
        assertEquals(4, back.tableau.get(9).size());
        assertEquals(1, back.moveCount);
        // Coming back to a saved game does not count as another game.
        assertEquals(1, activity.getGameStat(7, "TOTALGAMES"));
        back.onBarIconTapped(4);
        // The restored view keeps the move history: undo puts the turned card back on the stock.
        assertEquals(64, back.stock.size());
        // a save that can't be read whole gives a new deal
        back.menuView.handleMenuAction(6);
        pass(200);
        // The same key the win test expects to be gone is cut short here, and the reload falls
        // back to a new deal.
        cutSaveShort(activity, "fortythieves11");
        activity.loadGame(7, 0);
        board = (FortyThievesView) activity.findViewById(R.id.game_layout_id);
        waitForDeal();
        assertEquals(10, board.tableau.size());
        for (CardPile pile : board.tableau) assertEquals(4, pile.size());
        assertEquals(64, board.stock.size());
        assertEquals(0, board.waste.size());
        assertEquals(0, board.moveCount);
        // The new deal counts as a second game.
        assertEquals(2, activity.getGameStat(7, "TOTALGAMES"));
    }
}
