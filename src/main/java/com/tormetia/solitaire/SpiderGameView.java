package com.tormetia.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Spider solitaire board: two decks in suitCount suits, ten tableau columns, a stock and eight
 * foundations. Every move goes into historyEntries so it can be undone, as in FortyThievesView.
 */
public class SpiderGameView extends GameLayout {

    public int suitCount = 1;

    public final CardPile deck = new CardPile(0, 0);
    public ArrayList<CardPile> foundations = new ArrayList<>();
    public ArrayList<CardPile> tableau = new ArrayList<>();
    public CardPile stock = new CardPile(3, 0);

    public SpiderGameView(Context context) {
        super(context);
        init(context);
    }

    public ArrayList<CardPile> allPiles() {
        ArrayList<CardPile> piles = new ArrayList<>(tableau);
        piles.addAll(foundations);
        piles.add(stock);
        return piles;
    }

    /**
     * Returns null for an unknown UUID.
     */
    public CardPile findPile(UUID uid) {
        for (CardPile pile : allPiles()) {
            if (pile.uuid.equals(uid)) return pile;
        }
        return null;
    }

    public int rankOf(CardAnimator card) {
        return activity.cardRenderer.rankList.indexOf(card.rank);
    }

    /**
     * Where the next card on a column lands: one fanStep below its top card, or at its top when
     * the column is empty.
     */
    public int nextTop(CardPile column) {
        // Example: with a top card at 300 and fanStep 30, the next card lands at 330.
        return column.size() == 0 ? column.bounds.top : column.get(column.size() - 1).bounds.top + column.fanStep;
    }

    /**
     * The column that card (with the cards on it) can move to from column from: pass 0 looks for
     * a top card one rank higher in the same suit, pass 1 in any suit, pass 2 for an empty
     * column. Returns -1 when the first passes find none.
     */
    public int findTarget(int from, CardAnimator card, int passes) {
        for (int pass = 0; pass < passes; pass++) {
            for (int m = 0; m < tableau.size(); m++) {
                CardPile pile = tableau.get(m);
                // The ternary binds looser than &&, so the whole && chain is the non-empty branch:
                // passes 0 and 1 need a top card, and pass 2 needs an empty column.
                if (m != from && (pass == 2 ? pile.size() == 0 : pile.size() > 0
                        && rankOf(pile.get(pile.size() - 1)) == rankOf(card) + 1
                        && (pass == 1 || pile.get(pile.size() - 1).cardId == card.cardId))) {
                    return m;
                }
            }
        }
        return -1;
    }

