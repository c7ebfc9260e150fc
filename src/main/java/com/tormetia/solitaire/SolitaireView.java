/*
 * Runs a golf-style solitaire board on Android. deal() fills a shuffled stock, a background thread
 * in dealNewGame posts cards onto the seven tableau columns, and taps, drags and hints then move
 * column tops or the stock top onto the waste. Each move goes through addHistoryEntry, which
 * updates gameScore and moveCount and calls checkWin; undoMove and restart unwind the same history
 * by looking piles up by UUID. Layout is computed from viewWidth and viewHeight in both deal and
 * updateScreenSize, and onDraw paints the score boxes, stock, waste and columns from those bounds.
 * Game state is kept in SharedPreferences as one Java-serialized, Base64 stream, and a Timer
 * thread counts seconds while the UI thread takes a point off per second.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Golf-style layout: seven tableau columns, a stock and a waste pile that
 * every card must finally reach; the game is won when the waste holds all 52 cards.
 */
public class SolitaireView extends GameLayout {
    /**
     * Scratch pile used only inside deal: it receives the renderer's cards, is shuffled, hands
     * them to the stock and is cleared again, so it is empty between deals.
     */
    public final CardPile deck = new CardPile(0, 0);
    /**
     * Not final because restoreGame replaces it with the deserialized pile; any code holding the
     * old reference would then see a pile no longer on the board.
     */
    public CardPile waste = new CardPile(0, 0);
    /**
     * Holds the seven columns that deal builds; restoreGame swaps in the whole list read from the
     * save.
     */
    public ArrayList<CardPile> tableau = new ArrayList<>();
    /**
     * The stock's top card is its last element; the dealing thread, taps and hints all take the
     * card at size() - 1.
     */
    public CardPile stock = new CardPile(3, 0);

    /**
     * Looks a pile up by its UUID so a history entry can name its source and target piles. Checks
     * stock first, then each tableau column, then the waste; returns null when nothing
     * matches.
     */
    public CardPile findPileById(UUID id) {
        if (stock.uuid.compareTo(id) != 0) {
            int i;
            for (i = 0; i < tableau.size(); i++) {
                if (tableau.get(i).uuid.compareTo(id) == 0) {
                    return tableau.get(i);
                }
            }
            // The waste's UUID is compared once per card it holds, so the waste is found only
            // while it has at least one card; an empty waste makes the lookup return null.
            for (i = 0; i < waste.size(); i++) {
                if (waste.uuid.compareTo(id) == 0) {
                    return waste;
                }
            }
            // A null result makes undoMove return without removing the history entry.
            return null;
        }
        return stock;
    }

    @Override
    public void startNewGame() {
        super.startNewGame();
        // Variant 0 is the one counted in the RANDOM_* statistics, and any value below 2 also
        // enables the timer label and the moves box.
        gameVariant = 0;
        dealNewGame();
    }

