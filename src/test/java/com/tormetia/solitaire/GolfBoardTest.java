/*
 * Plays Golf (game 6) on the SolitaireView that GameActivity builds. It checks the deal, tap and
 * drag plays, scoring, undo, hints, restart, the timer, the left-handed layout, a win and
 * save-and-restore. Ranks are written over cards already dealt, so each play is set up exactly,
 * and touches go to the board at a card's centre. Each test opens a fresh activity with a Wi-Fi
 * named network and a stored timer mode of 0, and waits until the waste shows one face-up card and
 * nothing moves. Afterwards the board's timer is stopped.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Golf (game 6) played through SolitaireView as GameActivity creates it. */
@RunWith(RobolectricTestRunner.class)
public class GolfBoardTest {
    private GameActivity activity;
    private SolitaireView board;

    /** Starts the app and opens game index with the timer off (it takes points in real time). */
    static GameActivity startGame(int index) {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Robolectric's default network has no type name; a device's reads "WIFI".
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The timer mode is stored before loadGame, so the board reads it when it is built.
        activity.getSharedPreferences("cards", 0).edit().putInt("solitaiere_TimerMode", 0).apply();
        activity.loadGame(index, 0);
        return activity;
    }

    @Before
    public void start() {
        activity = startGame(6);
        board = (SolitaireView) activity.findViewById(R.id.game_layout_id);
        waitForDeal();
    }

    /** The deal runs on its own thread, row by row, then turns a stock card face up. */
    private void waitForDeal() {
        // Ready once the waste holds exactly one card, in state 1, and movingCards is empty. It
        // waits up to 3000 frames, then 300 ms more.
        for (int i = 0; i < 3000 && !(board.waste.size() == 1 && top(board.waste).getState() == 1 && activity.movingCards.isEmpty()); i++) pass(16);
        pass(300);
    }

    @After
    public void stop() {
        // Stops the board's timer thread so that it stops counting once the test is over.
        if (board != null) board.stopTimer();
    }