    @Override
    public void startNewGame() {
        super.startNewGame();
        dealNewGame();
    }

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        saveKey = "spider";
        menuView.iconCount = 5;
        menuView.iconCodes.add("i");
        menuView.iconCodes.add("e");

        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_LeftHanded);
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_auto_move);
        // Auto-move defaults to on, matching the value loadCardPreferences uses when none is
        // saved.
        settingsItems.get(settingsItems.size() - 1).value = 1;
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_timer);
        settingsItems.get(settingsItems.size() - 1).value = 1;
        // Toggles read by index from here on: 0 left-handed, 1 auto-move, 2 timer.
        for (MenuItem item : settingsItems) {
            item.kind = 1;
            item.mode = 2;
        }
        buildMenuItems();
    }

    /**
     * Pushes one undo record: count cards went from source to destination, turned is 1 when the
     * card left on top of source was turned face up, and points go to the score. A stock deal is
     * recorded with the stock as both piles.
     */
    public void recordMove(CardPile source, CardPile destination, int count, int turned, int points) {
        ScoreRecord srec = new ScoreRecord();
        srec.ownerId = source.uuid;
        srec.gameId = destination.uuid;
        srec.kind = count;
        srec.mode = turned;
        srec.extra = points;
        historyEntries.add(srec);
        gameScore += points;
        moveCount++;
        // Every record is followed by a check for complete runs and a win.
        checkWin();
    }

    /**
     * Lays the board out for the current screen as FortyThievesView does: ten card slots across,
     * the foundations and the stock in the top row, the columns below them.
     */
    @Override
    public void updateScreenSize(boolean fromStart) {
        super.updateScreenSize(fromStart);
        viewWidth = activity.cardRenderer.screenWidth;
        viewHeight = activity.cardRenderer.screenHeight;
        boardLeft = 0;
        boardTop = 0;
        if (activity.getOrientationMode() != 1) {
            // A non-portrait screen uses its middle two thirds. Example: at 1200 px wide the board
            // is 800 px wide with a 200 px left margin.
            viewWidth = activity.cardRenderer.screenWidth * 4 / 6;
            boardLeft = activity.cardRenderer.screenWidth * 1 / 6;
        }
        // This fits ten cards and ten gaps of 0.3% of the height. Example: with a 1000 px width
        // and a 2000 px height, the gap is 6 px, the card width (1000 - 60) / 10 = 94 and the card
        // height 126.
        cardWidth = (int)((float)(viewWidth-((int)((float)viewHeight * 0.003f) * 10))/(float)10);
        cardHeight = (int)((float)cardWidth * 1.35f);
        layoutPiles();
    }

    /**
     * Foundation i sits above column i and the stock above column 9; left-handed play mirrors
     * the slots, so the stock comes first.
     */
    public void layoutPiles() {
        int top = boardTop + (int)(viewHeight * 0.065f);
        for (int i = 0; i < tableau.size(); i++) {
            // When left-handed, column 0 takes slot 9, and so on.
            int slot = settingsItems.get(0).value == 1 ? 9 - i : i;
            // Example: slot 2 with a 94 px card and a 6 px gap lies 2 * 6 + 2 * 94 = 200 px past
            // the margin.
            int left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * slot) + (cardWidth * slot);
            if (i < foundations.size()) foundations.get(i).reposition(left, top, cardWidth, cardHeight);
            if (i == 9) stock.reposition(left, top, cardWidth, cardHeight);
            // Fanned cards overlap more tightly when the screen is not in portrait.
            tableau.get(i).fanStep = (int) (cardHeight * (activity.getOrientationMode() == 1 ? 0.30f : 0.25f));
            tableau.get(i).tightStep = (int) (viewHeight * 0.02f);
            tableau.get(i).reposition(left, top + cardHeight + (int)(viewHeight * 0.02f), cardWidth, cardHeight);
        }
    }

    /**
     * Undoes every recorded move until the history is empty, then resets the elapsed time.
     */
    @Override
    public void restart() {
        super.restart();
        // undoMove does nothing while cards are moving, so the loop also stops then; otherwise it
        // would spin without ever emptying the history.
        while (historyEntries.size() > 0 && activity.movingCards.size() == 0) {
            undoMove();
        }
        // The first timer tick adds one before showing the time, so the clock starts at 0.
        elapsedSeconds = -1;
    }

    @Override
    public void onBarIconTapped(int type) {
        super.onBarIconTapped(type);
        // Type 3 shows a hint; type 4 undoes the last move.
        if (type == 3) showHint();
        if (type == 4) undoMove();
    }

    /**
     * Starts a drag of the touched face-up card and the cards on it, when they are one suit in
     * descending order (CardPile.findRunStart); a touch lower in a column starts nothing.
     */
    @Override
    public void onDragStart(int x, int y) {
        for (int i = 0; i < tableau.size(); i++) {
            if (tableau.get(i).bounds.contains(x, y) && !tableau.get(i).hasAnimatingCards()) {
                CardAnimator card = tableau.get(i).cardAt(x, y, cardWidth, cardHeight);
                // Only cards from the movable run start a drag; a touch higher up the column
                // starts nothing.
                if (card != null && tableau.get(i).indexOf(card) >= tableau.get(i).findRunStart()) {
                    CardPile temp = tableau.get(i).splitPile(x, y, cardWidth, cardHeight);
                    dragView = new CardStackView(activity, temp, cardWidth, cardHeight, tableau.get(i).fanStep);
                    // The dragged stack is drawn offset up and left by a tenth of a card width.
                    dragView.setX(temp.bounds.left - (cardWidth * 0.1f));
                    dragView.setY(temp.bounds.top - (cardWidth * 0.1f));
                    dragView.sourcePile = tableau.get(i);
                    addView(dragView);
                }
                // The first column under the touch ends the search, whether or not a drag started.
                return;
            }
        }
    }

    /**
     * Drop of a dragged run: another column takes it when it is empty or its top card is one rank
     * above the run's first card, whatever the suit. Anywhere else GameLayout puts the run back.
     */
    @Override
    public void onDrop(int x, int y) {
        for (int i = 0; i < tableau.size(); i++) {
            CardPile column = tableau.get(i);
            // The dragged run's first card decides the rank; suit is not checked here.
            if (column != dragView.sourcePile && column.bounds.contains(x, y)
                    && (column.size() == 0 || rankOf(column.get(column.size() - 1)) == rankOf(dragView.cards.get(0)) + 1)) {
                column.appendPile(dragView.cards);
                CardPile source = dragView.sourcePile;
                int count = dragView.cards.size();
                // count is read before the clear, which would otherwise make it 0.
                dragView.cards.clear();
                removeView(dragView);
                dragView = null;
                int turned = 0;
                // A newly exposed face-down card is turned up and flagged, so undo can turn it
                // back down.
                if (source.size() > 0 && source.get(source.size() - 1).getState() == 0) {
                    source.get(source.size() - 1).setState(1, true);
                    turned = 1;
                }
                recordMove(source, column, count, turned, 0);
                return;
            }
        }
    }

    /**
     * Builds the foundations and columns, shuffles two decks in suitCount suits and deals 54 cards
     * to the columns (the first four get six), turning each top card face up; 50 stay in the
     * stock.
     */
    public void deal() {
        int i;
        foundations.clear();
        tableau.clear();
        for (i = 0; i < 10; i++) {
            if (i < 8) foundations.add(new CardPile(1, 0));
            tableau.add(new CardPile(2, 1));
        }
        deck.clear();
        // The renderer's deck goes rank by rank, cardIds 0..3 within a rank, so i - i % 4 is the
        // rank's first card: with suitCount 1 every card is cardId 0, with 2 cardIds 0 and 1.
        for (i = 0; i < activity.cardRenderer.deck.size(); i++) {
            // Worked example with suitCount 2: i = 7 gives 7 - 3 + 3 % 2 = 5, so the second card
            // of that rank (cardId 1) is used; i = 6 gives 4 + 0 = 4 (cardId 0).
            CardAnimator card = activity.cardRenderer.deck.get(i - i % 4 + i % 4 % suitCount);
            deck.addCard(card.copy());
            deck.addCard(card.copy());
        }
        Collections.shuffle(deck);
        stock.clear();
        for (i = 0; i < deck.size(); i++) {
            deck.get(i).setState(0, false);
            // i % 10 deals across the columns in turn: cards 0..49 give each column five, and
            // 50..53 add a sixth to columns 0..3.
            if (i < 54) tableau.get(i % 10).addCard(deck.get(i));
            else stock.addCard(deck.get(i));
        }
        deck.clear();
        for (i = 0; i < tableau.size(); i++) {
            // Every column has at least five cards after the deal, so the last index is never -1.
            tableau.get(i).get(tableau.get(i).size() - 1).setState(1, false);
        }
        layoutPiles();
    }

    /**
     * Action 0 (left-handed) lays the board out again; action 2 (timer) takes effect in a new
     * game. GameLayout saves the settings.
     */
    @Override
    public void onSettingChanged(int action) {
        super.onSettingChanged(action);
        if (action == 0) updateScreenSize(false);
        if (action == 2) showToast(activity.getString(R.string.id_changesnewgame));
    }

    /**
     * A stock tap deals one card face up onto each column, unless a column is empty. With
     * auto-move on, a tap on a movable run sends it to a column one rank higher (the same suit
     * first), else to an empty column; a run that cannot go anywhere shakes.
     */
    @Override
    public void onTapEvent(int x, int y) {
        // Taps are ignored while any card is moving, so piles are never changed mid-animation.
        if (activity.movingCards.size() > 0) return;
        if (stock.bounds.contains(x, y) && stock.size() > 0) {
            for (CardPile column : tableau) {
                // A deal needs every column to have a card.
                if (column.size() == 0) {
                    activity.playInvalidSound();
                    return;
                }
            }
            for (int i = 0; i < tableau.size(); i++) {
                CardAnimator card = stock.get(stock.size() - 1);
                stock.removeCardAt(stock.size() - 1);
                card.setState(1, false);
                // Each column's card is delayed 30 ms more than the last: column 0 at 150 ms,
                // column 9 at 420 ms.
                card.animateTo(tableau.get(i).bounds.left, nextTop(tableau.get(i)), tableau.get(i), false, false, 1, 150 + 30 * i);
            }
            // The record uses the stock as both source and destination and counts one card per
            // column (10).
            recordMove(stock, stock, tableau.size(), 0, 0);
            return;
        }
        for (int i = 0; i < tableau.size(); i++) {
            CardPile column = tableau.get(i);
            if (settingsItems.get(1).value == 1 && column.bounds.contains(x, y) && !column.hasAnimatingCards()) {
                CardAnimator card = column.cardAt(x, y, cardWidth, cardHeight);
                // Returning here, rather than moving to the next column, ends the tap. Columns do
                // not overlap, so no other column could match.
                if (card == null || column.indexOf(card) < column.findRunStart()) return;
                int m = findTarget(i, card, 3);
                if (m < 0) {
                    card.shake();
                    return;
                }
                // This is worked out before the move, while card still has its index in column.
                boolean turned = column.indexOf(card) > 0 && column.get(column.indexOf(card) - 1).getState() == 0;
                int count = column.animateMove(x, y, card.startX, card.startY, tableau.get(m).bounds.left, nextTop(tableau.get(m)), tableau.get(m), 1, 250);
                // A count of 0 means nothing moved, so nothing is recorded.
                if (count > 0) recordMove(column, tableau.get(m), count, turned ? 1 : 0, 0);
                return;
            }
        }
    }

    /**
     * Deletes the saved game so the next attach deals a new one.
     */
    @Override
    public void deleteSavedGame() {
        SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
        // Only this suitCount's save is removed.
        prefs.edit().remove(saveKey + suitCount).apply();
    }

    /**
     * Saves the whole game as a Java-serialized, Base64 string under the "cards" preferences,
     * keyed by saveKey plus suitCount. restoreGame reads the fields in this order.
     */
    @Override
    public void saveGame() {
        try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(outstream);
            oos.writeObject(stock);
            oos.writeObject(foundations);
            oos.writeObject(tableau);
            oos.writeObject(historyEntries);
            oos.writeInt(moveCount);
            oos.writeInt(gameScore);
            oos.writeInt(elapsedSeconds);
            oos.writeInt(timerMode);
            oos.close();
            SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
            // Each suitCount keeps its own save under saveKey plus the count, e.g. "spider2".
            prefs.edit().putString(saveKey + suitCount, Base64.encodeToString(outstream.toByteArray(), 0)).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the face images of every card, for example after a deck style change.
     */
    @Override
    public void reloadCardFaces() {
        for (CardPile pile : allPiles()) {
            for (int i = 0; i < pile.size(); i++) {
                pile.get(i).loadFace(activity);
            }
        }
    }

    /**
     * Restores the saved game; its cards are attached to the activity again.
     */
    @Override
    public void restoreGame() {
        // Only the base body runs here: it refreshes the leaderboard ranks; nothing is dealt.
        super.dealNewGame();
        SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
        try {
            // This must read the fields in the order saveGame wrote them.
            ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(prefs.getString(saveKey + suitCount, ""), 0)));
            stock = (CardPile) iis.readObject();
            foundations = (ArrayList<CardPile>) iis.readObject();
            tableau = (ArrayList<CardPile>) iis.readObject();
            historyEntries = (ArrayList<ScoreRecord>) iis.readObject();
            moveCount = iis.readInt();
            gameScore = iis.readInt();
            elapsedSeconds = iis.readInt();
            timerMode = iis.readInt();
            iis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A save that can't be read is dropped for a new deal.
            dealNewGame();
        }
        // Cards read back from the save are linked to the activity here. This runs after a fresh
        // deal as well.
        for (CardPile pile : allPiles()) {
            for (int i = 0; i < pile.size(); i++) {
                pile.get(i).attach(activity);
            }
        }
    }

    /**
     * Starts a fresh deal: resets score, moves, history and the win flag, counts the game in the
     * stats, deals and starts the timer.
     */
    @Override
    public void dealNewGame() {
        super.dealNewGame();
        gameScore = 0;
        historyEntries.clear();
        moveCount = 0;
        winHandled = false;
        activity.incrementGameStat(gameIndex, "TOTALGAMES");
        activity.incrementGameStat(gameIndex, "RANDOM_STARTED");
        elapsedSeconds = -1;
        // The timer setting is read only at a deal, so changing it mid-game waits for the next
        // one.
        timerMode = settingsItems.get(2).value;
        deal();
        restartTimer();
        activity.movingCards.clear();
        invalidate();
    }

    /**
     * Starts the timer label and its one-second tick as FortyThievesView does: every tenth second
     * costs one point, with a floor of zero.
     */
    @Override
    public void restartTimer() {
        super.restartTimer();
        // The old timer is cancelled so that two ticks never run at once.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        if (timerLabel != null && timerLabel.getVisibility() == View.VISIBLE) {
            removeView(timerLabel);
            timerLabel = null;
        }
        if (timerMode == 1) {
            final LabelView label = new LabelView(activity);
            timerLabel = label;
            paint.setTypeface(activity.cardRenderer.defaultTypeface);
            paint.setTextSize((int)((float)(viewWidth) * 0.06f));
            // The label is sized to the text "W00:00".
            paint.getTextBounds("W00:00", 0, 6, textBounds);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textBounds.width(), (int)((float)textBounds.height() * 1.4f));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
            addView(timerLabel, layoutParams);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer thread; the score and redraw changes are passed to
                    // the UI thread.
                    elapsedSeconds += 1;
                    label.seconds = elapsedSeconds;
                    final boolean tenth = elapsedSeconds % 10 == 0;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: at 20 s a score of 15 becomes 14, and a score of 0 stays 0.
                            if (tenth) gameScore = Math.max(gameScore - 1, 0);
                            invalidate();
                            label.invalidate();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    @Override
    public void saveCardPreferences() {
        super.saveCardPreferences();
        SharedPreferences.Editor editor = activity.getSharedPreferences("cards", Context.MODE_PRIVATE).edit();
        // The same keys as the sibling boards, so the three settings are shared.
        editor.putInt("solitaiere_LeftHanded", settingsItems.get(0).value);
        editor.putInt("solitaiere_AutoMove", settingsItems.get(1).value);
        editor.putInt("solitaiere_TimerMode", settingsItems.get(2).value);
        editor.apply();
    }

    @Override
    public void loadCardPreferences() {
        super.loadCardPreferences();
        SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
        settingsItems.get(0).value = prefs.getInt("solitaiere_LeftHanded", 0);
        settingsItems.get(1).value = prefs.getInt("solitaiere_AutoMove", 1);
        // The defaults are left-handed off, auto-move on and timer on.
        settingsItems.get(2).value = prefs.getInt("solitaiere_TimerMode", 1);
    }

    /**
     * Undoes the last record: a stock deal takes the top card of each column back face down;
     * any other move turns back down the card it turned up, then returns its cards in order.
     * Undo costs one point, as in FortyThievesView.
     */
    @Override
    public void undoMove() {
        if (historyEntries.size() == 0 || activity.movingCards.size() > 0) return;
        ScoreRecord srec = historyEntries.get(historyEntries.size() - 1);
        CardPile startPile = findPile(srec.ownerId);
        CardPile endPile = findPile(srec.gameId);
        // A stock deal is the only record whose source is the stock.
        if (startPile == stock) {
            // Columns are walked from 9 down to 0, so column 0's card ends on top of the stock,
            // where it was before the deal.
            for (int i = tableau.size() - 1; i >= 0; i--) {
                CardPile column = tableau.get(i);
                column.get(column.size() - 1).setState(0, false);
                stock.addCard(column.get(column.size() - 1));
                column.removeCardAt(column.size() - 1);
            }
        } else {
            // The card is turned down before the run comes back, while it is still the top of
            // startPile.
            if (srec.mode == 1) {
                startPile.get(startPile.size() - 1).setState(0, false);
            }
            // Each pass removes at size - i, which is the same spot every time. For example, with
            // kind 3 and ten cards on endPile, index 7 is removed three times, so the run returns
            // bottom card first and keeps its order.
            for (int i = srec.kind; i >= 1; i--) {
                CardAnimator ca = endPile.get(endPile.size() - i);
                endPile.removeCardAt(endPile.size() - i);
                startPile.addCard(ca);
            }
        }
        gameScore -= srec.extra;
        // Example: undoing a completed run (points 125) from a score of 130 gives 5, then 4 after
        // the undo cost. The score never drops below 0.
        gameScore = Math.max(gameScore - 1, 0);
        historyEntries.remove(historyEntries.size() - 1);
        moveCount -= 1;
        invalidate();
    }

    /**
     * On attach, preferences are loaded first. A saved game with this suitCount is restored and laid
     * out; with no saved game, a new deal starts.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCardPreferences();
        timeLeaderboardId = "YOUR_TIME_LEADERBOARD_ID";
        scoreLeaderboardId = "YOUR_SCORE_LEADERBOARD_ID";
        totalScoreLeaderboardId = "YOUR_TOTAL_SCORE_LEADERBOARD_ID";
        SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
        // An empty string means there is no save for this suitCount.
        if (prefs.getString(saveKey + suitCount, "").isEmpty()) {
            // The first deal gets its card size here; before any deal the column list is empty, so
            // the layout moves nothing.
            updateScreenSize(false);
            dealNewGame();
        } else {
            restoreGame();
            // The restored piles come back with no fresh positions, so the layout runs after the
            // restore.
            updateScreenSize(true);
            // The timer restarts with the restored elapsed time and timer mode.
            restartTimer();
        }
        updateLeaderboards();
    }

    /**
     * The game is saved before the view goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        saveGame();
        super.onDetachedFromWindow();
    }

    /**
     * A score or moves box at the top, in the siblings' colours, at the left or right edge.
     */
    public void drawBox(Canvas canvas, String text, boolean right) {
        paint.setTypeface(activity.cardRenderer.defaultTypeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize((int)((float)(viewWidth) * 0.05f));
        // A leading "0" pads the measured width by one digit.
        paint.getTextBounds("0" + text, 0, text.length() + 1, textBounds);
        float left = right ? boardLeft + viewWidth - textBounds.width() - (int) (viewHeight * 0.005f) : boardLeft + (int) (viewHeight * 0.005f);
        tempRectF.set(left, boardTop + (int)((float)viewWidth * 0.005f), left + textBounds.width(), boardTop + (int)((float)viewWidth * 0.005f) + textBounds.height() * 1.5f);
        paint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
        paint.setColor(Color.argb(170, 10, 10, 10));
        canvas.drawText(text, left + textBounds.height() * 0.25f, tempRectF.bottom - textBounds.height() * 0.25f, paint);
    }

    /**
     * An empty pile: a pale rounded card frame.
     */
    public void drawSlot(Canvas canvas, Bounds bounds) {
        bounds.copyTo(tempRectF);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) return;
        drawBox(canvas, activity.getString(R.string.id_Score) + ": " + gameScore, false);
        drawBox(canvas, activity.getString(R.string.id_moves) + ": " + moveCount, true);
        drawSlot(canvas, stock.bounds);
        // drawSlot has just filled tempRectF with the stock's bounds, so the stock's back card is
        // drawn there.
        if (stock.size() > 0) activity.cardRenderer.drawCardBack(canvas, tempRectF, stock.get(stock.size() - 1), false);
        // A full foundation shows its king, the first card of the run.
        for (CardPile foundation : foundations) {
            drawSlot(canvas, foundation.bounds);
            if (foundation.size() > 0) activity.cardRenderer.drawCardWithStyle(canvas, foundation.bounds, foundation.get(0), true);
        }
        for (CardPile column : tableau) {
            if (column.size() == 0) drawSlot(canvas, column.bounds);
            for (int m = 0; m < column.size(); m++) {
                CardAnimator card = column.get(m);
                boundsRect.set(card.startX, card.startY, card.startX + card.width, card.startY + card.height);
                // Cards that are animating are drawn by their animators, not here.
                if (card.animating == 1) continue;
                if (card.getState() == 1) activity.cardRenderer.drawCardByStyle(canvas, boundsRect, card, true);
                else activity.cardRenderer.drawCardBack(canvas, boundsRect, card, true);
            }
        }
    }

    /**
     * Moves each complete king-to-ace run of one suit, all face up, to the first empty foundation
     * and turns up the card left on top; then, with all 104 cards on the foundations, records the
     * win (stats, leaderboards, daily record) and shows the results screen.
     */
    @Override
    public Boolean checkWin() {
        int i, n, count = 0;
        for (i = 0; i < tableau.size(); i++) {
            CardPile column = tableau.get(i);
            if (column.size() - column.findRunStart() == 13 && column.get(column.size() - 13).getState() == 1 && !column.hasAnimatingCards()) {
                // This loop finds the first empty foundation. It relies on one being free; eight
                // runs of 13 fill all eight foundations.
                for (n = 0; foundations.get(n).size() > 0; n++);
                // Cards are copied in column order before removal, so each foundation's card 0 is
                // the run's king.
                for (int k = 0; k < 13; k++) {
                    foundations.get(n).addCard(column.get(column.size() - 13 + k));
                }
                for (int k = 0; k < 13; k++) {
                    column.removeCardAt(column.size() - 1);
                }
                int turned = 0;
                if (column.size() > 0 && column.get(column.size() - 1).getState() == 0) {
                    column.get(column.size() - 1).setState(1, true);
                    turned = 1;
                }
                // 13 cards at 5 points and 60 for the king, as FortyThievesView scores them.
                recordMove(column, foundations.get(n), 13, turned, 13 * 5 + 60);
                invalidate();
                // The nested call may already have handled the win, so its flag is returned rather
                // than false.
                return winHandled;
            }
        }
        for (i = 0; i < foundations.size(); i++) {
            count += foundations.get(i).size();
        }
        // 8 * 13 = 104, which is every card. winHandled keeps the stats and leaderboards from
        // being counted twice.
        if (count < 8 * 13 || winHandled) return false;
        winHandled = true;
        activity.incrementGameStat(gameIndex, "RANDOM_WIN");
        saveLeaderboardScore(totalScoreLeaderboardId, 1);
        if (timer != null) {
            timer.cancel();
        }
        final WinOverlay overlay = new WinOverlay(activity);
        overlay.scoreLeaderboardId = scoreLeaderboardId;
        overlay.timeLeaderboardId = timeLeaderboardId;
        overlay.totalScoreLeaderboardId = totalScoreLeaderboardId;
        overlay.gameVariant = gameVariant;
        overlay.gameIndex = gameIndex;
        overlay.gameName = gameName;
        overlay.moveCount = moveCount;
        overlay.score = gameScore;
        if (activity.getGameStat(gameIndex, "RANDOM_BESTSCORE") < overlay.score) {
            activity.setGameStat(gameIndex, "RANDOM_BESTSCORE", overlay.score);
            overlay.scoreBest = true;
        }
        overlay.bonus = 0;
        overlay.totalScore = overlay.score + overlay.bonus;
        if (activity.getGameStat(gameIndex, "RANDOM_BESTTOTALSCORE") < overlay.totalScore) {
            activity.setGameStat(gameIndex, "RANDOM_BESTTOTALSCORE", overlay.totalScore);
            overlay.totalScoreBest = true;
        }
        saveLeaderboardScore(scoreLeaderboardId, (long) overlay.totalScore);
        overlay.seconds = elapsedSeconds;
        if (timerMode == 1) {
            if (elapsedSeconds > 10) {
                // Only times above ten seconds are sent, in milliseconds: 95 s is sent as 95000.
                saveLeaderboardScore(timeLeaderboardId, (long) (elapsedSeconds * 1000));
            }
            // A stored best time of 0 means no best time yet.
            if (activity.getGameStat(gameIndex, "RANDOM_BESTTIME") > overlay.seconds || activity.getGameStat(gameIndex, "RANDOM_BESTTIME") == 0) {
                activity.setGameStat(gameIndex, "RANDOM_BESTTIME", overlay.seconds);
                overlay.timeBest = true;
            }
        }
        recordWin(overlay.totalScore);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing the content view detaches this view, and onDetachedFromWindow saves
                // the game. The delete therefore has to come after this line.
                activity.setContentView(overlay);
                deleteSavedGame();
            }
        });
        return true;
    }

    /**
     * Hint: the first column whose movable run can go onto another column one rank higher (only
     * the same suit when the run already sits on a card one rank higher) is played as a
     * one-second preview with a null target, so the piles do not change.
     */
    @Override
    public void showHint() {
        for (int i = 0; i < tableau.size(); i++) {
            CardPile column = tableau.get(i);
            if (column.size() == 0 || column.hasAnimatingCards()) continue;
            int start = column.findRunStart();
            while (start < column.size() - 1 && column.get(start).getState() == 0) start++;
            CardAnimator card = column.get(start);
            boolean placed = start > 0 && column.get(start - 1).getState() == 1 && rankOf(column.get(start - 1)) == rankOf(card) + 1;
            // A run already on a higher card only looks for a same-suit target (pass 0); other
            // runs also try any suit. An empty column is never suggested.
            int m = findTarget(i, card, placed ? 1 : 2);
            if (m > -1) {
                // The null target plays the move as a preview, so no piles change.
                column.animateMove(card.startX, card.startY, card.startX, card.startY, tableau.get(m).bounds.left, nextTop(tableau.get(m)), null, 1, 1000);
                return;
            }
        }
    }
}