    @Override
    public void onDrop(int x, int y) {
        // An empty waste has no top card to compare with, so the drop is ignored and dragView is
        // left as it is.
        if (waste.size() <= 0) {
            return;
        }
        // A card may go on the waste when its rank is one above or below the top card (A and K wrap around)
        if (activity.cardRenderer.rankList.indexOf(waste.get(waste.size() - 1).rank) == activity.cardRenderer.rankList.indexOf(dragView.cards.get(0).rank) - 1 ||
                activity.cardRenderer.rankList.indexOf(waste.get(waste.size() - 1).rank) == activity.cardRenderer.rankList.indexOf(dragView.cards.get(0).rank) + 1 ||
                waste.get(waste.size() - 1).rank.equalsIgnoreCase("A") && dragView.cards.get(0).rank.equalsIgnoreCase("K") ||
                waste.get(waste.size() - 1).rank.equalsIgnoreCase("K") && dragView.cards.get(0).rank.equalsIgnoreCase("A")) {
            // sourcePile.size() is read after the dragged card left it, so a result of zero means
            // the drag emptied the column and the move is worth 500 instead of 100.
            int points = 100;
            if (dragView.sourcePile.size() == 0) {
                points = 500;
            }
            waste.addCard(dragView.cards.get(0));
            // Recorded with state 1, so an undo puts the card back face up; with points 100 the
            // score rises by 99.
            addHistoryEntry(dragView.sourcePile, waste, dragView.cards.size(), 0, 0, 1, points);
            // The card now belongs to the waste, so the drag view's list is emptied before
            // returnCards runs, and dragView is set to null to mark that no drag is in progress.
            dragView.cards.clear();
            dragView.returnCards();
            removeView(dragView);
            dragView = null;
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // saveKey names the SharedPreferences entry read and written by saveGame, restoreGame,
        // deleteSavedGame and onAttachedToWindow.
        saveKey = "golf1";
        menuView.iconCount = 5;
        // dealNewGame later removes any "q" code and sets iconCount back to 5.
        menuView.iconCodes.add("i");
        menuView.iconCodes.add("e");
        // isLeftHanded, isAutoMove, isTimerMode and the preference methods read settingsItems by
        // index 0, 1 and 2, which match the order of these three adds when the list starts empty;
        // reordering them would swap the settings.
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_LeftHanded);
        settingsItems.get(settingsItems.size() - 1).kind = 1;
        settingsItems.get(settingsItems.size() - 1).mode = 2;
        // These defaults (0, 1, 1) are the same as the fallbacks in loadCardPreferences.
        settingsItems.get(settingsItems.size() - 1).value = 0;
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_auto_move);
        settingsItems.get(settingsItems.size() - 1).kind = 1;
        settingsItems.get(settingsItems.size() - 1).mode = 2;
        settingsItems.get(settingsItems.size() - 1).value = 1;
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_timer);
        settingsItems.get(settingsItems.size() - 1).kind = 1;
        settingsItems.get(settingsItems.size() - 1).mode = 2;
        settingsItems.get(settingsItems.size() - 1).value = 1;
        buildMenuItems();
        DisplayMetrics metrics = new DisplayMetrics();
        // From KITKAT on, getRealMetrics gives the full display size including system decoration
        // areas; older releases only offer getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        // Mode 1 uses the whole screen; otherwise the board takes the middle four sixths. For a
        // width of 1200 that gives viewWidth 800 and boardLeft 200.
        if (activity.getOrientationMode() == 1) {
            viewWidth = metrics.widthPixels;
            viewHeight = metrics.heightPixels;
            boardLeft = 0;
            boardTop = 0;
        } else {
            viewWidth = (metrics.widthPixels * 4) / 6;
            viewHeight = metrics.heightPixels;
            boardLeft = (metrics.widthPixels * 1) / 6;
            boardTop = 0;
        }
        invalidate();
    }

    /**
     * Pushes one undoable move onto historyEntries. count is the card count, turned marks whether a
     * face-down card under the source was turned, selected picks the undo order, state is the face
     * state restored on undo, and points is the score change.
     */
    public void addHistoryEntry(CardPile source, CardPile target, int count, int turned, int selected, int state, int points) {
        // ownerId keeps the source UUID and gameId the target UUID; undoMove resolves both through
        // findPileById, so only the stock, a tableau column or the waste can appear in an entry.
        ScoreRecord record = new ScoreRecord();
        record.ownerId = source.uuid;
        record.gameId = target.uuid;
        record.kind = count;
        record.mode = turned;
        record.selected = selected;
        // A score change below one is clamped so the score, less the move's one point, cannot
        // drop below zero. For example, with gameScore 3 and points -10 the change becomes
        // max(-10, -2) = -2.
        if (points < 1) {
            record.extra = Math.max(points, 1 - gameScore);
        } else {
            record.extra = points;
        }
        record.optionCount = state;
        historyEntries.add(record);
        // Every move costs one point on top of its change. A change of 100 therefore adds 99, and a
        // change of 500, used when a column has just been emptied, adds 499.
        gameScore = gameScore + record.extra - 1;
        // The move counter must stay equal to historyEntries.size(); undoMove undoes only
        // while the two agree.
        moveCount++;
        // checkWin runs after the score and move count are updated, so a winning overlay shows the
        // final move's values.
        checkWin();
    }

    @Override
    public void updateScreenSize(boolean fromStart) {
        super.updateScreenSize(fromStart);
        // Same split as init, but taken from the renderer's screen size so it follows later size
        // changes.
        if (activity.getOrientationMode() == 1) {
            viewWidth = activity.cardRenderer.screenWidth;
            viewHeight = activity.cardRenderer.screenHeight;
            boardLeft = 0;
            boardTop = 0;
        } else {
            viewWidth = (activity.cardRenderer.screenWidth * 4) / 6;
            viewHeight = activity.cardRenderer.screenHeight;
            boardLeft = (activity.cardRenderer.screenWidth * 1) / 6;
            boardTop = 0;
        }
        // Seven cards share the width with seven gaps of 1% each. For viewWidth 800 the gap is 8,
        // so cardWidth = (800 - 56) / 7 = 106 and cardHeight = int(106 * 1.35) = 143.
        cardWidth = (int) ((float) (viewWidth - (((int) (((float) viewWidth) * 0.01f)) * 7)) / (float) 7);
        cardHeight = (int) (((float) cardWidth) * 1.35f);
        int i;
        // Every card in the renderer's deck gets the new size, since these are the card objects
        // the piles hold.
        for (i = 0; i < activity.cardRenderer.deck.size(); i++) {
            activity.cardRenderer.deck.get(i).width = cardWidth;
            activity.cardRenderer.deck.get(i).height = cardHeight;
        }
        for (i = 0; i < tableau.size(); i++) {
            int x;
            // Left-handed mode mirrors the columns: column i goes into slot 6 - i, so column 0
            // sits at the far right, six gaps and six card widths from the left margin.
            if (isLeftHanded() == 1) {
                x = boardLeft + ((int) (((float) viewHeight) * 0.0025f)) + (((int) (((float) viewWidth) * 0.01f)) * ((tableau.size() - 1) - i)) + (cardWidth * ((tableau.size() - 1) - i));
            } else {
                x = boardLeft + ((int) (((float) viewHeight) * 0.0025f)) + (((int) (((float) viewWidth) * 0.01f)) * i) + (cardWidth * i);
            }
            int y = boardTop + ((int) (((float) viewHeight) * 0.065f));
            tableau.get(i).bounds.set(x, y, cardWidth + x, cardHeight + y);
            // fanStep is the vertical offset between stacked cards, 40% of card height; with
            // cardHeight 143 that is 57.
            tableau.get(i).fanStep = (int) (((float) cardHeight) * 0.4f);
            tableau.get(i).tightStep = (int) (((float) viewHeight) * 0.02f);
            // reposition moves the cards already in the column to the new bounds, which deal skips
            // because its columns start empty.
            tableau.get(i).reposition(x, y, cardWidth, cardHeight);
        }
        int left;
        // The stock takes the leftmost slot in right-handed mode and slot 6, the rightmost, in
        // left-handed mode.
        if (isLeftHanded() == 0) {
            left = boardLeft + ((int) (((float) viewHeight) * 0.0025f));
        } else {
            left = (boardLeft + ((int) (((float) viewHeight) * 0.0025f))) + (((int) (((float) viewWidth) * 0.01f)) * 6) + (cardWidth * 6);
        }
        // Leaves room for a column of five fanned cards plus a gap. With viewHeight 1600 and
        // cardHeight 143: 104 + 57 + 171 + 143 + 40 = 515.
        int top = (boardTop + ((int) (((float) viewHeight) * 0.065f))) + ((int) (((float) cardHeight) * 0.4f)) + (((int) (((float) cardHeight) * 0.4f)) * 3) + cardHeight + ((int) (((float) viewHeight) * 0.025f));
        stock.bounds.set(left, top, cardWidth + left, cardHeight + top);
        stock.reposition(left, top, cardWidth, cardHeight);
        // The waste sits just right of the stock with a 0.7% gap, or in the leftmost slot when the
        // stock has moved to the right.
        if (isLeftHanded() == 0) {
            left = stock.bounds.right + ((int) (((float) viewWidth) * 0.007f));
        } else {
            left = boardLeft + ((int) (((float) viewHeight) * 0.0025f));
        }
        top = (boardTop + ((int) (((float) viewHeight) * 0.065f))) + ((int) (((float) cardHeight) * 0.4f)) + (((int) (((float) cardHeight) * 0.4f)) * 3) + cardHeight + ((int) (((float) viewHeight) * 0.025f));
        waste.bounds.set(left, top, cardWidth + left, cardHeight + top);
        // Each waste card is drawn fanStep further right than the one below it; for cardHeight 143
        // the step is 8.
        waste.fanStep = (int) (((float) cardHeight) * 0.06f);
        waste.reposition(left, top, cardWidth, cardHeight);
    }

    @Override
    public void restart() {
        super.restart();
        // Undoes every recorded move one by one. This loop stops only if undoMove removes an
        // entry each pass; that fails when moveCount is out of step with historyEntries or when a
        // pile UUID no longer resolves.
        while (historyEntries.size() > 0) {
            undoMove();
        }
        // Set to -1 because the timer's first tick runs at once and increments it, so the label
        // starts at 0.
        elapsedSeconds = -1;
    }

    @Override
    public void onBarIconTapped(int type) {
        super.onBarIconTapped(type);
        switch (type) {
            // Type 3 shows a hint and type 4 undoes one move; every type is also passed to the
            // parent first.
            case 3:
                showHint();
                break;
            case 4:
                undoMove();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDragStart(int x, int y) {
        int i = 0;
        // Only the first column whose bounds contain the touch is examined; the method returns
        // after it whether or not a drag began, so invalidate runs only when no column was hit.
        while (i < tableau.size()) {
            if (!tableau.get(i).bounds.contains(x, y)) {
                i++;
                continue;
            }
            CardAnimator touchedCard = tableau.get(i).cardAt(x, y, cardWidth, cardHeight);
            // Only the top card of a column may be dragged.
            if (tableau.get(i).indexOf(touchedCard) == tableau.get(i).size() - 1) {
                CardPile pile = tableau.get(i).splitPile(x, y, cardWidth, cardHeight);
                // A drag view is made only when the split yields exactly one card.
                if (pile.size() == 1) {
                    dragView = new CardStackView(activity, pile, cardWidth, cardHeight, tableau.get(i).fanStep);
                    // The drag view is placed 10% of a card width up and left of where the card
                    // sat.
                    dragView.setX(((float) pile.bounds.left) - (((float) cardWidth) * 0.1f));
                    dragView.setY(((float) pile.bounds.top) - (((float) cardWidth) * 0.1f));
                    dragView.sourcePile = tableau.get(i);
                    addView(dragView);
                }
            }
            return;
        }
        invalidate();
    }

    /**
     * Rebuilds the seven empty columns and loads all 52 cards, shuffled, into the stock.
     * The cards are moved onto the tableau afterwards by the dealing thread in
     * dealNewGame.
     */
    public void deal() {
        // The columns are rebuilt as new, empty piles on each deal.
        tableau.clear();
        tableau.add(new CardPile(2, 1));
        tableau.add(new CardPile(2, 1));
        tableau.add(new CardPile(2, 1));
        tableau.add(new CardPile(2, 1));
        tableau.add(new CardPile(2, 1));
        tableau.add(new CardPile(2, 1));
        tableau.add(new CardPile(2, 1));
        // Resets every card's size and position to the current layout before it is reused, since
        // the same card objects from activity.cardRenderer.deck carry over from the previous game.
        for (int i = 0; i < activity.cardRenderer.deck.size(); i++) {
            activity.cardRenderer.deck.get(i).startX = 0;
            activity.cardRenderer.deck.get(i).startY = 0;
            activity.cardRenderer.deck.get(i).width = cardWidth;
            activity.cardRenderer.deck.get(i).height = cardHeight;
        }
        deck.clear();
        deck.appendPile(activity.cardRenderer.deck);
        Collections.shuffle(deck);
        Collections.shuffle(deck);
        stock.clear();
        // Same column geometry as updateScreenSize, but without reposition because the new columns
        // hold no cards yet.
        for (int i = 0; i < tableau.size(); i++) {
            int x;
            if (isLeftHanded() == 1) {
                x = boardLeft + ((int) (((float) viewHeight) * 0.0025f)) + (((int) (((float) viewWidth) * 0.01f)) * ((tableau.size() - 1) - i)) + (cardWidth * ((tableau.size() - 1) - i));
            } else {
                x = boardLeft + ((int) (((float) viewHeight) * 0.0025f)) + (((int) (((float) viewWidth) * 0.01f)) * i) + (cardWidth * i);
            }
            int y = boardTop + ((int) (((float) viewHeight) * 0.065f));
            tableau.get(i).bounds.set(x, y, cardWidth + x, cardHeight + y);
            tableau.get(i).fanStep = (int) (((float) cardHeight) * 0.4f);
            tableau.get(i).tightStep = (int) (((float) viewHeight) * 0.02f);
        }
        int left;
        if (isLeftHanded() == 0) {
            left = boardLeft + ((int) (((float) viewHeight) * 0.0025f));
        } else {
            left = (boardLeft + ((int) (((float) viewHeight) * 0.0025f))) + (((int) (((float) viewWidth) * 0.01f)) * 6) + (cardWidth * 6);
        }
        // Relies on tableau.get(0) existing, which the seven add calls above ensure. Because
        // tableau bounds already include boardTop, boardTop is counted twice here; it is zero in every
        // branch shown, so the result matches updateScreenSize.
        int top = (boardTop + tableau.get(0).bounds.top) + (tableau.get(0).fanStep * 4) + cardHeight + ((int) (((float) viewHeight) * 0.025f));
        stock.bounds.set(left, top, cardWidth + left, cardHeight + top);
        // All 52 shuffled cards go to the stock, where the top is the last index; the dealing
        // thread then hands them out from that end.
        stock.appendPile(deck);
        deck.clear();
        // The waste starts empty; the dealing thread later moves one stock card onto it.
        waste.clear();
        if (isLeftHanded() == 0) {
            left = stock.bounds.right + ((int) (((float) viewWidth) * 0.007f));
        } else {
            left = boardLeft + ((int) (((float) viewHeight) * 0.0025f));
        }
        top = (boardTop + tableau.get(0).bounds.top) + (tableau.get(0).fanStep * 4) + cardHeight + ((int) (((float) viewHeight) * 0.025f));
        waste.fanStep = (int) (((float) cardHeight) * 0.06f);
        waste.bounds.set(left, top, cardWidth + left, cardHeight + top);
    }

    @Override
    public void onSettingChanged(int action) {
        super.onSettingChanged(action);
        switch (action) {
            // Action 0 rebuilds the layout at once, and action 2 only shows a notice, since
            // timerMode is copied from the setting only when a new game is dealt.
            case 0:
                updateScreenSize(false);
                break;
            case 2:
                showNextGameNotice();
                break;
            default:
                break;
        }
        // Settings are saved after every change, whatever the action.
        saveCardPreferences();
    }

    @Override
    public void onTapEvent(int x, int y) {
        // Taps are ignored while activity.movingCards holds entries; dealNewGame clears it once
        // a new deal starts.
        if (activity.movingCards.size() > 0) {
            return;
        }
        int i;
        // A tap on a column counts only when auto move is on, the column is not animating, holds
        // cards and contains the point.
        for (i = 0; i < tableau.size(); i++) {
            if (isAutoMove() == 1 && !tableau.get(i).hasAnimatingCards() && tableau.get(i).size() > 0 && tableau.get(i).bounds.contains(x, y)) {
                // inputEnabled stays false for 300 ms, so a second tap within that time returns
                // here without also reaching the stock branch.
                if (inputEnabled) {
                    inputEnabled = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputEnabled = true;
                        }
                    }, 300);
                    CardAnimator touchedCard = tableau.get(i).cardAt(x, y, cardWidth, cardHeight);
                    if (touchedCard != null) {
                        // For example, an A on the waste accepts a tapped K; otherwise the two
                        // cards' positions in rankList must differ by exactly one.
                        if (tableau.get(i).indexOf(touchedCard) == tableau.get(i).size() - 1 && waste.size() > 0 && (activity.cardRenderer.rankList.indexOf(waste.get(waste.size() - 1).rank) == activity.cardRenderer.rankList.indexOf(touchedCard.rank) - 1 || activity.cardRenderer.rankList.indexOf(waste.get(waste.size() - 1).rank) == activity.cardRenderer.rankList.indexOf(touchedCard.rank) + 1 || waste.get(waste.size() - 1).rank.equalsIgnoreCase("A") && touchedCard.rank.equalsIgnoreCase("K") || waste.get(waste.size() - 1).rank.equalsIgnoreCase("K") && touchedCard.rank.equalsIgnoreCase("A"))) {
                            touchedCard.setState(1, false);
                            // The target x is computed before the card joins the waste. With 3
                            // cards and fanStep 8, it lands at waste.bounds.left + 24, the next
                            // fanned slot.
                            touchedCard.animateTo(waste.bounds.left + (waste.size() * waste.fanStep), waste.bounds.top, waste, false, false, 1, 100);
                            // The card is removed from the column at once while its animation
                            // runs, so the size check just after it sees the column after the
                            // move; an emptied column earns 500 points.
                            tableau.get(i).removeCardAt(tableau.get(i).size() - 1);
                            int points = 100;
                            if (tableau.get(i).size() == 0) {
                                points = 500;
                            }
                            // Recorded with state 1, so an undo returns the card to the column
                            // face up.
                            addHistoryEntry(tableau.get(i), waste, 1, 0, 0, 1, points);
                            stock.active = true;
                            return;
                        } else if (tableau.get(i).indexOf(touchedCard) == tableau.get(i).size() - 1) {
                            // A top card that does not fit is shaken; taps on cards lower in the
                            // column are ignored.
                            touchedCard.shake();
                            return;
                        } else {
                            return;
                        }
                    }
                    // No card was found at the point. Because inputEnabled was just cleared, the
                    // stock branch below returns too, so such a tap does nothing.
                    continue;
                } else {
                    return;
                }
            }
        }
        // Stock taps need a resting, non-empty stock under the point and input not blocked by the
        // 300 ms debounce.
        if (stock.hasAnimatingCards() || !stock.bounds.contains(x, y) || stock.size() <= 0 || !inputEnabled) {
            return;
        }
        inputEnabled = false;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEnabled = true;
            }
        }, 300);
        // The stock's top card is turned face up, animated to the waste's next slot and removed
        // from the stock right away.
        stock.get(stock.size() - 1).setState(1, false);
        stock.get(stock.size() - 1).animateTo(waste.bounds.left + (waste.size() * waste.fanStep), waste.bounds.top, waste, false, false, 1, 100);
        stock.removeCardAt(stock.size() - 1);
        // A draw earns no points, so the change is clamped to max(0, 1 - gameScore): at score 0 it
        // is 1 and the net change is 0; at score 5 it is 0 and the score drops to 4. State 0 turns
        // the card face down again on undo.
        addHistoryEntry(stock, waste, 1, 0, 0, 0, 0);
        stock.active = true;
    }

    @Override
    public void deleteSavedGame() {
        try {
            // With the entry gone, onAttachedToWindow finds no saved game and deals a new one.
            SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("cards", Context.MODE_PRIVATE).edit();
            prefsEditor.remove(saveKey);
            prefsEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the whole game state under saveKey. The write order here must match the read order
     * in restoreGame exactly; changing one without the other breaks restoring.
     */
    @Override
    public void saveGame() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every object written must be serializable; any failure is caught and printed before
            // putString runs, so the previous save remains.
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(stock);
            out.writeObject(waste);
            out.writeObject(tableau);
            out.writeObject(historyEntries);
            // The plain ints follow the four objects and must be read back in this same order.
            out.writeInt(moveCount);
            out.writeInt(gameScore);
            out.writeInt(elapsedSeconds);
            out.writeInt(gameVariant);
            out.writeInt(timerMode);
            out.close();
            // Base64 flag 0 is DEFAULT, which also matches the decode call in restoreGame.
            String encoded = new String(Base64.encodeToString(bos.toByteArray(), 0));
            SharedPreferences.Editor prefsEditor = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE).edit();
            prefsEditor.putString(saveKey, encoded);
            prefsEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reloadCardFaces() {
        int i;
        // Every card on the board reloads its face; the deck pile is empty between deals and is
        // not walked.
        for (i = 0; i < stock.size(); i++) {
            stock.get(i).loadFace(activity);
        }
        for (i = 0; i < waste.size(); i++) {
            waste.get(i).loadFace(activity);
        }
        for (i = 0; i < tableau.size(); i++) {
            for (int j = 0; j < tableau.get(i).size(); j++) {
                tableau.get(i).get(j).loadFace(activity);
            }
        }
    }

    /**
     * Restores a game saved by saveGame. A save that can't be read is dropped for a new deal.
     */
    @Override
    public void restoreGame() {
        // This calls the parent's loadCardPreferences, not the override in this class, so the
        // three settings here are not reloaded; onAttachedToWindow loads them before calling
        // restoreGame.
        super.loadCardPreferences();
        loadRankings(timeLeaderboardId);
        loadRankings(scoreLeaderboardId);
        loadRankings(totalScoreLeaderboardId);
        SharedPreferences prefs = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
        String encoded = prefs.getString(saveKey, "");
        if (encoded != "") {
            boolean restored = false;
            try {
                byte[] data = Base64.decode(encoded, 0);
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                // Deserialized cards are new objects, apart from those in
                // activity.cardRenderer.deck, so each is attached to the current activity before
                // use.
                stock = (CardPile) in.readObject();
                for (int i = 0; i < stock.size(); i++) {
                    stock.get(i).attach(activity);
                }
                waste = (CardPile) in.readObject();
                for (int i = 0; i < waste.size(); i++) {
                    waste.get(i).attach(activity);
                }
                // The raw cast is unchecked; the element types are only checked when a column or
                // its cards are first used.
                tableau = (ArrayList) in.readObject();
                for (int i = 0; i < tableau.size(); i++) {
                    for (int j = 0; j < tableau.get(i).size(); j++) {
                        tableau.get(i).get(j).attach(activity);
                    }
                }
                // The saved moveCount is read right after the history list, and undoMove works
                // only while the two agree.
                historyEntries = (ArrayList) in.readObject();
                moveCount = in.readInt();
                gameScore = in.readInt();
                elapsedSeconds = in.readInt();
                gameVariant = in.readInt();
                timerMode = in.readInt();
                in.close();
                // restored becomes true only after the last read, so a stream that fails partway
                // is replaced by a new deal, even though some fields may already hold values from
                // the save.
                restored = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e2) {
                e2.printStackTrace();
            } catch (OptionalDataException e3) {
                e3.printStackTrace();
            } catch (StreamCorruptedException e4) {
                e4.printStackTrace();
            } catch (IOException e5) {
                e5.printStackTrace();
            }
            if (!restored) dealNewGame();
        }
    }

    @Override
    public void dealNewGame() {
        super.dealNewGame();
        // Input stays blocked until the dealing thread has posted all its cards.
        inputEnabled = false;
        gameScore = 0;
        historyEntries.clear();
        moveCount = 0;
        winHandled = false;
        // Every deal counts toward TOTALGAMES; only variant 0 also counts as a random start.
        activity.incrementGameStat(gameIndex, "TOTALGAMES");
        if (gameVariant == 0) {
            activity.incrementGameStat(gameIndex, "RANDOM_STARTED");
        }
        // Removes the "q" icon if present and sets the icon count back to the 5 set in init.
        if (menuView.iconCodes.indexOf("q") > -1) {
            menuView.iconCodes.remove(menuView.iconCodes.indexOf("q"));
            menuView.iconCount = 5;
            menuView.invalidate();
        }
        // Same size formula as updateScreenSize, so deal lays out cards at the current view size.
        cardWidth = (int) ((float) (viewWidth - (((int) (((float) viewWidth) * 0.01f)) * 7)) / (float) 7);
        cardHeight = (int) (((float) cardWidth) * 1.35f);
        elapsedSeconds = -1;
        // timerMode keeps the timer setting for this game, so the timer does not change if the
        // menu changes mid-game.
        timerMode = isTimerMode();
        if (timer != null) {
            if (timerLabel != null && timerLabel.getVisibility() == VISIBLE) {
                timerLabel.seconds = 0;
                timerLabel.invalidate();
            }
            // The old timer is cancelled before dealing; restartTimer makes a new one after
            // each dealt row.
            timer.cancel();
            timer = null;
        }
        // deal() runs on this thread before the dealing thread starts, so the stock is fully
        // loaded before that thread reads it.
        deal();
        // Deal 35 cards row by row onto the seven tableau piles, then turn one card onto the waste
        new Thread(new Runnable() {
            @Override
            public void run() {
                // k is the row index; 35 cards fill five rows of seven, and the row number times
                // fanStep gives each card's vertical offset.
                int k = -1;
                int remaining = 35;
                // Only the UI thread takes cards off the stock. This thread reads them, counting
                // down from the top the stock has before the first card is posted.
                final int stockTop = stock.size() - 1;
                while (remaining > 0) {
                    k++;
                    int ic = 0;
                    CardAnimator c = null;
                    while (ic < tableau.size()) {
                        final int x = tableau.get(ic).bounds.left;
                        final int y = tableau.get(ic).bounds.top + (tableau.get(ic).fanStep * k);
                        // The index counts down from the top the stock had when dealing began.
                        // With stockTop 51, the first card is 51 and the eighth (remaining 28) is
                        // 51 - 7 = 44. The UI runnables, posted in the same order, each remove the
                        // top, so each removes the card this thread picked.
                        c = stock.get(stockTop - (35 - remaining));
                        // active is set before posting so the wait below has a flag to poll for
                        // the row's last card.
                        c.active = true;
                        final CardAnimator card = c;
                        final int i = ic;
                        ((GameActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stock.removeCardAt(stock.size() - 1);
                                card.setState(1, false);
                                card.animateTo(x, y, tableau.get(i), false, false, 1, (i * 30) + 20);
                            }
                        });
                        ic++;
                        remaining--;
                    }
                    if (c != null) {
                        // Polls every 10 ms until the last card of the row has its active flag
                        // cleared elsewhere, so the next row starts only after this one is done.
                        while (c.active) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    ((GameActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            restartTimer();
                        }
                    });
                }
                ((GameActivity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stock.get(stock.size() - 1).animateTo(waste.bounds.left, waste.bounds.top, waste, true, true, 0, 100);
                        stock.removeCardAt(stock.size() - 1);
                    }
                });
                // Set on this thread once the final runnable has been posted, not after it runs.
                inputEnabled = true;
            }
        }).start();
        // Clearing movingCards lets onTapEvent accept taps again once input is enabled.
        activity.movingCards.clear();
    }

    @Override
    public void restartTimer() {
        super.restartTimer();
        // Each call drops the previous Timer so only one task ticks at a time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // Any visible label is removed; a new one is built only if the timer is shown.
        if (timerLabel != null && timerLabel.getVisibility() == VISIBLE) {
            removeView(timerLabel);
            timerLabel = null;
        }
        // The label and its ticking task exist only in timer mode 1 and for variants 0 and 1; in
        // other cases the new Timer has nothing scheduled.
        if (timerMode == 1 && gameVariant < 2) {
            final LabelView label = new LabelView(activity);
            timerLabel = label;
            paint.setTypeface(activity.cardRenderer.defaultTypeface);
            paint.setTextSize((float) ((int) (((float) viewWidth) * 0.06f)));
            // The label is sized from a six-character sample, so its width stays fixed as the time
            // changes; the height adds 40% to the text height.
            paint.getTextBounds("W00:00", 0, 6, textBounds);
            int w = textBounds.width();
            int h = (int) (((float) textBounds.height()) * 1.4f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
            addView(timerLabel, params);
            // Ticks start at once and repeat every 1000 ms at a fixed rate.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. It counts elapsedSeconds up; the UI
                    // thread takes one point off the score each second, never below zero.
                    elapsedSeconds++;
                    label.seconds = elapsedSeconds;
                    // A full board redraw is posted every tenth second, including second 0; the
                    // label itself is redrawn every second.
                    if (elapsedSeconds % 10 == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameScore = Math.max(gameScore - 1, 0);
                            label.invalidate();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Each of these three getters returns 1 when the setting is on and 0 when off.
     */
    public int isAutoMove() {
        return settingsItems.get(1).value;
    }

    public int isLeftHanded() {
        return settingsItems.get(0).value;
    }

    public int isTimerMode() {
        return settingsItems.get(2).value;
    }

    @Override
    public void saveCardPreferences() {
        super.saveCardPreferences();
        SharedPreferences.Editor prefsEditor = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE).edit();
        // Stored under keys that loadCardPreferences reads back, with the same defaults as init.
        prefsEditor.putInt("solitaiere_LeftHanded", settingsItems.get(0).value);
        prefsEditor.putInt("solitaiere_AutoMove", settingsItems.get(1).value);
        prefsEditor.putInt("solitaiere_TimerMode", settingsItems.get(2).value);
        prefsEditor.apply();
    }

    @Override
    public void loadCardPreferences() {
        super.loadCardPreferences();
        SharedPreferences prefs = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
        settingsItems.get(0).value = prefs.getInt("solitaiere_LeftHanded", 0);
        settingsItems.get(1).value = prefs.getInt("solitaiere_AutoMove", 1);
        settingsItems.get(2).value = prefs.getInt("solitaiere_TimerMode", 1);
    }

    @Override
    public void undoMove() {
        // Nothing is undone unless moveCount matches the history size; an entry is removed only
        // when both its piles resolve.
        if (moveCount > 0 && moveCount == historyEntries.size()) {
            CardPile source = findPileById(historyEntries.get(historyEntries.size() - 1).ownerId);
            CardPile target = findPileById(historyEntries.get(historyEntries.size() - 1).gameId);
            if (source == null || target == null) {
                return;
            }
            // Mode 1 means a card under the source was turned face up by that move, so it is
            // turned back down first; every call in this class passes 0 for turned.
            if (historyEntries.get(historyEntries.size() - 1).mode == 1) {
                source.get(source.size() - 1).setState(0, false);
            }
            int ii;
            // Selected 0 moves cards back one at a time from the target's top, reversing their
            // order: for a target ending a, b, c with kind 3, the source gets c, b, a. Otherwise
            // they go back in their order a, b, c. Every call in this class passes 0 for selected.
            if (historyEntries.get(historyEntries.size() - 1).selected == 0) {
                for (ii = 1; ii <= historyEntries.get(historyEntries.size() - 1).kind; ii++) {
                    // Each returned card gets the recorded state, 1 for a column card and 0 for a
                    // card drawn from the stock.
                    target.get(target.size() - 1).setState(historyEntries.get(historyEntries.size() - 1).optionCount, false);
                    source.addCard(target.get(target.size() - 1));
                    target.removeCardAt(target.size() - 1);
                }
            } else {
                for (ii = historyEntries.get(historyEntries.size() - 1).kind; ii >= 1; ii--) {
                    target.get(target.size() - ii).setState(historyEntries.get(historyEntries.size() - 1).optionCount, false);
                    CardAnimator c = target.get(target.size() - ii);
                    target.removeCardAt(target.size() - ii);
                    source.addCard(c);
                }
            }
            // An undo removes the move's score change plus 25 more, floored at zero. After a
            // 100-point move from 100, the score is 199, and an undo leaves 199 - 100 - 25 = 74.
            gameScore = Math.max((gameScore - historyEntries.get(historyEntries.size() - 1).extra) - 25, 0);
            historyEntries.remove(historyEntries.size() - 1);
            // moveCount drops with each removed entry so the two stay equal for the next undo.
            moveCount--;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Settings are loaded first so dealNewGame reads the current timer and hand settings.
        loadCardPreferences();
        // The leaderboard ids are set before restoreGame loads rankings with them.
        timeLeaderboardId = "YOUR_TIME_LEADERBOARD_ID";
        scoreLeaderboardId = "YOUR_SCORE_LEADERBOARD_ID";
        totalScoreLeaderboardId = "YOUR_TOTAL_SCORE_LEADERBOARD_ID";
        SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
        // Reference comparison to the "" default, as in restoreGame: a saved game is restored,
        // otherwise a new one is dealt.
        if (prefs.getString(saveKey, "") != "") {
            restoreGame();
            // After a restore the layout is recomputed and the cards moved to it, then the timer
            // resumes from the restored elapsedSeconds, which restartTimer does not reset.
            updateScreenSize(true);
            restartTimer();
        } else {
            dealNewGame();
        }
        updateLeaderboards();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The game is saved before the parent detaches the view, so leaving the screen keeps the
        // game in progress.
        saveGame();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In a layout editor there is no activity state to draw, so only the parent's drawing
        // runs.
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
        // Any exception while drawing is swallowed, so a failing frame may be drawn only in part.
        try {
            paint.setTypeface(activity.cardRenderer.defaultTypeface);
            // The score box is sized from a four-digit sample so its width does not change as the
            // score changes.
            String scoreSample = activity.getString(R.string.id_Score) + ": 0000";
            paint.setTextSize((float) ((int) (((float) viewWidth) * 0.05f)));
            paint.getTextBounds(scoreSample, 0, scoreSample.length(), textBounds);
            tempRectF.set(textBounds);
            tempRectF.left = (float) (boardLeft + ((int) (((float) viewHeight) * 0.005f)));
            tempRectF.top = (float) (boardTop + ((int) (((float) viewWidth) * 0.005f)));
            tempRectF.right = tempRectF.left + ((float) (Math.abs(textBounds.width()) + ((int) (((float) textBounds.height()) * 0.4f))));
            tempRectF.bottom = tempRectF.top + ((float) (Math.abs(textBounds.height()) + ((int) (((float) textBounds.height()) * 0.5f))));
            // lineHeight and textY are kept so the moves box matches the score box's height and
            // text baseline.
            int lineHeight = (int) tempRectF.height();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(170, 255, 255, 255));
            canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(170, 10, 10, 10));
            paint.setStrokeWidth(0.003f * ((float) Math.min(boundsRect.width(), boundsRect.height())));
            canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
            paint.setTextSize((float) ((int) (((float) viewWidth) * 0.05f)));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(170, 10, 10, 10));
            String text = activity.getString(R.string.id_Score) + ":";
            paint.getTextBounds(text, 0, text.length(), textBounds);
            int textY = (int) ((tempRectF.top + (tempRectF.height() / 2.0f)) + ((float) (textBounds.height() / 2)));
            canvas.drawText(text, tempRectF.left + (tempRectF.width() * 0.03f), (tempRectF.top + (tempRectF.height() / 2.0f)) + ((float) (textBounds.height() / 2)), paint);
            text = Integer.toString(gameScore);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // The score is right-aligned, 5% of the box width in from its right edge.
            canvas.drawText(text, (tempRectF.right - (tempRectF.width() * 0.05f)) - ((float) textBounds.width()), (tempRectF.top + (tempRectF.height() / 2.0f)) + ((float) (textBounds.height() / 2)), paint);
            if (gameVariant < 2) {
                String movesSample = activity.getString(R.string.id_moves) + ": 000";
                paint.setTextSize((float) ((int) (((float) viewWidth) * 0.05f)));
                paint.getTextBounds(movesSample, 0, movesSample.length(), textBounds);
                tempRectF.set(textBounds);
                // The moves box is right-aligned with the board's right edge, a tenth of the text
                // height in from it.
                tempRectF.left = ((float) ((boardLeft + viewWidth) - textBounds.width())) - ((float) ((int) (((float) textBounds.height()) * 0.1f)));
                tempRectF.top = (float) (boardTop + ((int) (((float) viewWidth) * 0.005f)));
                tempRectF.right = tempRectF.left + ((float) Math.abs(textBounds.width()));
                tempRectF.bottom = tempRectF.top + ((float) lineHeight);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(170, 255, 255, 255));
                canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(170, 10, 10, 10));
                paint.setStrokeWidth(0.003f * ((float) Math.min(boundsRect.width(), boundsRect.height())));
                canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
                paint.setTextSize((float) ((int) (((float) viewWidth) * 0.05f)));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(170, 10, 10, 10));
                text = activity.getString(R.string.id_moves) + ":";
                paint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.drawText(text, tempRectF.left + (tempRectF.width() * 0.03f), (float) textY, paint);
                text = Integer.toString(moveCount);
                paint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.drawText(text, (tempRectF.right - (tempRectF.width() * 0.04f)) - ((float) textBounds.width()), (tempRectF.top + (tempRectF.height() / 2.0f)) + ((float) (textBounds.height() / 2)), paint);
            }
            // The stock is drawn at its layout bounds.
            stock.bounds.copyTo(tempRectF);
            paint.setStyle(Paint.Style.FILL);
            // Draw the stock as a slightly offset stack whose depth follows the number of cards left
            if (stock.size() < 30) {
                float delta = stock.bounds.width() / 10 / 24.0f;
                for (int i = stock.size() - 1; i >= 0; i--) {
                    paint.setColor(Color.argb(255, i + 150, i + 150, i + 150));
                    altRectF.set(tempRectF);
                    altRectF.right -= ((float) i) * delta;
                    altRectF.bottom += ((float) i) * delta;
                    altRectF.left -= ((float) i) * delta;
                    altRectF.top += ((float) i) * delta;
                    paint.setColor(Color.argb(255, i + 150, i + 150, i + 150));
                    canvas.drawRoundRect(altRectF, altRectF.width() * 0.1f, altRectF.width() * 0.1f, paint);
                    paint.setColor(Color.argb(255, i + 100, i + 100, i + 100));
                    canvas.drawLine(altRectF.left, altRectF.top + (altRectF.height() * 0.05f), altRectF.left, altRectF.bottom - (altRectF.height() * 0.05f), paint);
                    paint.setColor(Color.argb(255, i + 200, i + 200, i + 200));
                    canvas.drawLine(altRectF.left + (altRectF.width() * 0.05f), altRectF.bottom, altRectF.right - (altRectF.width() * 0.05f), altRectF.bottom, paint);
                }
            }
            // The stock slot is painted over the layers at the stock's own bounds.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(170, 255, 255, 255));
            canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(100, 10, 10, 10));
            paint.setStrokeWidth(0.003f * ((float) Math.min(boundsRect.width(), boundsRect.height())));
            canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
            if (stock.size() > 0) {
                if (stock.size() == 1) {
                    activity.cardRenderer.drawCardBack(canvas, tempRectF, stock.get(stock.size() - 1), true);
                } else {
                    activity.cardRenderer.drawCardBack(canvas, tempRectF, stock.get(stock.size() - 1), false);
                }
            } else {
                // An empty stock shows the glyph "r" from the rank typeface, centered in the slot.
                paint.setTypeface(activity.cardRenderer.rankTypeface);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(tempRectF.width() * 1.0f);
                paint.getTextBounds("r", 0, 1, textBounds);
                paint.setColor(Color.argb(100, 10, 10, 10));
                canvas.drawText("r", (tempRectF.left + (tempRectF.width() / 2.0f)) - ((float) (textBounds.width() / 2)), tempRectF.bottom - ((tempRectF.height() / 2.0f) - ((float) (textBounds.height() / 2))), paint);
                paint.setTypeface(null);
            }
            paint.setTypeface(activity.cardRenderer.rankTypeface);
            tempRectF.set((float) waste.bounds.left, (float) waste.bounds.top, (float) waste.bounds.right, (float) waste.bounds.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(170, 255, 255, 255));
            canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.03f, tempRectF.width() * 0.03f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(100, 10, 10, 10));
            paint.setStrokeWidth(0.003f * ((float) Math.min(boundsRect.width(), boundsRect.height())));
            canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.03f, tempRectF.width() * 0.03f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(tempRectF.width() * 0.74f);
            paint.setColor(Color.argb(100, 10, 10, 10));
            // Every waste card is drawn face up, each fanStep to the right of the one below.
            for (int j = 0; j < waste.size(); j++) {
                if (waste.size() > 0) {
                    boundsRect.set(waste.bounds.left + (waste.fanStep * j), waste.bounds.top, waste.bounds.right + (waste.fanStep * j), waste.bounds.bottom);
                    activity.cardRenderer.drawCardByStyle(canvas, boundsRect, waste.get(j), true);
                }
            }
            paint.setTypeface(null);
            for (int i = 0; i < tableau.size(); i++) {
                // An empty column is drawn as a slot at its bounds.
                tableau.get(i).bounds.copyTo(tempRectF);
                if (tableau.get(i).size() == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(170, 255, 255, 255));
                    canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.argb(100, 10, 10, 10));
                    paint.setStrokeWidth(0.003f * ((float) Math.min(boundsRect.width(), boundsRect.height())));
                    canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    for (int j2 = 0; j2 < tableau.get(i).size(); j2++) {
                        // Each card is drawn at its own startX and startY rather than at the
                        // column's bounds, so moved or repositioned cards show where they are.
                        boundsRect.set(tableau.get(i).get(j2).startX, tableau.get(i).get(j2).startY, tableau.get(i).get(j2).width + tableau.get(i).get(j2).startX, tableau.get(i).get(j2).startY + tableau.get(i).get(j2).height);
                        // Cards with animating set to 1 are skipped here.
                        if (tableau.get(i).get(j2).animating != 1) {
                            if (tableau.get(i).get(j2).getState() == 1) {
                                activity.cardRenderer.drawCardByStyle(canvas, boundsRect, tableau.get(i).get(j2), true);
                            } else {
                                activity.cardRenderer.drawCardBack(canvas, boundsRect, tableau.get(i).get(j2), true);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it does not leave the game.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Win check run after every move. It fires once per game, guarded by winHandled, when all 52
     * cards are on the waste.
     */
    @Override
    public Boolean checkWin() {
        // The win is detected only when all 52 cards are on the waste.
        if (waste.size() == 52) {
            if (winHandled) {
                return Boolean.valueOf(false);
            }
            winHandled = true;
            // Counts the win and adds 1 to the total-score leaderboard.
            activity.incrementGameStat(gameIndex, "RANDOM_WIN");
            saveLeaderboardScore(totalScoreLeaderboardId, 1);
            // The timer is stopped so elapsedSeconds stays fixed.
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
            if (gameVariant == 0) {
                // Only variant 0 updates the stored best score, and only when the new score is
                // higher.
                if (activity.getGameStat(gameIndex, "RANDOM_BESTSCORE") < overlay.score) {
                    activity.setGameStat(gameIndex, "RANDOM_BESTSCORE", overlay.score);
                    overlay.scoreBest = true;
                }
            }
            // With no bonus, the total equals the game score.
            overlay.bonus = 0;
            overlay.totalScore = overlay.score + overlay.bonus;
            if (gameVariant == 0) {
                if (activity.getGameStat(gameIndex, "RANDOM_BESTTOTALSCORE") < overlay.totalScore) {
                    activity.setGameStat(gameIndex, "RANDOM_BESTTOTALSCORE", overlay.totalScore);
                    overlay.totalScoreBest = true;
                }
            }
            saveLeaderboardScore(scoreLeaderboardId, (long) overlay.totalScore);
            // The time leaderboard gets milliseconds, and only in timer mode with more than 10
            // seconds: 95 seconds is saved as 95000.
            if (timerMode == 1 && elapsedSeconds > 10) {
                saveLeaderboardScore(timeLeaderboardId, (long) (elapsedSeconds * 1000));
            }
            overlay.seconds = elapsedSeconds;
            if (timerMode == 1 && gameVariant < 2) {
                if (gameVariant == 0) {
                    // A stored best time of 0 counts as unset, so the first timed win always sets
                    // it.
                    if (activity.getGameStat(gameIndex, "RANDOM_BESTTIME") > overlay.seconds || activity.getGameStat(gameIndex, "RANDOM_BESTTIME") == 0) {
                        activity.setGameStat(gameIndex, "RANDOM_BESTTIME", overlay.seconds);
                        overlay.timeBest = true;
                    }
                }
            }
            recordWin(overlay.totalScore);
            ((GameActivity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setContentView(overlay);
                    deleteSavedGame();
                }
            });
        }
        // Returns true only on the call that handles the win; later calls with a full waste return
        // false from the guard above.
        return Boolean.valueOf(waste.size() == 52);
    }

    public void showNextGameNotice() {
        showToast(activity.getString(R.string.id_changesnewgame));
    }

    @Override
    public void showHint() {
        int i;
        // The first resting column whose top card fits is shown as a hint: it is turned face up
        // and animated toward the waste with no target pile, and no history entry is made, so
        // neither pile changes here.
        for (i = 0; i < tableau.size(); i++) {
            if (!tableau.get(i).hasAnimatingCards()) {
                if (tableau.get(i).size() > 0) {
                    CardAnimator c = tableau.get(i).get(tableau.get(i).size() - 1);
                    if (waste.size() > 0 && (activity.cardRenderer.rankList.indexOf(waste.get(waste.size() - 1).rank) == activity.cardRenderer.rankList.indexOf(c.rank) - 1 || activity.cardRenderer.rankList.indexOf(waste.get(waste.size() - 1).rank) == activity.cardRenderer.rankList.indexOf(c.rank) + 1 || waste.get(waste.size() - 1).rank.equalsIgnoreCase("A") && c.rank.equalsIgnoreCase("K") || waste.get(waste.size() - 1).rank.equalsIgnoreCase("K") && c.rank.equalsIgnoreCase("A"))) {
                        c.setState(1, false);
                        c.animateTo(waste.bounds.left + (waste.size() * waste.fanStep), waste.bounds.top, null, false, false, 1, 1000);
                        return;
                    }
                }
            }
        }
        // When no column move fits, the stock's top card is animated as the hint, with the same
        // 300 ms input block as a stock tap.
        if (stock.hasAnimatingCards() || stock.size() <= 0 || !inputEnabled) {
            return;
        }
        inputEnabled = false;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEnabled = true;
            }
        }, 300);
        stock.get(stock.size() - 1).animateTo(waste.bounds.left + (waste.size() * waste.fanStep), waste.bounds.top, null, false, false, 1, 1000);
        stock.active = true;
    }

    public SolitaireView(Context context) {
        super(context);
        // init runs at construction, so saveKey and the settings items exist before
        // onAttachedToWindow uses them.
        init(context);
    }
}