    static void pass(int ms) {
        // ms is rounded up to whole 16 ms frames, each with a 1 ms real sleep so board threads can
        // run. An interrupt ends the wait early.
        for (int done = 0; done < ms; done += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static CardAnimator top(CardPile pile) {
        return pile.get(pile.size() - 1);
    }

    private CardPile column(int i) {
        return board.tableau.get(i);
    }

    private static void touch(GameLayout board, int action, float x, float y) {
        // The down time is 0 and the event time is now.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(GameLayout board, Bounds bounds) {
        // Down and up at the centre of bounds: left 100, right 180, top 40 and bottom 160 give
        // (140, 100). 500 ms of looper time follow.
        touch(board, MotionEvent.ACTION_DOWN, (bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f);
        touch(board, MotionEvent.ACTION_UP, (bounds.left + bounds.right) / 2f, (bounds.top + bounds.bottom) / 2f);
        pass(500);
    }

    static void drag(GameLayout board, CardAnimator card, Bounds to) {
        float x = (card.bounds.left + card.bounds.right) / 2f, y = (card.bounds.top + card.bounds.bottom) / 2f;
        float toX = (to.left + to.right) / 2f, toY = (to.top + to.bottom) / 2f;
        touch(board, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves in equal steps from the card's centre to the target's centre, then the up at
        // the target.
        for (int i = 1; i <= 10; i++) touch(board, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10);
        touch(board, MotionEvent.ACTION_UP, toX, toY);
        pass(500);
    }

    @Test
    public void dealsSevenColumnsOfFiveAndTurnsOneStockCard() {
        // 7 columns of 5 face-up-topped cards make 35. With 16 in stock and 1 on the waste, that
        // is 52.
        assertEquals(7, board.tableau.size());
        for (CardPile pile : board.tableau) {
            assertEquals(5, pile.size());
            assertEquals(1, top(pile).getState());
        }
        assertEquals(16, board.stock.size());
        assertEquals(1, board.waste.size());
        assertEquals(1, top(board.waste).getState());
        assertEquals(1, activity.getGameStat(6, "TOTALGAMES"));
    }

    @Test
    public void tapPlaysATopCardOneRankApartAndUndoPutsItBack() {
        // {waste top, column top, 1 when it plays}: A and K wrap both ways
        String[][] cases = {{"K", "A", "1"}, {"A", "K", "1"}, {"7", "8", "1"}, {"7", "6", "1"},
                {"2", "4", "0"}, {"Q", "A", "0"}, {"5", "5", "0"}};
        // Each case sets the waste top and column 0's top, taps, and checks the play. Undo (icon
        // 4) then restores the deal so the next case starts from 5 cards, one waste card and
        // moveCount 0.
        for (String[] c : cases) {
            top(board.waste).rank = c[0];
            CardAnimator card = top(column(0));
            card.rank = c[1];
            tap(board, card.bounds);
            // The message, such as "KA", names the failing case.
            assertEquals(c[0] + c[1], c[2].equals("1"), top(board.waste) == card);
            assertEquals(c[2].equals("1") ? 4 : 5, column(0).size());
            board.onBarIconTapped(4);
            pass(400);
            assertSame(card, top(column(0)));
            assertEquals(1, board.waste.size());
            assertEquals(0, board.moveCount);
        }
        // a card under the top one does not play
        top(board.waste).rank = "4";
        column(1).get(3).rank = "5";
        // A strip 4 px tall at card 3's startY, across column 1's width, is the part of that card
        // left showing.
        Bounds under = new Bounds(column(1).bounds.left, column(1).get(3).startY, column(1).bounds.right, column(1).get(3).startY + 4);
        tap(board, under);
        assertEquals(5, column(1).size());
        assertEquals(1, board.waste.size());
    }

    @Test
    public void dragPlaysALegalCardAndReturnsAnIllegalOne() {
        // With a 7 on the waste, the nine (two ranks away) goes back to column 3. The eight plays
        // and counts one move.
        top(board.waste).rank = "7";
        CardAnimator eight = top(column(2)), nine = top(column(3));
        eight.rank = "8";
        nine.rank = "9";
        drag(board, nine, board.waste.bounds);
        assertSame(nine, top(column(3)));
        assertEquals(1, board.waste.size());
        drag(board, eight, board.waste.bounds);
        assertSame(eight, top(board.waste));
        assertEquals(4, column(2).size());
        assertEquals(1, board.moveCount);
    }

    @Test
    public void stockTapTurnsACardScoresAndUndoes() {
        // a move's point is not taken below zero
        tap(board, board.stock.bounds);
        assertEquals(0, board.gameScore);
        // Undo restores the deal before the scored play.
        board.onBarIconTapped(4);
        pass(200);
        top(board.waste).rank = "3";
        top(column(0)).rank = "4";
        tap(board, top(column(0)).bounds);
        assertEquals(99, board.gameScore); // a move scores 100 less one
        CardAnimator card = top(board.stock);
        tap(board, board.stock.bounds);
        assertEquals(15, board.stock.size());
        assertSame(card, top(board.waste));
        assertEquals(1, card.getState());
        // The stock turn costs one point, 99 - 1 = 98. moveCount 2 counts the play and the turn.
        assertEquals(98, board.gameScore);
        assertEquals(2, board.moveCount);
        board.onBarIconTapped(4);
        pass(200);
        assertSame(card, top(board.stock));
        assertEquals(0, card.getState());
        assertEquals(73, board.gameScore); // an undo costs 25
    }

    @Test
    public void hintShowsAPlayableCardWithoutMovingIt() {
        top(board.waste).rank = "7";
        for (CardPile pile : board.tableau) top(pile).rank = "2";
        CardAnimator six = top(column(4));
        six.rank = "6";
        // Icon 3 asks for a hint. The other tops are 2, so only the six is one rank from 7 and it
        // is marked animating 1. After 1500 ms it is still on its column.
        board.onBarIconTapped(3);
        assertEquals(1, six.animating);
        pass(1500);
        assertSame(six, top(column(4)));
        assertEquals(1, board.waste.size());
        assertEquals(0, board.moveCount);
    }

    @Test
    public void restartUndoesEveryMove() {
        CardAnimator first = top(board.waste);
        tap(board, board.stock.bounds);
        tap(board, board.stock.bounds);
        // After two stock turns, menu action 3 puts 16 cards back in stock and the first waste
        // card back on top. moveCount is 0 and elapsedSeconds is -1.
        board.menuView.handleMenuAction(3);
        pass(200);
        assertEquals(16, board.stock.size());
        assertSame(first, top(board.waste));
        assertEquals(0, board.moveCount);
        assertEquals(-1, board.elapsedSeconds);
    }

    @Test
    public void timerCountsSecondsOnTheLabel() throws InterruptedException {
        // Setting 2 at 1 makes the new game show timerLabel.
        board.settingsItems.get(2).value = 1;
        board.startNewGame();
        // the deal's thread leaves the stock to the UI thread
        Thread.sleep(200);
        // With no looper idled, all 52 cards are still in stock.
        assertEquals(52, board.stock.size());
        waitForDeal();
        assertNotNull(board.timerLabel);
        int seconds = board.elapsedSeconds;
        board.gameScore = 100;
        Thread.sleep(2200);
        // 2.2 s of real time must add at least two seconds, and the label must show the same
        // count.
        assertTrue(board.elapsedSeconds >= seconds + 2);
        assertEquals(board.elapsedSeconds, board.timerLabel.seconds);
        // and the timer's thread leaves the score to it: a point a second
        assertEquals(100, board.gameScore);
        // One looper frame then lowers the score.
        pass(16);
        assertTrue(board.gameScore < 100);
    }

    @Test
    public void leftHandedMirrorsTheLayout() {
        // In the right-handed layout, column 0 lies left of column 6 and the stock left of the
        // waste. Setting 0 at 1 mirrors both, puts column 6's top card at the column's new left,
        // and stores solitaiere_LeftHanded 1.
        assertTrue(column(0).bounds.left < column(6).bounds.left);
        assertTrue(board.stock.bounds.left < board.waste.bounds.left);
        board.settingsItems.get(0).value = 1;
        board.onSettingChanged(0);
        assertTrue(column(0).bounds.left > column(6).bounds.left);
        assertTrue(board.stock.bounds.left > board.waste.bounds.left);
        assertEquals(column(6).bounds.left, top(column(6)).startX);
        assertEquals(1, activity.getSharedPreferences("cards", 0).getInt("solitaiere_LeftHanded", 0));
    }

    @Test
    public void allCardsOnTheWasteWinAndShowTheResults() {
        // Every card but last is added to the waste, and last sits alone in column 0. checkWin
        // stays false until the K plays on the Q.
        CardAnimator last = top(column(0));
        ArrayList<CardAnimator> rest = new ArrayList<>(board.stock);
        for (CardPile pile : board.tableau) {
            rest.addAll(pile);
            pile.clear();
        }
        board.stock.clear();
        rest.remove(last);
        for (CardAnimator card : rest) board.waste.addCard(card);
        column(0).addCard(last);
        top(board.waste).rank = "Q";
        last.rank = "K";
        assertFalse(board.checkWin());
        tap(board, last.bounds);
        assertEquals(52, board.waste.size());
        WinOverlay overlay = (WinOverlay) activity.findViewById(R.id.game_layout_id);
        assertEquals(1, overlay.moveCount);
        assertEquals(499, overlay.score); // emptying a column scores 500 less one
        assertEquals(499, overlay.totalScore);
        // The win is recorded: RANDOM_WIN 1, best total 499, a DAILY row for game 6 with 1
        // winnable win and 499 points, and the golf1 save removed.
        assertEquals(board.elapsedSeconds, overlay.seconds);
        assertEquals(1, activity.getGameStat(6, "RANDOM_WIN"));
        assertEquals(499, activity.getGameStat(6, "RANDOM_BESTTOTALSCORE"));
        Cursor daily = activity.database.rawQuery("select WINNABLE_WINS, TOTALDAYPOINTS from DAILY where DGAMEINDEX=6", null);
        assertTrue(daily.moveToFirst());
        assertEquals(1, daily.getInt(0));
        assertEquals(499, daily.getInt(1));
        daily.close();
        assertFalse(activity.getSharedPreferences("cards", 0).contains("golf1"));
    }

    @Test
    public void leavingAndComingBackRestoresTheGame() {
        // One stock turn is saved when menu action 6 leaves the game. The rebuilt board has 15 in
        // stock, the same turned card on the waste, one move, and TOTALGAMES still 1. Undo on it
        // still returns the card to the stock.
        tap(board, board.stock.bounds);
        CardAnimator turned = top(board.waste);
        board.menuView.handleMenuAction(6); // Main menu
        pass(200);
        activity.loadGame(6, 0);
        pass(200);
        SolitaireView back = (SolitaireView) activity.findViewById(R.id.game_layout_id);
        assertNotSame(board, back);
        assertEquals(15, back.stock.size());
        assertEquals(turned.rank, top(back.waste).rank);
        assertEquals(turned.cardId, top(back.waste).cardId);
        assertEquals(1, back.moveCount);
        assertEquals(1, activity.getGameStat(6, "TOTALGAMES"));
        back.onBarIconTapped(4);
        assertEquals(16, back.stock.size());
        assertEquals(1, back.waste.size());
        // a save that can't be read whole gives a new deal
        back.menuView.handleMenuAction(6);
        pass(200);
        // With the save cut in half, loading deals a fresh game and TOTALGAMES rises to 2.
        cutSaveShort(activity, "golf1");
        activity.loadGame(6, 0);
        board = (SolitaireView) activity.findViewById(R.id.game_layout_id);
        waitForDeal();
        assertEquals(7, board.tableau.size());
        for (CardPile pile : board.tableau) assertEquals(5, pile.size());
        assertEquals(16, board.stock.size());
        assertEquals(0, board.moveCount);
        assertEquals(2, activity.getGameStat(6, "TOTALGAMES"));
    }

    /** Keeps the first half of the game saved under key, as a save that a later read fails on. */
    static void cutSaveShort(GameActivity activity, String key) {
        SharedPreferences prefs = activity.getSharedPreferences("cards", 0);
        // The save is Base64 text with default flags. A 400-byte save keeps its first 200 bytes,
        // and commit writes them before the next load.
        byte[] saved = Base64.decode(prefs.getString(key, ""), 0);
        prefs.edit().putString(key, Base64.encodeToString(Arrays.copyOf(saved, saved.length / 2), 0)).commit();
    }
}
