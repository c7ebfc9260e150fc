package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Klondike board: seven columns dealt 1..7 with the top card face up, a stock that turns drawCount
 * cards (1 or 3) onto the waste, and four foundations built up by suit. Columns build down in
 * alternating colours; only a king (or a run from one) goes to an empty column. Every move goes
 * into historyEntries so it can be undone.
 */
public class SolitaireGameView extends GameLayout {

    /**
     * drawCount is part of the save key, so changing it switches to the other saved game.
     */
    public int drawCount = 1;

    /**
     * Multiplier of every scoring move: 200 with the timer on (one less every ten seconds), else 1.
     */
    public int bonus = 200;

    /**
     * This holds copies of the renderer's cards. placeCards deals them in this list's order.
     */
    public final CardPile deck = new CardPile(0, 0);
    public ArrayList<CardPile> foundations = new ArrayList<CardPile>();
    public ArrayList<CardPile> tableau = new ArrayList<CardPile>();
    public CardPile stock = new CardPile(3, 0);
    public CardPile waste = new CardPile(4, 0);

    /**
     * The moves with which the search won the current deal (gameVariant 1), as undo records.
     */
    public ArrayList<ScoreRecord> winningLine = null;

    public SolitaireGameView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        saveKey = "klondike";
        menuView.iconCount = 5;
        menuView.iconCodes.add("i");
        menuView.iconCodes.add("e");
        // The order is fixed: isLeftHanded reads item 0, isAutoMove item 1, isTimerMode item 2.
        for (int label : new int[] {R.string.id_LeftHanded, R.string.id_auto_move, R.string.id_timer}) {
            MenuItem item = new MenuItem();
            item.label = activity.getString(label);
            item.kind = 1;
            item.mode = 2;
            settingsItems.add(item);
        }
        buildMenuItems();
    }

    public ArrayList<CardPile> sources() {
        // Columns come before the waste; onDragStart takes the first of these whose bounds hold
        // the touch.
        ArrayList<CardPile> result = new ArrayList<CardPile>(tableau);
        result.add(waste);
        return result;
    }

    public ArrayList<CardPile> targets() {
        // Foundations come first, so usefulMoves, autoMove and onDrop try them before any column.
        ArrayList<CardPile> result = new ArrayList<CardPile>(foundations);
        result.addAll(tableau);
        return result;
    }

    public ArrayList<CardPile> piles() {
        // This order sets the position key in search and the piles findPile looks through.
        ArrayList<CardPile> result = targets();
        result.add(stock);
        result.add(waste);
        return result;
    }

    /**
     * Returns null when no current pile has this uuid; undoMove relies on the records' uuids
     * matching the piles.
     */
    public CardPile findPile(UUID uid) {
        for (CardPile pile : piles()) {
            if (pile.uuid.equals(uid)) return pile;
        }
        return null;
    }

    public int placed() {
        int count = 0;
        for (CardPile foundation : foundations) count += foundation.size();
        return count;
    }

    /**
     * The move rules. The card at index (face up) with all cards above it may go onto target: a
     * foundation takes a single top card of the waste or a column, an ace when empty, else the next
     * rank of the same suit; a column takes a king when empty, else a card one rank lower in the
     * other colour.
     */
    public boolean fits(CardPile source, int index, CardPile target) {
        // A face-down card never moves, and an index out of range is refused rather than thrown.
        if (source == target || index < 0 || index >= source.size() || source.get(index).getState() == 0) return false;
        // Only a column gives a run; any other source gives only its top card.
        if (source.pileType != 2 && index != source.size() - 1) return false;
        CardAnimator card = source.get(index);
        // The rank is its place in rankList: 0 is an ace and 12 a king.
        int rank = activity.cardRenderer.rankList.indexOf(card.rank);
        if (target.pileType == 1) {
            if (index != source.size() - 1) return false;
            if (target.size() == 0) return rank == 0;
            // The top card must have the moved card's cardId and one rank less, so only a 5 of
            // that cardId goes on a 4.
            return target.get(target.size() - 1).cardId == card.cardId && activity.cardRenderer.rankList.indexOf(target.get(target.size() - 1).rank) == rank - 1;
        }
        if (target.size() == 0) return rank == 12;
        CardAnimator top = target.get(target.size() - 1);
        // The top card must be face up and of the other backgroundColor, with one rank more: a 9
        // goes on a 10.
        return top.getState() == 1 && top.backgroundColor != card.backgroundColor && activity.cardRenderer.rankList.indexOf(top.rank) == rank + 1;
    }

    /**
     * A legal move that changes something: a whole column moved to an empty column does not.
     */
    public boolean worth(CardPile source, int index, CardPile target) {
        // This keeps hints, auto moves and the search from picking a move that leaves the board as
        // it was.
        return fits(source, index, target) && !(source.pileType == 2 && index == 0 && target.pileType == 2 && target.size() == 0);
    }

    /**
     * The card a move from source to target takes: the whole face-up run between columns, else the
     * top card.
     */
    public int runStart(CardPile source, CardPile target) {
        int index = source.size() - 1;
        while (source.pileType == 2 && target.pileType == 2 && index > 0 && source.get(index - 1).getState() == 1) index--;
        return index;
    }

    /**
     * Every move worth making as {source, target}, foundation moves first; the hint shows the first
     * and the search tries them in this order.
     */
    public ArrayList<CardPile[]> usefulMoves() {
        // Each pair is tried once at runStart's index, so between columns only the whole face-up
        // run is tried, never part of it.
        ArrayList<CardPile[]> moves = new ArrayList<CardPile[]>();
        for (CardPile target : targets()) {
            for (CardPile source : sources()) {
                if (worth(source, runStart(source, target), target)) moves.add(new CardPile[] {source, target});
            }
        }
        return moves;
    }

    public int destinationY(CardPile target) {
        // Foundations stack without fanning. A column fans by fanStep below its top card.
        if (target.size() == 0 || target.pileType == 1) return target.bounds.top;
        return target.get(target.size() - 1).startY + target.fanStep;
    }

    /**
     * Moves the card at index and all cards above it from source to target when the rules allow it,
     * sliding them over speed ms (0: at once), turns up the card left on top and records the move:
     * 10 points to a foundation and 5 for a turned card, times the bonus.
     */
    public boolean playMove(CardPile source, int index, CardPile target, int speed) {
        // A refused move changes nothing and records nothing.
        if (!fits(source, index, target)) return false;
        int count = source.size() - index;
        // This is judged before the cards leave, while the card under them is still covered.
        boolean turned = index > 0 && source.get(index - 1).getState() == 0;
        CardAnimator card = source.get(index);
        if (speed > 0) {
            source.animateMove(card.startX + 1, card.startY + 1, card.startX, card.startY, target.bounds.left, destinationY(target), target, 0, speed);
        } else {
            CardPile moved = new CardPile(0, 0);
            moved.addAll(source.subList(index, source.size()));
            while (source.size() > index) source.removeCardAt(source.size() - 1);
            target.appendPile(moved);
        }
        if (turned) source.get(source.size() - 1).setState(1, false);
        // For example, a column card to a foundation that turns a card up earns (10 + 5) × 200 =
        // 3000 with the timer just started.
        recordMove(source, target, count, turned ? 1 : 0, 1, 1, (target.pileType == 1 ? 10 : 0) + (turned ? 5 : 0));
        return true;
    }

    /**
     * A stock tap: turns drawCount cards face up onto the waste, or takes the whole waste back face
     * down when the stock is empty.
     */
    public void turnStock(int speed) {
        if (stock.size() + waste.size() == 0) return;
        // Cards are taken off the top of the waste, so the waste's bottom card ends on top of the
        // stock and is turned first again.
        if (stock.size() == 0) {
            int count = waste.size();
            while (waste.size() > 0) {
                CardAnimator card = waste.get(waste.size() - 1);
                waste.removeCardAt(waste.size() - 1);
                card.setState(0, false);
                stock.addCard(card);
            }
            recordMove(waste, stock, count, 0, 0, 1, 0);
            return;
        }
        // Draw 3 with two cards left turns two.
        int count = Math.min(drawCount, stock.size());
        for (int n = 0; n < count; n++) {
            CardAnimator card = stock.get(stock.size() - 1);
            stock.removeCardAt(stock.size() - 1);
            card.setState(1, false);
            // Each flying card starts 50 ms after the one before.
            if (speed > 0) card.animateTo(waste.bounds.left, waste.bounds.top, waste, false, false, 1, speed + 50 * n);
            else waste.addCard(card);
        }
        // The move is recorded at once, even while its cards are still flying.
        recordMove(stock, waste, count, 0, 0, 0, 0);
    }

    /**
     * Pushes one undo record: count cards, turned 1 when the source's new top card was turned up,
     * selected 0 to give the cards back one by one (reversing them) or 1 as a run, state the face
     * they get back, and the points earned.
     */
    public void recordMove(CardPile source, CardPile target, int count, int turned, int selected, int state, int points) {
        // The ScoreRecord fields hold the move: ownerId the source, gameId the target, kind the
        // count, mode turned, optionCount the face to restore, and extra the points.
        ScoreRecord record = new ScoreRecord();
        record.ownerId = source.uuid;
        record.gameId = target.uuid;
        record.kind = count;
        record.mode = turned;
        record.selected = selected;
        record.optionCount = state;
        // The points are stored already multiplied, so undo takes off exactly what was added, even
        // after the bonus has dropped.
        record.extra = bonus * points;
        historyEntries.add(record);
        gameScore += record.extra;
        moveCount++;
        // This runs for every move, search moves too; winHandled keeps those from counting as a
        // win.
        checkWin();
    }

    /**
     * Depth-first search over the board's own moves, each undone again with undoMove; it gives
     * up after 1000 positions. On a win the line is kept in winningLine and the piles stay won.
     */
    public boolean search(HashSet<String> seen) {
        if (placed() == 52) {
            // This is a copy, because undo shrinks historyEntries.
            winningLine = new ArrayList<ScoreRecord>(historyEntries);
            return true;
        }
        // The key lists every pile in piles() order as rank, cardId and face for each card, with
        // "|" between piles. Equal layouts give equal keys.
        StringBuilder key = new StringBuilder();
        for (CardPile pile : piles()) {
            for (CardAnimator card : pile) key.append(card.rank).append(card.cardId).append(card.getState());
            key.append('|');
        }
        // One set serves every branch, so about a thousand positions in all are tried before
        // giving up.
        if (seen.size() > 1000 || !seen.add(key.toString())) return false;
        for (CardPile[] move : usefulMoves()) {
            // Each move is played at once, with speed 0, and undone before the next is tried.
            playMove(move[0], runStart(move[0], move[1]), move[1], 0);
            if (search(seen)) return true;
            undoMove();
        }
        // Turning the stock comes last, and it also takes the waste back when the stock is empty.
        if (stock.size() + waste.size() == 0) return false;
        turnStock(0);
        if (search(seen)) return true;
        undoMove();
        return false;
    }

    /**
     * Lays the deck out as dealt: row by row onto the columns, the last card of each column face
     * up, the rest into the stock. With speed 0 at once; otherwise the cards fly from the stock,
     * each 30 ms after the one before.
     */
    public void placeCards(int speed) {
        // Clearing the piles leaves the cards in deck, from which they are dealt again.
        for (CardPile pile : piles()) pile.clear();
        // The layout comes first, so the bounds read below are current.
        layOut();
        for (CardAnimator card : deck) {
            card.setState(0, false);
            card.width = cardWidth;
            card.height = cardHeight;
            card.startX = stock.bounds.left;
            card.startY = stock.bounds.top;
        }
        int k = 0;
        // Row r deals to columns r..6: 7 + 6 + … + 1 = 28 cards, so column c gets c + 1 cards,
        // with only the last one face up.
        for (int row = 0; row < 7; row++) {
            for (int col = row; col < 7; col++) {
                CardAnimator card = deck.get(k);
                CardPile column = tableau.get(col);
                if (speed > 0) {
                    // The cards are staggered by 30 ms, so the 28th card starts at speed + 810 ms.
                    card.animateTo(column.bounds.left, column.bounds.top + row * column.tightStep, column, row != col, false, row == col ? 1 : 0, speed + 30 * k);
                } else {
                    card.setState(row == col ? 1 : 0, false);
                    column.addCard(card);
                }
                k++;
            }
        }
        // The other 24 go to the stock in deck order, so the last card of the deck is its top.
        for (; k < deck.size(); k++) stock.addCard(deck.get(k));
    }

    /**
     * New piles and a shuffled deck; gameVariant 1 shuffles again until the search wins the deal.
     * The search runs with winHandled set, so its moves never count as a win.
     */
    public void deal() {
        stock = new CardPile(3, 0);
        waste = new CardPile(4, 0);
        foundations.clear();
        tableau.clear();
        for (int i = 0; i < 7; i++) {
            if (i < 4) foundations.add(new CardPile(1, 0));
            tableau.add(new CardPile(2, 1));
        }
        deck.clear();
        // Copies are shuffled, so the renderer's shared deck is never reordered.
        for (CardAnimator card : CardRenderer.deck) deck.add(card.copy());
        // This is set before any search, so search wins are not counted; dealNewGame clears it
        // afterwards.
        winHandled = true;
        do {
            Collections.shuffle(deck);
            // Each try deals at once from a fresh shuffle. A successful search leaves the piles
            // won, and placeCards(100) deals the same order again.
            placeCards(0);
            historyEntries.clear();
            moveCount = 0;
        } while (gameVariant == 1 && !search(new HashSet<String>()));
        placeCards(100);
    }

    @Override
    public void startNewGame() {
        super.startNewGame();
        // Every game started here is a random deal, variant 0.
        gameVariant = 0;
        dealNewGame();
    }

    @Override
    public void dealNewGame() {
        super.dealNewGame();
        activity.movingCards.clear();
        activity.incrementGameStat(gameIndex, "TOTALGAMES");
        activity.incrementGameStat(gameIndex, gameVariant == 1 ? "WIN_STARTED" : "RANDOM_STARTED");
        deal();
        // The search's winning moves are still in the history and the move count.
        historyEntries.clear();
        moveCount = 0;
        gameScore = 0;
        winHandled = false;
        // The timer's first tick comes at once and raises this to 0.
        elapsedSeconds = -1;
        timerMode = isTimerMode();
        bonus = timerMode == 1 ? 200 : 1;
        // This runs after timerMode is set, so the label and ticking follow the saved setting.
        restartTimer();
    }

    public int columnLeft(int column) {
        // For example, with viewHeight 1280 the gap is 6; with cardWidth 96, column 2 starts at
        // boardLeft + 6 + 102 × 2 = boardLeft + 210.
        int gap = (int) (viewHeight * 0.005f);
        return boardLeft + gap + (gap + cardWidth) * column;
    }

    /**
     * Card size and pile places for the screen: foundations, waste and stock in the top row (the
     * stock at the right, or at the left when left-handed), the columns below. The waste shows up to
     * three cards fanned leftwards from its top card.
     */
    public void layOut() {
        viewWidth = activity.cardRenderer.screenWidth;
        viewHeight = activity.cardRenderer.screenHeight;
        boardLeft = 0;
        boardTop = 0;
        if (activity.getOrientationMode() != 1) {
            // Outside orientation mode 1 the board takes the middle two-thirds: a width of 1920
            // gives viewWidth 1280 and boardLeft 320.
            viewWidth = activity.cardRenderer.screenWidth * 4 / 6;
            boardLeft = activity.cardRenderer.screenWidth / 6;
        }
        // There are seven cards and eight gaps. For example, 720 × 1280 gives a gap of 6,
        // cardWidth (720 − 48) / 7 = 96 and cardHeight 129.
        cardWidth = (viewWidth - (int) (viewHeight * 0.005f) * 8) / 7;
        cardHeight = (int) (cardWidth * 1.35f);
        boolean left = isLeftHanded() == 1;
        // The top row starts 6.5% of the height down, below the score boxes.
        int top = boardTop + (int) (viewHeight * 0.065f);
        for (int i = 0; i < foundations.size(); i++) {
            foundations.get(i).reposition(columnLeft(left ? 3 + i : i), top, cardWidth, cardHeight);
        }
        // In draw 3 the older waste cards fan left by 30% of a card width; draw 1 shows only the
        // top card.
        waste.fanStep = drawCount == 3 ? (int) (cardWidth * 0.3f) : 0;
        stock.reposition(columnLeft(left ? 0 : 6), top, cardWidth, cardHeight);
        // Left-handed, the top waste card sits two fan steps right of column 1, so the oldest card
        // shown starts at column 1 and clears the stock in column 0.
        waste.reposition(left ? columnLeft(1) + 2 * waste.fanStep : columnLeft(5), top, cardWidth, cardHeight);
        for (int i = 0; i < tableau.size(); i++) {
            tableau.get(i).fanStep = (int) (cardHeight * (activity.getOrientationMode() == 1 ? 0.3f : 0.2f));
            tableau.get(i).tightStep = (int) (cardHeight * 0.12f);
            // The columns start one card height plus 2% of the view height below the top row.
            tableau.get(i).reposition(columnLeft(left ? 6 - i : i), top + cardHeight + (int) (viewHeight * 0.02f), cardWidth, cardHeight);
        }
    }

    @Override
    public void updateScreenSize(boolean fromStart) {
        super.updateScreenSize(fromStart);
        layOut();
        invalidate();
    }

    /**
     * Drag start: the touched face-up card of a column with all cards above it, or the waste's top.
     */
    @Override
    public void onDragStart(int x, int y) {
        // No drag starts while cards are moving.
        if (activity.movingCards.size() > 0) return;
        for (CardPile source : sources()) {
            if (source.bounds.contains(x, y) && source.cardAt(x, y, cardWidth, cardHeight) != null) {
                CardPile split = source.splitPile(x, y, cardWidth, cardHeight);
                dragView = new CardStackView(activity, split, cardWidth, cardHeight, source.fanStep);
                dragView.setX(split.bounds.left - cardWidth * 0.1f);
                dragView.setY(split.bounds.top - cardWidth * 0.1f);
                dragView.sourcePile = source;
                addView(dragView);
                return;
            }
        }
    }

    /**
     * Drop: the dragged cards go back onto their pile and are moved from there, by the same rules as
     * every move, onto the pile under the finger; a refused drop leaves them back where they were.
     */
    @Override
    public void onDrop(int x, int y) {
        CardPile source = dragView.sourcePile;
        // This is the size before the cards are returned, so it becomes the index of the first
        // dragged card.
        int index = source.size();
        dragView.returnCards();
        removeView(dragView);
        dragView = null;
        for (CardPile target : targets()) {
            // The drop goes to the first target under the finger that takes it, and lands at once.
            if (target.bounds.contains(x, y) && playMove(source, index, target, 0)) return;
        }
    }

    /**
     * Moves the cards from index to the first pile that takes them, foundations first; shakes the
     * card when none does.
     */
    public void autoMove(CardPile source, int index) {
        for (CardPile target : targets()) {
            if (worth(source, index, target)) {
                playMove(source, index, target, 250);
                return;
            }
        }
        source.get(index).shake();
    }

    @Override
    public void onTapEvent(int x, int y) {
        if (activity.movingCards.size() > 0) return;
        // A stock tap works even with auto move off.
        if (stock.bounds.contains(x, y)) {
            turnStock(150);
            invalidate();
            return;
        }
        // With auto move off, taps anywhere but the stock do nothing.
        if (isAutoMove() == 0) return;
        if (waste.bounds.contains(x, y) && waste.size() > 0) {
            autoMove(waste, waste.size() - 1);
            return;
        }
        for (CardPile column : tableau) {
            CardAnimator card = column.cardAt(x, y, cardWidth, cardHeight);
            if (column.bounds.contains(x, y) && card != null) {
                // Tapping a card inside a run moves it with the cards above it; a face-down card
                // fits nowhere, so it shakes.
                autoMove(column, column.indexOf(card));
                return;
            }
        }
    }

    /**
     * Bar icons: 3 hint, 4 undo, 5 auto-complete; none while cards are moving.
     */
    @Override
    public void onBarIconTapped(int type) {
        super.onBarIconTapped(type);
        if (activity.movingCards.size() > 0) return;
        switch (type) {
            case 3:
                showHint();
                break;
            case 4:
                undoMove();
                break;
            case 5:
                autoComplete();
                break;
        }
    }

    /**
     * Hint: the first useful move slides there and back over a second.
     */
    @Override
    public void showHint() {
        // Only card moves are hinted, never a stock turn, and nothing is shown when there is no
        // move.
        ArrayList<CardPile[]> moves = usefulMoves();
        if (moves.size() > 0) {
            CardPile source = moves.get(0)[0];
            CardPile target = moves.get(0)[1];
            CardAnimator card = source.get(runStart(source, target));
            source.animateMove(card.startX + 1, card.startY + 1, card.startX, card.startY, target.bounds.left, destinationY(target), null, 0, 1000);
        }
    }

    /**
     * Offered ("q") once every card is face up on the columns: plays the column tops onto the
     * foundations one after another.
     */
    public void autoComplete() {
        for (CardPile column : tableau) {
            for (CardPile foundation : foundations) {
                // An empty column gives index −1, which fits refuses.
                if (playMove(column, column.size() - 1, foundation, 80)) {
                    // One card moves per call. The next call comes 120 ms later, after the 80 ms
                    // slide, and starts again from the first column. It stops when no column top
                    // fits.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoComplete();
                        }
                    }, 120);
                    return;
                }
            }
        }
    }

    public void updateAutoComplete() {
        // Ready means the stock and waste are empty and every column card is face up.
        boolean ready = stock.size() + waste.size() == 0;
        for (CardPile column : tableau) {
            for (CardAnimator card : column) if (card.getState() == 0) ready = false;
        }
        // Nothing changes while the icon already matches.
        if (ready == menuView.iconCodes.indexOf("q") > -1) return;
        if (ready) menuView.iconCodes.add("q");
        else menuView.iconCodes.remove("q");
        menuView.iconCount = menuView.iconCodes.size();
        menuView.invalidate();
    }

    @Override
    public void undoMove() {
        // Nothing is undone when there is no move, or when the count and the history disagree.
        if (moveCount == 0 || moveCount != historyEntries.size()) return;
        ScoreRecord move = historyEntries.get(historyEntries.size() - 1);
        CardPile source = findPile(move.ownerId);
        CardPile target = findPile(move.gameId);
        // The turned card goes face down before the cards come back on top of it.
        if (move.mode == 1) source.get(source.size() - 1).setState(0, false);
        for (int n = move.kind; n >= 1; n--) {
            // Mode 0 takes cards off the top one by one, which reverses them. Mode 1 takes the
            // lowest card of the run each time: a run of 3 on 10 cards takes index 7 three times,
            // which keeps its order.
            int at = move.selected == 0 ? target.size() - 1 : target.size() - n;
            CardAnimator card = target.get(at);
            card.setState(move.optionCount, false);
            target.removeCardAt(at);
            source.addCard(card);
        }
        // The score never goes below 0.
        gameScore = Math.max(gameScore - move.extra, 0);
        historyEntries.remove(historyEntries.size() - 1);
        moveCount--;
        // This refreshes the auto-complete icon for the board after the undo.
        checkWin();
        invalidate();
    }

    @Override
    public void restart() {
        super.restart();
        // While cards are moving, nothing is undone.
        if (activity.movingCards.size() > 0) return;
        while (historyEntries.size() > 0) {
            undoMove();
        }
        // The timer keeps running, and its next tick shows 0.
        elapsedSeconds = -1;
    }

    /**
     * Win check after every move: with all 52 cards on the foundations it counts the win in the
     * stats of the variant (WIN_* for winnable deals, RANDOM_* else), sends the scores, records the
     * day and shows the results; before that it keeps the "q" icon up to date.
     */
    @Override
    public Boolean checkWin() {
        // During a search, or after a win has been handled, this returns at once without changing
        // the icon.
        if (winHandled) return false;
        if (placed() < 52) {
            updateAutoComplete();
            return false;
        }
        winHandled = true;
        String prefix = gameVariant == 1 ? "WIN_" : "RANDOM_";
        activity.incrementGameStat(gameIndex, prefix + "WIN");
        // Only random deals add 1 to the total score leaderboard.
        if (gameVariant == 0) saveLeaderboardScore(totalScoreLeaderboardId, 1);
        stopTimer();
        final WinOverlay overlay = new WinOverlay(activity);
        overlay.scoreLeaderboardId = scoreLeaderboardId;
        overlay.timeLeaderboardId = timeLeaderboardId;
        overlay.totalScoreLeaderboardId = totalScoreLeaderboardId;
        overlay.gameVariant = gameVariant;
        overlay.gameIndex = gameIndex;
        overlay.gameName = gameName;
        overlay.moveCount = moveCount;
        overlay.score = gameScore;
        // No end bonus is given, so the total equals the score.
        overlay.bonus = 0;
        overlay.totalScore = overlay.score + overlay.bonus;
        overlay.seconds = elapsedSeconds;
        if (activity.getGameStat(gameIndex, prefix + "BESTSCORE") < overlay.score) {
            activity.setGameStat(gameIndex, prefix + "BESTSCORE", overlay.score);
            overlay.scoreBest = true;
        }
        if (activity.getGameStat(gameIndex, prefix + "BESTTOTALSCORE") < overlay.totalScore) {
            activity.setGameStat(gameIndex, prefix + "BESTTOTALSCORE", overlay.totalScore);
            overlay.totalScoreBest = true;
        }
        saveLeaderboardScore(scoreLeaderboardId, (long) overlay.totalScore);
        // Times of 10 seconds or less are not sent; the time is sent in milliseconds.
        if (timerMode == 1 && elapsedSeconds > 10) saveLeaderboardScore(timeLeaderboardId, (long) elapsedSeconds * 1000);
        // A best time of 0 means none is stored yet; otherwise a lower time is better.
        if (timerMode == 1 && (activity.getGameStat(gameIndex, prefix + "BESTTIME") > overlay.seconds || activity.getGameStat(gameIndex, prefix + "BESTTIME") == 0)) {
            activity.setGameStat(gameIndex, prefix + "BESTTIME", overlay.seconds);
            overlay.timeBest = true;
        }
        recordWin(overlay.totalScore);
        // The save is deleted with the overlay, so the won game is not restored on the next visit.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setContentView(overlay);
                deleteSavedGame();
            }
        });
        return true;
    }

    @Override
    public void onSettingChanged(int action) {
        super.onSettingChanged(action);
        if (action == 0) updateScreenSize(false);
        if (action == 2) showToast(activity.getString(R.string.id_changesnewgame));
    }

    @Override
    public void restartTimer() {
        super.restartTimer();
        // The old timer is stopped first, so only one timer ticks.
        stopTimer();
        timer = new Timer();
        if (timerLabel != null) {
            removeView(timerLabel);
            timerLabel = null;
        }
        if (timerMode == 1) {
            final LabelView label = new LabelView(activity);
            timerLabel = label;
            paint.setTypeface(activity.cardRenderer.defaultTypeface);
            paint.setTextSize((int) (viewWidth * 0.06f));
            // The label is sized from a fixed sample, so its width does not change as the time
            // grows.
            paint.getTextBounds("o00:00", 0, 6, textBounds);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textBounds.width(), (int) (textBounds.height() * 1.4f));
            // The label starts just past the middle of the board.
            layoutParams.setMargins(boardLeft + (int) (viewWidth / 1.9f), 0, 0, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            addView(label, layoutParams);
            // The task runs on the Timer's thread. It changes elapsedSeconds and bonus there and
            // passes drawing to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Counting from −1, the first tick shows 0. With the bonus falling one point
                    // every ten seconds, it is 140 after ten minutes and reaches 0 after 2000
                    // seconds.
                    elapsedSeconds++;
                    label.seconds = elapsedSeconds;
                    // the bonus multiplier drops every ten seconds
                    if (elapsedSeconds > 0 && elapsedSeconds % 10 == 0) bonus = Math.max(bonus - 1, 0);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                            label.invalidate();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    public int isLeftHanded() {
        return settingsItems.get(0).value;
    }

    public int isAutoMove() {
        return settingsItems.get(1).value;
    }

    public int isTimerMode() {
        return settingsItems.get(2).value;
    }

    @Override
    public void saveCardPreferences() {
        super.saveCardPreferences();
        // These keys must match loadCardPreferences exactly, or the saved settings fall back to
        // their defaults.
        activity.getSharedPreferences("cards", Context.MODE_PRIVATE).edit()
                .putInt("solitaiere_LeftHanded", settingsItems.get(0).value)
                .putInt("solitaiere_AutoMove", settingsItems.get(1).value)
                .putInt("solitaiere_TimerMode", settingsItems.get(2).value)
                .apply();
    }

    @Override
    public void loadCardPreferences() {
        super.loadCardPreferences();
        // The defaults are left-handed off, auto move on and the timer on.
        settingsItems.get(0).value = activity.getSharedPreferences("cards", Context.MODE_PRIVATE).getInt("solitaiere_LeftHanded", 0);
        settingsItems.get(1).value = activity.getSharedPreferences("cards", Context.MODE_PRIVATE).getInt("solitaiere_AutoMove", 1);
        settingsItems.get(2).value = activity.getSharedPreferences("cards", Context.MODE_PRIVATE).getInt("solitaiere_TimerMode", 1);
    }

    /**
     * Saves the game under "cards" as Base64 of the serialized piles and counters, keyed by
     * saveKey plus drawCount, so draw 1 and draw 3 keep a game each.
     */
    @Override
    public void saveGame() {
        try {
            // The write order must match the read order in restoreGame.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(stock);
            out.writeObject(waste);
            out.writeObject(foundations);
            out.writeObject(tableau);
            out.writeObject(historyEntries);
            out.writeInt(moveCount);
            out.writeInt(gameScore);
            out.writeInt(elapsedSeconds);
            out.writeInt(gameVariant);
            out.writeInt(timerMode);
            out.writeInt(bonus);
            out.close();
            // Flag 0 is Base64.DEFAULT, the same flag decode uses.
            activity.getSharedPreferences("cards", Context.MODE_PRIVATE).edit().putString(saveKey + drawCount, Base64.encodeToString(bytes.toByteArray(), 0)).apply();
        } catch (Exception ex) {
            // A failed save leaves the previous save in place.
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restoreGame() {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(activity.getSharedPreferences("cards", Context.MODE_PRIVATE).getString(saveKey + drawCount, ""), 0)));
            stock = (CardPile) in.readObject();
            waste = (CardPile) in.readObject();
            foundations = (ArrayList<CardPile>) in.readObject();
            tableau = (ArrayList<CardPile>) in.readObject();
            historyEntries = (ArrayList<ScoreRecord>) in.readObject();
            moveCount = in.readInt();
            gameScore = in.readInt();
            elapsedSeconds = in.readInt();
            gameVariant = in.readInt();
            timerMode = in.readInt();
            bonus = in.readInt();
            in.close();
            for (CardPile pile : piles()) {
                // Restored cards are attached to this activity before they are drawn.
                for (CardAnimator card : pile) card.attach(activity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A save that can't be read is dropped for a new deal.
            dealNewGame();
        }
        // This sets the auto-complete icon for the restored board.
        updateAutoComplete();
    }

    /**
     * Deletes the saved game, so the next visit deals a new one.
     */
    @Override
    public void deleteSavedGame() {
        activity.getSharedPreferences("cards", Context.MODE_PRIVATE).edit().remove(saveKey + drawCount).apply();
    }

    /**
     * Reloads the face images of every card, for example after a deck style change.
     */
    @Override
    public void reloadCardFaces() {
        for (CardPile pile : piles()) {
            for (CardAnimator card : pile) card.loadFace(activity);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Preferences load first, so the deal and the timer read the saved settings.
        loadCardPreferences();
        timeLeaderboardId = "YOUR_TIME_LEADERBOARD_ID";
        scoreLeaderboardId = "YOUR_SCORE_LEADERBOARD_ID";
        totalScoreLeaderboardId = "YOUR_TOTAL_SCORE_LEADERBOARD_ID";
        // Each draw count has its own save; without one for this count, a new game is dealt.
        if ("".equals(activity.getSharedPreferences("cards", Context.MODE_PRIVATE).getString(saveKey + drawCount, ""))) {
            dealNewGame();
        } else {
            restoreGame();
            // The board is laid out for this screen after restoring.
            updateScreenSize(true);
            restartTimer();
        }
        updateLeaderboards();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The game is saved while the timer's last count is still current.
        saveGame();
        stopTimer();
        super.onDetachedFromWindow();
    }

    /**
     * The width of a top box sized from sample text, as FreecellBoard sizes its counters.
     */
    public float boxWidth(String sample) {
        paint.getTextBounds(sample, 0, sample.length(), textBounds);
        // The box adds 40% of the text height as padding.
        return textBounds.width() + textBounds.height() * 0.4f;
    }

    /**
     * Draws a white rounded box at the top, its left edge at left and as wide as sample, so that it
     * keeps its size as the count grows: text at its left, count at its right; returns its right edge.
     */
    public float drawBox(Canvas canvas, String text, String count, String sample, float left) {
        float size = paint.getTextSize();
        // The box sits 0.5% of the width below boardTop and is 1.3 times the text size high.
        tempRectF.set(left, boardTop + viewWidth * 0.005f, left + boxWidth(sample), boardTop + viewWidth * 0.005f + size * 1.3f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(170, 10, 10, 10));
        // The outline is 0.3% of the shorter side of boundsRect.
        paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
        canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, left + tempRectF.width() * 0.03f, tempRectF.top + size * 0.95f, paint);
        canvas.drawText(count, tempRectF.right - tempRectF.width() * 0.04f - paint.measureText(count), tempRectF.top + size * 0.95f, paint);
        return tempRectF.right;
    }

    /**
     * An empty pile: a white rounded frame with a letter (A foundation, K column, r stock).
     */
    public void drawSlot(Canvas canvas, Bounds bounds, String letter) {
        bounds.copyTo(tempRectF);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(100, 10, 10, 10));
        paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
        paint.setStyle(Paint.Style.FILL);
        // The letter is 74% of the slot width, centred by its measured bounds.
        paint.setTextSize(tempRectF.width() * 0.74f);
        paint.getTextBounds(letter, 0, 1, textBounds);
        canvas.drawText(letter, tempRectF.centerX() - textBounds.width() / 2f, tempRectF.centerY() + textBounds.height() / 2f, paint);
    }

    /**
     * Score (with the bonus multiplier when timed) and moves at the top, then the piles; cards in
     * flight are drawn by their own views.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) return;
        paint.setTypeface(activity.cardRenderer.defaultTypeface);
        paint.setTextSize((int) (viewWidth * 0.05f));
        String score = activity.getString(R.string.id_Score) + ":";
        // The sample keeps room for six digits, so the box does not grow with the score.
        float right = drawBox(canvas, score, "" + gameScore, score + " 000000", boardLeft + viewHeight * 0.005f);
        // The bonus box is sized to its own text, so it narrows when the bonus loses a digit.
        if (timerMode == 1) drawBox(canvas, "x" + bonus, "", "x" + bonus, right + viewWidth * 0.005f);
        String moves = activity.getString(R.string.id_moves) + ":";
        // The moves box is right-aligned to the board's right edge.
        drawBox(canvas, moves, "" + moveCount, moves + " 000", boardLeft + viewWidth - boxWidth(moves + " 000"));
        paint.setTypeface(activity.cardRenderer.rankTypeface);
        for (CardPile foundation : foundations) {
            if (foundation.size() == 0) drawSlot(canvas, foundation.bounds, "A");
            else activity.cardRenderer.drawCardWithStyle(canvas, foundation.bounds, foundation.get(foundation.size() - 1), true);
        }
        if (stock.size() == 0) {
            drawSlot(canvas, stock.bounds, "r");
        } else {
            stock.bounds.copyTo(tempRectF);
            activity.cardRenderer.drawCardBack(canvas, tempRectF, stock.get(stock.size() - 1), false);
        }
        // The last drawCount waste cards are drawn, oldest first. For example, 10 cards in draw 3
        // draw cards 7, 8 and 9 at −2, −1 and 0 fan steps.
        for (int n = Math.max(waste.size() - drawCount, 0); n < waste.size(); n++) {
            waste.bounds.copyTo(cellRect);
            cellRect.offset((n - waste.size() + 1) * waste.fanStep, 0);
            activity.cardRenderer.drawCardByStyle(canvas, cellRect, waste.get(n), true);
        }
        for (CardPile column : tableau) {
            if (column.size() == 0) drawSlot(canvas, column.bounds, "K");
            for (CardAnimator card : column) {
                if (card.animating == 1) continue;
                card.bounds.copyTo(cellRect);
                if (card.getState() == 1) activity.cardRenderer.drawCardByStyle(canvas, cellRect, card, true);
                else activity.cardRenderer.drawCardBack(canvas, cellRect, card, true);
            }
        }
        // The typeface is reset so that later text drawn with paint does not keep the rank face.
        paint.setTypeface(null);
    }
}
