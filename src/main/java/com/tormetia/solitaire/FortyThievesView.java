/*
 * Runs a two-deck Forty Thieves solitaire board as a custom Android view. dealNewGame rebuilds
 * every pile through deal, and a background thread then animates forty stock cards onto ten
 * tableau piles while input is disabled. Taps, drags and drops move cards between stock, waste,
 * tableau and eight foundations; each accepted move goes through recordMove, which pushes a
 * ScoreRecord, updates gameScore and moveCount, and checks for a win. undoMove pops those records
 * and finds the piles again by UUID, so history still matches piles rebuilt from a save. saveGame
 * and restoreGame serialize piles, history and counters in one fixed order into shared
 * preferences, and the window attach and detach callbacks drive restore and save.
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
import android.view.View;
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
 * Forty Thieves solitaire board: two shuffled decks, eight foundations, ten tableau piles, a stock
 * and a waste. Every move goes into historyEntries so it can be undone.
 */
public class FortyThievesView extends GameLayout {

    /**
     * Appended to saveKey to form the preferences key of the saved game, so with the saveKey set
     * in init the key is "fortythieves1" followed by "1".
     */
    public int gameId = 1;

    /**
     * Working pile used only inside deal: it gets two copies of each renderer card, is shuffled,
     * is moved into the stock and is then emptied again.
     */
    public final CardPile deck = new CardPile(0, 0);
    /**
     * Eight piles after deal. Both deal and restoreGame replace this list, so code must not keep a
     * reference to an older list across a new deal or a restore.
     */
    public ArrayList<CardPile> foundations = new ArrayList<>();
    /**
     * Ten piles after deal. Like foundations, it is replaced wholesale by deal and restoreGame.
     */
    public ArrayList<CardPile> tableau = new ArrayList<>();
    /**
     * restoreGame reassigns stock and waste, so undo records identify them by uuid through
     * findPile rather than by object reference.
     */
    public CardPile stock = new CardPile(3, 0);
    public CardPile waste = new CardPile(4, 2);
    /**
     * Temporary list that onDraw fills with the waste cards it is about to paint. It is cleared
     * before and after each use.
     */
    public CardPile scratch = new CardPile(0, 0);

    /**
     * init runs right after the base constructor and registers the settings that isLeftHanded,
     * isAutoMove and isTimerMode read by index.
     */
    public FortyThievesView(Context context) {
        super(context);
        init(context);
    }



    /**
     * Maps a pile UUID stored in a ScoreRecord back to a live pile, checking stock, waste, each
     * tableau pile and then each foundation. It returns null when nothing matches, and undoMove
     * then leaves the record untouched. The deck and scratch piles are never searched.
     */
    public CardPile findPile(UUID uid) {
        if (stock.uuid.compareTo(uid)==0) return stock;
        if (waste.uuid.compareTo(uid)==0) return waste;
        for (int i=0;i<tableau.size();i++) {
            if (tableau.get(i).uuid.compareTo(uid)==0) {
                return tableau.get(i);
            }
        }
        for (int i=0;i<foundations.size();i++) {
            if (foundations.get(i).uuid.compareTo(uid)==0) {
                return foundations.get(i);
            }
        }
        return null;
    }

    /**
     * gameVariant is set to 0 before the deal, so dealNewGame counts the game as RANDOM_STARTED.
     */
    @Override
    public void startNewGame() {
        super.startNewGame();
        gameVariant = 0;
        dealNewGame();
    }

    /**
     * Drop of a dragged run. A tableau pile accepts it when the pile is empty or its top card is
     * one rank above the run's first card in the same suit. A foundation accepts only a
     * single card: an ace onto an empty pile, or a card with the same cardId as the pile's base
     * that is one rank above the current top.
     */
    @Override
    public void onDrop(int x, int y) {
        // Tableau piles are tried first. When a pile contains the drop point but its rule fails,
        // the loop moves on to the next pile and then to the foundations.
        for (int i=0;i<tableau.size();i++ ) {
            if (tableau.get(i).bounds.contains(x,y)) {
                // cardId equality is the suit match. The pile's top rank must sit exactly one
                // place after the run's first rank in rankList. For example, if rankList holds "9"
                // just before "10", a run starting with a 9 is accepted on a 10 with the same
                // cardId.
                if (tableau.get(i).size()>0 && tableau.get(i).get(tableau.get(i).size() - 1).cardId == dragView.cards.get(0).cardId && activity.cardRenderer.rankList.indexOf(tableau.get(i).get(tableau.get(i).size() - 1).rank) == activity.cardRenderer.rankList.indexOf(dragView.cards.get(0).rank) + 1) {
                    tableau.get(i).appendPile(dragView.cards);
                    // When the card left on top of the source pile is face down (state 0), it is
                    // turned up here, and the record gets turned = 1 so undo can turn it back
                    // down.
                    if (( (dragView.sourcePile.size()>0) && (dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0) )) {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        // selected = 1 makes undo take the run back in its original order, and
                        // state 1 keeps the cards face up. Tableau moves score no points.
                        recordMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),1,1,1,0);
                    } else {
                        recordMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),0,1,1,0);
                    }
                    // The drag list is emptied first because its cards now belong to the target
                    // pile. Removing the drag view and setting the field to null then ends the
                    // drag.
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
                else if (tableau.get(i).size()==0) {
                    // This branch repeats the matching-rank branch above, including the face-up
                    // turn of the exposed source card.
                    tableau.get(i).appendPile(dragView.cards);
                    if (( (dragView.sourcePile.size()>0) && (dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0) )) {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        recordMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),1,1,1,0);
                    } else {
                        recordMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),0,1,1,0);
                    }
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
            }
        }
        // Foundations are considered only when exactly one card is being dragged. A longer run
        // that misses every tableau rule leaves the method without any change.
        for (int i=0;i<foundations.size();i++) {
            if (foundations.get(i).bounds.contains(x,y) && dragView.cards.size()==1) {
                // Only an ace can start an empty foundation.
                if ((foundations.get(i).size() == 0 && dragView.cards.get(0).rank.equalsIgnoreCase("A"))) {
                    // Every foundation card scores 5, and a king scores 65. In this branch the
                    // card is an ace, so the award is always 5.
                    int points = 5;
                    if (dragView.cards.get(0).rank.equalsIgnoreCase("K")) points = 5+60;
                    foundations.get(i).addCard(dragView.cards.get(0));
                    if (( (dragView.sourcePile.size()>0) && (dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0) )) {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        // selected = 0 and a count of 1 make undo take the single card back off
                        // the foundation top.
                        recordMove(dragView.sourcePile,foundations.get(i),dragView.cards.size(),1,0,1,points);
                    } else {
                        recordMove(dragView.sourcePile,foundations.get(i),dragView.cards.size(),0,0,1,points);
                    }
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
                else if (foundations.get(i).size()>0 && dragView.cards.get(0).cardId == foundations.get(i).get(0).cardId && activity.cardRenderer.rankList.indexOf(foundations.get(i).get(foundations.get(i).size() - 1).rank) == activity.cardRenderer.rankList.indexOf(dragView.cards.get(0).rank) - 1) {
                    // Same scoring as the ace branch: completing a foundation with its king scores
                    // 5 + 60.
                    int points = 5;
                    if (dragView.cards.get(0).rank.equalsIgnoreCase("K")) points = 5+60;
                    foundations.get(i).addCard(dragView.cards.get(0));
                    if (( (dragView.sourcePile.size()>0) && (dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0) )) {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        recordMove(dragView.sourcePile,foundations.get(i),dragView.cards.size(),1,0,1,points);
                    } else {
                        recordMove(dragView.sourcePile,foundations.get(i),dragView.cards.size(),0,0,1,points);
                    }
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
            }
        }
    }

    @Override
    public void init(Context ctx) {
        super.init(ctx);
        // saveKey must be set before any save, restore or delete, because all of them build their
        // preferences key from it.
        saveKey = "fortythieves1";
        // Two icon codes are added to the menu bar, and dealNewGame later resets iconCount to this
        // same value after removing a "q" icon.
        menuView.iconCount = 5;
        menuView.iconCodes.add("i");
        menuView.iconCodes.add("e");

        // Settings are read by position: index 0 is left-handed, 1 is auto move and 2 is the
        // timer. Adding an item before these would shift every isX method and the saved
        // preferences. The defaults here (0, 1, 1) match the defaults in loadCardPreferences.
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size() - 1).label = activity.getString(R.string.id_LeftHanded);
        settingsItems.get(settingsItems.size() - 1).kind = 1;
        settingsItems.get(settingsItems.size() - 1).mode = 2;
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
        // buildMenuItems runs after all three settings have been added, so the menu includes them.
        buildMenuItems();

        // On KitKat and later, getRealMetrics reports the full display including system bars.
        // Older versions fall back to getMetrics.
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        // Orientation mode 1 gives the board the whole screen. Any other mode keeps the middle
        // four sixths with a one-sixth margin on each side; for example, a 1800-pixel-wide display
        // gives viewWidth 1200 and boardLeft 300.
        if (activity.getOrientationMode() == 1) {
            viewWidth    = dm.widthPixels;
            viewHeight   = dm.heightPixels;
            boardLeft  = 0;
            boardTop   = 0;
        } else {
            viewWidth    = dm.widthPixels * 4 / 6;
            viewHeight   = dm.heightPixels;
            boardLeft  = dm.widthPixels * 1 / 6;
            boardTop   = 0;
        }
        invalidate();
    }

    /**
     * Pushes one undo record and adds its points to the score: count cards moved from source to
     * destination, turned is 1 when the card left on top of source was turned up, selected picks
     * the undo order, state is the face state restored on undo, and points go to the score (extra).
     */
    public void recordMove(CardPile source, CardPile destination, int count, int turned, int selected, int state, int points) {
        // ScoreRecord fields are reused for undo data. ownerId holds the source uuid, gameId the
        // destination uuid, kind the card count, mode the turned flag and optionCount the face
        // state; undoMove reads them back under these same names.
        ScoreRecord srec = new ScoreRecord();
        srec.ownerId = source.uuid;
        srec.gameId = destination.uuid;
        srec.kind = count;
        srec.mode = turned;
        srec.selected = selected;
        // a penalty never takes the score below zero
        if (points<0) {
            // Negative points are clamped to the current score, so a penalty of -20 at score 7
            // records -7. That way an undo restores the exact amount that was taken.
            points = Math.max(points,0-gameScore);
        }
        srec.extra = points;
        srec.optionCount = state;
        // The record is pushed before the score and move count change, so a win detected by
        // checkWin sees the final score and move count.
        historyEntries.add(srec);
        // The move count goes up only after the record is added. This keeps moveCount equal to
        // historyEntries.size(), which undoMove depends on.
        gameScore+=srec.extra;
        moveCount++;
        // checkWin runs after every move, so the move that places the 104th foundation card ends
        // the game at once.
        checkWin();
    }

    @Override
    public void updateScreenSize(boolean fromStart) {
        super.updateScreenSize(fromStart);
        if (activity.getOrientationMode() == 1) {
            viewWidth    = activity.cardRenderer.screenWidth;
            viewHeight   = activity.cardRenderer.screenHeight;
            boardLeft  = 0;
            boardTop   = 0;
        } else {
            viewWidth    = activity.cardRenderer.screenWidth * 4 / 6;
            viewHeight   = activity.cardRenderer.screenHeight;
            boardLeft  = activity.cardRenderer.screenWidth * 1 / 6;
            boardTop   = 0;
        }
        // Uses the same card-size formula as dealNewGame.
        cardWidth = (int)((float)(viewWidth-((int)((float)viewHeight * 0.003f) * 10))/(float)10);
        cardHeight =  (int)((float)cardWidth * 1.35f);

        // Template cards get the new size too, so cards copied from them in a later deal start at
        // the current size.
        for (int i = 0; i < CardRenderer.deck.size(); i++) {
            activity.cardRenderer.deck.get(i).width = cardWidth;
            activity.cardRenderer.deck.get(i).height = cardHeight;
        }
        for (int i = 0; i < foundations.size(); i++) {
            int left = -1;
            int top = -1;
            // Right-handed, foundation i sits in column i from the left. Left-handed, the
            // foundations start two columns in and run in reverse, so foundation 0 lands in column
            // 9 and columns 0 and 1 are left for the stock and waste.
            if (isLeftHanded()==1) {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * 2) + (cardWidth * 2) + ((int) ((float) viewHeight * 0.003f) * (foundations.size() - 1 - i)) + (cardWidth * (foundations.size() - 1 - i));
            } else {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * i) + (cardWidth * i);
            }
            // Foundations sit 6.5% of view height below the board top, slightly above the stock
            // and waste row at 6.6%.
            top = boardTop + (int)(viewHeight * 0.065f);
            foundations.get(i).reposition(left,top,cardWidth,cardHeight);
        }
        int left = -1;
        int top = -1;
        // The stock takes the far column on the player's dominant side: column 0 when left-handed
        // and column 9 otherwise.
        if (isLeftHanded()==1) {
            left = boardLeft + (int) (viewHeight * 0.0025f);
        } else {
            left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * 9) + (cardWidth * 9);
        }
        top = boardTop + (int)(viewHeight * 0.066f);
        stock.reposition(left,top,cardWidth,cardHeight);
        left = -1;
        top = -1;
        // The waste is placed one gap away from the stock, toward the middle of the board, so it
        // lands in column 1 or column 8.
        if (isLeftHanded()==1) {
            left = stock.bounds.right + (int) (viewHeight * 0.003f);
        } else {
            left = stock.bounds.left - (int) (viewHeight * 0.003f) - cardWidth;
        }
        top = boardTop + (int)(viewHeight * 0.066f);
        waste.reposition(left,top,cardWidth,cardHeight);

        for (int i = 0; i < tableau.size(); i++) {
            // Face-up overlap is 30% of card height in orientation mode 1 and 25% otherwise. The
            // tight step is 2% of view height.
            if (activity.getOrientationMode() == 1) {
                tableau.get(i).fanStep = (int) (cardHeight * 0.30f);
            } else {
                tableau.get(i).fanStep = (int) (cardHeight * 0.25f);
            }
            tableau.get(i).tightStep = (int) (viewHeight * 0.02f);
            left = -1;
            top = -1;
            // Tableau columns mirror for left-handed play. Pile 0 moves from column 0 to column 9.
            if (isLeftHanded()==1) {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * (tableau.size()-1-i)) + (cardWidth * (tableau.size()-1-i));
            } else {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * i) + (cardWidth * i);
            }
            // The tableau starts 2% of view height below the stock's bottom edge, so stock bounds
            // must be set before this loop runs.
            top = stock.bounds.bottom + (int)(viewHeight * 0.02f);
            tableau.get(i).reposition(left,top,cardWidth,cardHeight);
        }
    }

    @Override
    public void restart() {
        // Undoing every record puts each card back in its dealt position. Each undo also deducts a
        // point, floored at zero.
        super.restart();
        while ((historyEntries.size()>0)) {
            undoMove();
        }
        // With elapsedSeconds at -1, the first tick after the timer restarts shows 0.
        elapsedSeconds = -1;
    }

    @Override
    public void onBarIconTapped(int type) {
        // The base class handles every icon type first. This class adds type 3 for a hint and type
        // 4 for a single undo.
        super.onBarIconTapped(type);

        switch (type) {
            case 3:
                showHint();
                break;
            case 4:
                undoMove();
                break;
        }
    }

    @Override
    public void onDragStart(int x, int y) {
        int i;
        for (i = 0; i < tableau.size(); i++) {
            if (tableau.get(i).bounds.contains(x, y)) {
                CardAnimator card = tableau.get(i).cardAt(x,y,cardWidth,cardHeight);
                if (tableau.get(i).indexOf(card)==tableau.get(i).size()-1) {
                    CardPile temp = tableau.get(i).splitPile(x, y, cardWidth, cardHeight);
                    if (temp.size() > 0) {
                        dragView = new CardStackView(activity, temp, cardWidth, cardHeight, tableau.get(i).fanStep);
                        // The drag view is placed 10% of a card width up and left of the lifted
                        // cards.
                        dragView.setX(temp.bounds.left-(cardWidth*0.1f));
                        dragView.setY(temp.bounds.top-(cardWidth*0.1f));
                        // sourcePile is what onDrop uses to turn up the newly exposed card and to
                        // record where the cards came from.
                        dragView.sourcePile = tableau.get(i);
                        addView(dragView);
                    }
                }
                // The method returns as soon as a tableau pile contains the touch point, even when
                // no drag started, so a waste pile under it would never be checked.
                return;
            }
        }

        if (waste.bounds.contains(x,y)) {
            CardAnimator card = waste.cardAt(x,y,cardWidth,cardHeight);
            if (waste.indexOf(card)==waste.size()-1) {
                CardPile temp = waste.splitPile(x, y, cardWidth, cardHeight);
                if (temp.size() > 0) {
                    dragView = new CardStackView(activity, temp, cardWidth, cardHeight, waste.fanStep);
                    dragView.setX(temp.bounds.left-(cardWidth*0.1f));
                    dragView.setY(temp.bounds.top-(cardWidth*0.1f));
                    dragView.sourcePile = waste;
                    addView(dragView);
                }
            }
        } else {
            // A touch outside every tableau pile and the waste only redraws the board.
            invalidate();
        }
    }

    /**
     * Rebuilds all piles for a fresh game. It creates eight empty foundations and ten empty
     * tableau piles, fills the stock with two shuffled copies of the renderer deck, empties the
     * waste and sets every pile's bounds from the current card size.
     */
    public void deal() {
        int i;
        int left,top;
        foundations.clear();
        // Each new CardPile(1,0) starts empty, and only its bounds are set in the loop below.
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        for (i = 0; i < foundations.size(); i++) {
            left = -1;
            top = -1;
            // These offsets match updateScreenSize, so a later relayout does not move the piles.
            if (isLeftHanded()==1) {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * 2) + (cardWidth * 2) + ((int) ((float) viewHeight * 0.003f) * (foundations.size() - 1 - i)) + (cardWidth * (foundations.size() - 1 - i));
            } else {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * i) + (cardWidth * i);
            }
            top = boardTop + (int)(viewHeight * 0.065f);
            foundations.get(i).bounds.set(left, top, left + cardWidth, top + cardHeight);
        }

        tableau.clear();
        // Each of the ten tableau piles is created empty here and filled by the dealing thread
        // started in dealNewGame.
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));

        // Template cards are reset to the origin at the current card size before being copied into
        // the deck.
        for (i =0; i<activity.cardRenderer.deck.size(); i++) {
            activity.cardRenderer.deck.get(i).startX = 0;
            activity.cardRenderer.deck.get(i).startY = 0;
            activity.cardRenderer.deck.get(i).width = cardWidth;
            activity.cardRenderer.deck.get(i).height = cardHeight;
        }

        // two full decks
        deck.clear();
        for (i=0;i<activity.cardRenderer.deck.size();i++) {
            deck.addCard(activity.cardRenderer.deck.get(i).copy());
            deck.addCard(activity.cardRenderer.deck.get(i).copy());
        }
        // The two shuffles use Collections.shuffle's default random source. A second pass does not
        // change how cards are distributed.
        Collections.shuffle(deck);
        Collections.shuffle(deck);
        stock.clear();
        stock.appendPile(deck);
        // The deck is emptied once its cards are in the stock, so the same cards are not held by
        // two piles.
        deck.clear();
        left = -1;
        top = -1;
        if (isLeftHanded()==1) {
            left = boardLeft + (int) (viewHeight * 0.0025f) ;
        } else {
            left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float) viewHeight * 0.003f) * 9) + (cardWidth * 9);
        }
        top = boardTop + (int)(viewHeight * 0.066f);
        stock.bounds.set(left, top, left + cardWidth, top + cardHeight);
        // Every stock card starts face down at the stock position and at the current card size.
        for (i=0;i<stock.size();i++) {
            stock.get(i).setState(0,false);
            stock.get(i).startX = left;
            stock.get(i).startY = top;
            stock.get(i).width = cardWidth;
            stock.get(i).height = cardHeight;
        }
        waste.clear();
        left = -1;
        top = -1;
        if (isLeftHanded()==1) {
            left = stock.bounds.right + (int) (viewHeight * 0.003f);
        } else {
            left = stock.bounds.left - (int) (viewHeight * 0.003f) - cardWidth;
        }
        top = boardTop + (int)(viewHeight * 0.066f);
        waste.bounds.set(left, top, left + cardWidth, top + cardHeight);

        // Tableau piles get only their bounds and fan steps here. The cards arrive afterwards
        // through the dealing thread.
        for (i = 0; i < tableau.size(); i++) {
            left = -1;
            top = -1;
            if (isLeftHanded()==1) {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float)viewHeight * 0.003f) * (tableau.size()-1-i)) + (cardWidth * (tableau.size()-1-i));
            } else {
                left = boardLeft + (int) (viewHeight * 0.0025f) + ((int) ((float)viewHeight * 0.003f) * i) + (cardWidth * i);
            }
            top = stock.bounds.bottom + (int)(viewHeight * 0.02f);
            tableau.get(i).bounds.set(left, top, left + cardWidth, top + cardHeight);
            if (activity.getOrientationMode() == 1) {
                tableau.get(i).fanStep = (int) (cardHeight * 0.30f);
            } else {
                tableau.get(i).fanStep = (int) (cardHeight * 0.25f);
            }
            tableau.get(i).tightStep = (int) (viewHeight * 0.02f);
        }
    }

    @Override
    public void onSettingChanged(int action) {
        // Action 0 lays the board out again. Action 2 shows a notice that the change takes effect
        // in the next game. Every change, including other actions, is then saved to preferences.
        super.onSettingChanged(action);

        switch (action) {
            case 0:
                updateScreenSize(false);
                break;
            case 2:
                showNextGameNotice();
                break;
        }
        saveCardPreferences();
    }

    @Override
    public void onTapEvent(int x, int y) {
        int i, m;

        // Taps are ignored while any card is in flight, so two moves never overlap.
        if (activity.movingCards.size()>0) return;
        for (i = 0; i < tableau.size(); i++) {
            // Tableau taps act only when auto move is on and the pile has no card still animating.
            if ( (isAutoMove()==1) && (tableau.get(i).hasAnimatingCards()==false) && (tableau.get(i).size()>0) && (tableau.get(i).bounds.contains(x, y))) {
                // inputEnabled works as a 300 ms lock: a second tap inside that window returns
                // immediately, and the posted runnable reopens input.
                if (inputEnabled==false) return;
                inputEnabled = false;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputEnabled = true;
                    }
                }, 300);

                CardAnimator card = tableau.get(i).cardAt(x,y,cardWidth,cardHeight);
                // Only the top card of the pile qualifies, because its index must be at least size
                // minus one.
                if (card!=null && tableau.get(i).indexOf(card)>=tableau.get(i).size()-1) {
                    for (m=0;m<foundations.size();m++) {
                        if ((foundations.get(m).size()==0 && tableau.get(i).get(tableau.get(i).size()-1).rank.equalsIgnoreCase("A"))
                                || (foundations.get(m).size()>0 && foundations.get(m).get(foundations.get(m).size()-1).cardId == tableau.get(i).get(tableau.get(i).size()-1).cardId && activity.cardRenderer.rankList.indexOf(foundations.get(m).get(foundations.get(m).size()-1).rank) == activity.cardRenderer.rankList.indexOf(tableau.get(i).get(tableau.get(i).size()-1).rank)-1)) {
                            int left = -1;
                            int top = -1;
                            left = foundations.get(m).bounds.left;
                            top = foundations.get(m).bounds.top;
                            int points = 5;
                            // card is the tapped top card, so a king going to its foundation earns
                            // 65 points.
                            if (card.rank.equalsIgnoreCase("K")) points = 5+60;
                            tableau.get(i).get(tableau.get(i).size()-1).setState(1,false);
                            tableau.get(i).get(tableau.get(i).size()-1).animating = 1;
                            // The card animates toward the foundation, but it is removed from the
                            // tableau right away and recorded with selected 0 and state 1. Undo
                            // therefore puts it back face up.
                            tableau.get(i).get(tableau.get(i).size()-1).animateTo(left, top, foundations.get(m), false, false, 1,300);
                            tableau.get(i).removeCardAt(tableau.get(i).size()-1);
                            recordMove(tableau.get(i),foundations.get(m),1,0,0,1,points);
                            return;
                        }
                    }
                    for (m=0;m<tableau.size();m++) {
                        // Matches a pile whose top card has the same cardId and a rank one place
                        // higher in rankList, skipping the tapped pile itself.
                        if (m != i  && tableau.get(m).size() > 0 && tableau.get(m).get(tableau.get(m).size() - 1).cardId == card.cardId && activity.cardRenderer.rankList.indexOf(tableau.get(m).get(tableau.get(m).size() - 1).rank) == activity.cardRenderer.rankList.indexOf(card.rank) + 1) {
                            int left = -1;
                            int top = -1;
                            left = tableau.get(m).bounds.left;
                            top = tableau.get(m).bounds.top;
                            // The card lands one fan step below the target pile's current top
                            // card.
                            if (tableau.get(m).size() > 0) {
                                left = tableau.get(m).get(tableau.get(m).size() - 1).bounds.left;
                                top = tableau.get(m).get(tableau.get(m).size()-1).bounds.top + tableau.get(m).fanStep;
                            }
                            // The turned flag is worked out before animateMove, while the card
                            // under the tapped one is still in place. It is 1 only when that card
                            // exists and is face down.
                            boolean turned = tableau.get(i).indexOf(card)>0 && tableau.get(i).get(tableau.get(i).indexOf(card)-1).getState()==0;
                            // animateMove reports how many cards it moved, and a move is recorded
                            // only when that count is positive.
                            int count = tableau.get(i).animateMove(x, y, card.startX, card.startY, left, top, tableau.get(m), 1,250);
                            if (count>0) {
                                recordMove(tableau.get(i),tableau.get(m),count,turned ? 1 : 0,1,1,0);
                            }
                            return;

                        }
                    }
                    // Fallback target: the first empty tableau pile other than the tapped one.
                    // Because the pile is empty, the fan-step position below never applies and the
                    // card goes to the pile's bounds.
                    for (m=0;m<tableau.size();m++) {
                        if (m != i  && tableau.get(m).size() == 0) {
                            int left = -1;
                            int top = -1;
                            left = tableau.get(m).bounds.left;
                            top = tableau.get(m).bounds.top;
                            if (tableau.get(m).size() > 0) {
                                left = tableau.get(m).get(tableau.get(m).size() - 1).bounds.left;
                                top = tableau.get(m).get(tableau.get(m).size()-1).bounds.top + tableau.get(m).fanStep;
                            }
                            boolean turned = tableau.get(i).indexOf(card)>0  && tableau.get(i).get(tableau.get(i).indexOf(card)-1).getState()==0;
                            int count = tableau.get(i).animateMove(x, y, card.startX, card.startY, left, top, tableau.get(m), 1,250);
                            if (count>0) {
                                recordMove(tableau.get(i),tableau.get(m),count,turned ? 1 : 0,1,1,0);
                            }
                            return;
                        }
                    }
                    // Nothing fits, so the top card shakes as feedback and nothing is recorded.
                    if (tableau.get(i).indexOf(card)==tableau.get(i).size()-1) {
                        card.shake();
                    }
                    return;
                }
            }
        }

        // Stock taps work whether or not auto move is on, and do nothing when the stock is empty.
        // The waste is never turned back into the stock.
        if ( (stock.hasAnimatingCards()==false) && (stock.bounds.contains(x,y)) && (stock.size()>0)) {
            if (inputEnabled==false) return;
            inputEnabled = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEnabled = true;
                }
            }, 300);
            // stock.active is false only while the card is lifted off and animated, and is set
            // back to true once the move is recorded.
            stock.active = false;
            int left = waste.bounds.left;
            int top = waste.bounds.top;
            stock.get(stock.size()-1).setState(1,false);
            stock.get(stock.size()-1).animating = 1;
            CardAnimator card = stock.get(stock.size() - 1);
            // The turned card leaves the stock before its animation. The record uses state 0, so
            // undo puts it back face down.
            stock.remove(stock.size()-1);
            card.animateTo(left,top,waste,false,false,1,150);
            // selected 0 and state 0 mean undo returns the card from the waste top to the stock
            // face down.
            recordMove(stock,waste,1,0,0,0,0);
            stock.active = true;
            return;
        } else if ((isAutoMove()==1) && (waste.hasAnimatingCards()==false) && (waste.bounds.contains(x,y)) && (waste.size()>0)) {
            if (inputEnabled==false) return;
            inputEnabled = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEnabled = true;
                }
            }, 300);
            // Foundations come first, using the same ace-or-next-rank rule as tableau taps, with 5
            // points per card and 65 for a king.
            for (m=0;m<foundations.size();m++) {
                if ((foundations.get(m).size()==0 && waste.get(waste.size()-1).rank.equalsIgnoreCase("A"))
                        || (foundations.get(m).size()>0 && foundations.get(m).get(foundations.get(m).size()-1).cardId == waste.get(waste.size()-1).cardId && activity.cardRenderer.rankList.indexOf(foundations.get(m).get(foundations.get(m).size()-1).rank) == activity.cardRenderer.rankList.indexOf(waste.get(waste.size()-1).rank)-1)) {
                    int points = 5;
                    if (waste.get(waste.size()-1).rank.equalsIgnoreCase("K")) points = 5+60;
                    int left = -1;
                    int top = -1;
                    left = foundations.get(m).bounds.left;
                    top = foundations.get(m).bounds.top;
                    waste.get(waste.size()-1).setState(1,false);
                    waste.get(waste.size()-1).animating = 1;
                    waste.get(waste.size()-1).animateTo(left, top, foundations.get(m), false, false, 1,300);
                    waste.removeCardAt(waste.size()-1);
                    recordMove(waste,foundations.get(m),1,0,0,1,points);
                    return;
                }
            }
            for (m=0;m<tableau.size();m++) {
                // The && terms bind tighter than ||, so the test reads "empty pile, or a non-empty
                // pile whose top card has the same cardId and is one rank higher". The first pile
                // in order that passes takes the card, so an empty pile early in the row wins over
                // a matching pile later on.
                if ((tableau.get(m).size()==0) || (tableau.get(m).size() > 0) && (tableau.get(m).get(tableau.get(m).size() - 1).cardId == waste.get(waste.size()-1).cardId) && (activity.cardRenderer.rankList.indexOf(tableau.get(m).get(tableau.get(m).size() - 1).rank) == activity.cardRenderer.rankList.indexOf(waste.get(waste.size()-1).rank) + 1)) {
                    int left = -1;
                    int top = -1;
                    left = tableau.get(m).bounds.left;
                    top = tableau.get(m).bounds.top;
                    if (tableau.get(m).size() > 0) {
                        left = tableau.get(m).get(tableau.get(m).size() - 1).bounds.left;
                        top = tableau.get(m).get(tableau.get(m).size()-1).bounds.top + tableau.get(m).fanStep;
                    }
                    waste.get(waste.size()-1).setState(1,false);
                    waste.get(waste.size()-1).animating = 1;
                    waste.get(waste.size()-1).animateTo(left, top, tableau.get(m), false, false, 1,300);
                    waste.removeCardAt(waste.size()-1);
                    // Waste-to-tableau moves score nothing and are undone face up.
                    recordMove(waste,tableau.get(m),1,0,0,1,0);
                    return;
                }
            }
            // No target accepts the waste top, so it shakes.
            waste.get(waste.size()-1).shake();
            return;
        }
    }

    @Override
    public void deleteSavedGame() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(saveKey + Integer.toString(gameId));
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the whole game as a Java-serialized, Base64 string under the "cards" preferences,
     * keyed by saveKey plus gameId. restoreGame must read the fields in exactly this order.
     */
    @Override
    public void saveGame() {
        try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(outstream);

            oos.writeObject(stock);
            oos.writeObject(foundations);
            oos.writeObject(tableau);
            oos.writeObject(waste);
            oos.writeObject(historyEntries);
            oos.writeInt(moveCount);
            oos.writeInt(gameScore);
            oos.writeInt(elapsedSeconds);
            oos.writeInt(gameVariant);
            oos.writeInt(timerMode);

            // Closing the stream flushes buffered object data, so the byte array is complete
            // before it is encoded.
            oos.close();

            // Flag 0 is Base64.DEFAULT, which wraps output lines. Base64.decode in restoreGame
            // accepts that same form.
            String encoded = new String(Base64.encodeToString(outstream.toByteArray(), 0));

            SharedPreferences prefs = this.getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(saveKey + Integer.toString(gameId), encoded);
            // apply writes to disk asynchronously. The in-memory preferences already hold the new
            // string when this call returns.
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public  void reloadCardFaces() {
        for (int i = 0; i < stock.size(); i++) {
            stock.get(i).loadFace(activity);
        }
        for (int i = 0; i < waste.size(); i++) {
            waste.get(i).loadFace(activity);
        }
        for (int a = 0; a < foundations.size(); a++) {
            for (int i = 0; i < foundations.get(a).size(); i++) {
                foundations.get(a).get(i).loadFace(activity);
            }
        }
        for (int a = 0; a < tableau.size(); a++) {
            for (int i = 0; i < tableau.get(a).size(); i++) {
                tableau.get(a).get(i).loadFace(activity);
            }
        }
    }

    @Override
    public void restoreGame() {
        // Settings and the three rankings load before the game, so the leaderboard ids must
        // already be set, as onAttachedToWindow does.
        super.loadCardPreferences();
        loadRankings(timeLeaderboardId);
        loadRankings(scoreLeaderboardId);
        loadRankings(totalScoreLeaderboardId);
        SharedPreferences prefs = this.getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
        String encoded = prefs.getString(saveKey + Integer.toString(gameId), "");
        // When no game is saved, getString returns the "" default and nothing is restored.
        if ( encoded != "") {
            boolean restored = false;
            try {
                byte[] data = Base64.decode(encoded,0);

                // Reads in the same order that saveGame wrote: stock, foundations, tableau, waste
                // and history, then five ints.
                ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(data));

                stock = (CardPile)iis.readObject();
                // Every card read back is attached to the current activity before use.
                for (int i = 0; i < stock.size(); i++) {
                    stock.get(i).attach(activity);
                }
                // The unchecked casts assume the stream holds the lists that saveGame wrote.
                foundations = (ArrayList<CardPile>)iis.readObject();
                for (int a = 0; a < foundations.size(); a++) {
                    for (int i = 0; i < foundations.get(a).size(); i++) {
                        foundations.get(a).get(i).attach(activity);
                    }
                }
                tableau = (ArrayList<CardPile>)iis.readObject();
                for (int a = 0; a < tableau.size(); a++) {
                    for (int i = 0; i < tableau.get(a).size(); i++) {
                        tableau.get(a).get(i).attach(activity);
                    }
                }
                waste = (CardPile)iis.readObject();
                for (int i = 0; i < waste.size(); i++) {
                    waste.get(i).attach(activity);
                }
                historyEntries = (ArrayList<ScoreRecord>)iis.readObject();
                // These five ints come after the objects in the stream, so their order must match
                // the writeInt calls in saveGame.
                moveCount = iis.readInt();
                gameScore = iis.readInt();
                elapsedSeconds = iis.readInt();
                gameVariant = iis.readInt();
                timerMode = iis.readInt();

                iis.close();
                restored = true;
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            } catch (OptionalDataException ode) {
                ode.printStackTrace();
            } catch (StreamCorruptedException sce) {
                sce.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // A save that can't be read is dropped for a new deal.
            if (!restored) dealNewGame();
        }
    }

    @Override
    public void dealNewGame() {
        super.dealNewGame();
        inputEnabled = false;
        gameScore = 0;
        historyEntries.clear();
        moveCount= 0;
        winHandled = false;
        activity.incrementGameStat(gameIndex,"TOTALGAMES");
        if (gameVariant == 0) {
            activity.incrementGameStat(gameIndex,"RANDOM_STARTED");
        }
        // If a "q" icon is on the menu bar it is removed and the icon count goes back to 5.
        if (menuView.iconCodes.indexOf("q")>-1) {
            menuView.iconCodes.remove(menuView.iconCodes.indexOf("q"));
            menuView.iconCount = 5;
            menuView.invalidate();
        }
        // Card size must be set before deal, because deal places every pile from cardWidth and
        // cardHeight.
        cardWidth = (int)((float)(viewWidth-((int)((float)viewHeight * 0.003f) * 10))/(float)10);
        cardHeight =  (int)((float)cardWidth * 1.35f);
        elapsedSeconds = -1;
        // timerMode holds the timer-mode setting as it was when the deal started. elapsedSeconds (-1)
        // holds elapsed seconds; the first timer tick brings it to 0.
        timerMode = isTimerMode();
        // An old timer is cancelled and a visible timer label is reset to 0, so the previous game
        // cannot keep ticking into this one.
        if (timer!=null) {
            if (timerLabel!=null && timerLabel.getVisibility()==View.VISIBLE) {
                timerLabel.seconds = 0;
                timerLabel.invalidate();
            }
            timer.cancel();
            timer = null;
        }
        deal();
        // deals 40 cards row by row onto the tableau, waiting for each row's animation
        new Thread (new Runnable() {
            @Override
            public void run() {
                int ppos;
                int row = -1;
                // Four rows across ten piles deal 40 cards in total.
                int remaining = 40;
                // Only the UI thread takes cards off the stock. This thread reads them, counting
                // down from the top the stock has before the first card is posted.
                final int stockTop = stock.size() - 1;
                CardAnimator ca = null;
                while(remaining>0) {
                    row++;
                    for (ppos = 0;ppos<tableau.size();ppos++) {
                        final int left = tableau.get(ppos).bounds.left;
                        final int top = tableau.get(ppos).bounds.top + (row * tableau.get(ppos).fanStep);
                        // Index stockTop - (40 - remaining) counts down from the original top. For
                        // example, with 104 cards in the stock the dealt indices run from 103 down
                        // to 64, whatever the UI thread has already removed.
                        ca = ((stock.get(stockTop - (40 - remaining))));
                        // active is set to true before the card is posted, and the loop below
                        // waits until it is false again.
                        ca.active = true;
                        remaining -= 1;
                        final CardAnimator card = ca;
                        final int pile = ppos;
                        ((GameActivity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stock.removeCardAt(stock.size() - 1);
                                card.setState(1,false);
                                // Animation time rises by 30 ms per column, from 60 ms for pile 0
                                // to 330 ms for pile 9, so each row lands left to right. Each row
                                // sits one fan step lower than the one before.
                                card.animateTo(left,top,tableau.get(pile),false,false,1,30*pile+(60));
                            }
                        });
                    }
                    // The thread polls every 10 ms until the last card of the row is no longer
                    // active, then starts the next row, so rows never overlap.
                    if (ca!=null) {
                        while (ca.active) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ie) {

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
                // Input stays disabled from dealNewGame until the whole deal has finished.
                inputEnabled = true;
            }
        }).start();
        // Cards moving from the previous game are dropped at once. The dealing thread runs on its
        // own after this point.
        activity.movingCards.clear();
    }


    @Override
    public void restartTimer() {
        super.restartTimer();
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        if (timerLabel!=null  && timerLabel.getVisibility()==View.VISIBLE) {
            removeView(timerLabel);
            timerLabel = null;
        }
        if (timerMode==1 && gameVariant < 2) {
            final LabelView label = new LabelView(activity);
            timerLabel = label;
            paint.setTypeface(activity.cardRenderer.defaultTypeface);
            // Text size is 6% of view width. The label is sized from the six-character sample
            // "W00:00", with 40% extra height.
            paint.setTextSize((int)((float)(viewWidth) * 0.06f));
            paint.getTextBounds("W00:00", 0, 6, textBounds);
            int width = textBounds.width();
            int height = (int)((float)textBounds.height() * 1.4f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            // The label is centered horizontally along the top of the board.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
            addView(timerLabel,layoutParams);
            // Ticks once a second from the Timer thread. Every 10th second costs one point, with a
            // floor of zero. The score change and both redraws are posted to the UI thread, which
            // alone changes the score and views.
            timer.scheduleAtFixedRate(new TimerTask() {
                      @Override
                      public void run() {
                          // elapsedSeconds and the label are updated on the Timer thread. The
                          // first tick runs at once with a delay of 0, taking -1 to 0.
                          elapsedSeconds += 1;
                          label.seconds = elapsedSeconds;
                          // every ten seconds the score drops by one
                          if (elapsedSeconds % 10 == 0) {
                              activity.runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      gameScore = Math.max(gameScore - 1, 0);
                                      invalidate();
                                  }
                              });
                          }
                          // Each tick redraws the label on the UI thread, whether or not a penalty
                          // applied.
                          activity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  label.invalidate();
                              }
                          });
                      }
                  }
                    , 0, 1000);
        }
    }

    /**
     * Value of settings item 1: 1 turns on tap-to-move for the tableau and waste, 0 turns it off.
     */
    public int isAutoMove() {
        return settingsItems.get(1).value;
    }

    /**
     * Value of settings item 0: 1 mirrors the layout for left-handed play.
     */
    public int isLeftHanded() {
        return settingsItems.get(0).value;
    }

    /**
     * Value of settings item 2. dealNewGame copies it into timerMode, which decides whether the
     * timer and best-time stats apply.
     */
    public int isTimerMode() {
        return settingsItems.get(2).value;
    }


    @Override
    public void saveCardPreferences() {
        super.saveCardPreferences();
        SharedPreferences prefs = this.getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("solitaiere_LeftHanded", settingsItems.get(0).value);
        editor.putInt("solitaiere_AutoMove", settingsItems.get(1).value);
        editor.putInt("solitaiere_TimerMode", settingsItems.get(2).value);
        editor.apply();
    }

    @Override
    public void loadCardPreferences() {
        super.loadCardPreferences();
        SharedPreferences prefs = this.getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
        settingsItems.get(0).value = prefs.getInt("solitaiere_LeftHanded", 0);
        settingsItems.get(1).value = prefs.getInt("solitaiere_AutoMove", 1);
        settingsItems.get(2).value = prefs.getInt("solitaiere_TimerMode", 1);
    }

    @Override
    public void undoMove() {
        int i;

        if (moveCount>0 && moveCount==historyEntries.size()) {
            CardPile startPile = findPile(historyEntries.get(historyEntries.size()-1).ownerId);
            CardPile endPile = findPile(historyEntries.get(historyEntries.size()-1).gameId);

            if (startPile!=null && endPile!=null) {

                // mode 1 means the move exposed a face-down card, so the current top of the source
                // pile is turned face down before the moved cards are stacked on it again.
                if (historyEntries.get(historyEntries.size() - 1).mode == 1) {
                    startPile.get(startPile.size()-1).setState(0,false);
                }
                if (historyEntries.get(historyEntries.size() - 1).selected == 0) {
                    // selected 0 moves cards one at a time from the destination top. That reverses
                    // their order when more than one card is moved; the single-card moves that use
                    // selected 0 are unaffected.
                    for (i = 1; i <= historyEntries.get(historyEntries.size() - 1).kind; i++) {
                        // optionCount restores each card's face state (the recorded state value).
                        // Stock-to-waste moves record 0, so the undone card goes back face down.
                        endPile.get(endPile.size() - 1).setState(historyEntries.get(historyEntries.size() - 1).optionCount,false);
                        startPile.addCard(endPile.get(endPile.size() - 1));
                        endPile.removeCardAt(endPile.size() - 1);
                    }
                } else {
                    // selected 1 keeps a run's order. With a destination ending in 7, 6, 5 and
                    // kind 3, i = 3 takes the 7 first, then i = 2 takes the 6 (now size - 2) and i
                    // = 1 takes the 5, so the source gets 7, 6, 5 again.
                    for (i = historyEntries.get(historyEntries.size() - 1).kind; i >= 1; i--) {
                        endPile.get(endPile.size() - i).setState(historyEntries.get(historyEntries.size() - 1).optionCount,false);
                        CardAnimator ca = endPile.get(endPile.size() - i);
                        endPile.removeCardAt(endPile.size() - i);
                        startPile.addCard(ca);
                    }
                }
                // The recorded points are taken back, and each undo costs one more point, floored
                // at zero. For example, undoing a 5-point foundation move at score 12 gives 12 - 5
                // = 7, then 6.
                gameScore -= (historyEntries.get(historyEntries.size() - 1).extra);
                gameScore = Math.max(gameScore - 1, 0);
                historyEntries.remove(historyEntries.size() - 1);

                // moveCount drops together with the history size, which keeps the equality this
                // method checks before the next undo.
                moveCount -= 1;
                invalidate();
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadCardPreferences();
        timeLeaderboardId = "YOUR_TIME_LEADERBOARD_ID";
        scoreLeaderboardId = "YOUR_SCORE_LEADERBOARD_ID";
        totalScoreLeaderboardId = "YOUR_TOTAL_SCORE_LEADERBOARD_ID";
        SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
        // No saved string means a new deal. Otherwise the game is restored, laid out again for the
        // current screen and its timer restarted, continuing from the saved elapsed seconds.
        if (prefs.getString(saveKey + Integer.toString(gameId), "")=="") {
            dealNewGame();
        } else {
            restoreGame();
            updateScreenSize(true);
            restartTimer();
        }
        updateLeaderboards();
    }

    @Override
    protected void onDetachedFromWindow() {
        saveGame();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas){
        if (isInEditMode()) {
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
        int j,k,m,n;
        int boxHeight;
        int baseline;

        try {
            paint.setTypeface(activity.cardRenderer.defaultTypeface);
            // The box is sized from the sample text "Score: 0000", so its width stays the same as
            // the score grows from 0 to four digits.
            String tempString = activity.getString(R.string.id_Score)+": 0000";
            paint.setTextSize((int)((float)(viewWidth) * 0.05f));

            paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
            tempRectF.set(textBounds);
            // The box sits at the board's top-left. It gets 40% of the text height as extra width
            // and 50% as extra height, and its corners round by 20% of its height.
            tempRectF.left = boardLeft + (int) (viewHeight * 0.005f);
            tempRectF.top = boardTop + (int)((float)viewWidth * 0.005f);
            tempRectF.right = tempRectF.left + Math.abs(textBounds.width()) + (int) (textBounds.height() * 0.4f);
            tempRectF.bottom = tempRectF.top + Math.abs(textBounds.height()) + (int) (textBounds.height() * 0.5f);

            boxHeight = (int) tempRectF.height();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(170, 255, 255, 255));
            canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(170, 10, 10, 10));
            paint.setStrokeWidth((float) Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
            canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
            paint.setTextSize((int)((float)(viewWidth) * 0.05f));
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.argb(170, 10, 10, 10));
            tempString = activity.getString(R.string.id_Score)+":";
            paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
            // baseline is kept so the moves label below lines up vertically with the score label.
            baseline = (int)(tempRectF.top + (tempRectF.height() / 2) + (textBounds.height() / 2));
            canvas.drawText(tempString, tempRectF.left + (tempRectF.width() * 0.03f),
                    tempRectF.top + (tempRectF.height() / 2) + (textBounds.height() / 2),
                    paint);
            tempString = Integer.toString(gameScore);
            paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
            // The score value is right-aligned inside the box, 5% of the box width from its right
            // edge.
            canvas.drawText(tempString, tempRectF.right - (tempRectF.width() * 0.05f) - textBounds.width(),
                    tempRectF.top + (tempRectF.height() / 2) + (textBounds.height() / 2),
                    paint);
            // The moves box appears only when gameVariant is below 2, and it is right-aligned to
            // the board at the same height as the score box.
            if (gameVariant<2) {
                tempString = activity.getString(R.string.id_moves)+": 000";
                paint.setTextSize((int)((float)(viewWidth) * 0.05f));

                paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
                tempRectF.set(textBounds);
                // The box starts one sample-width from the board's right edge, less 10% of the
                // text height.
                tempRectF.left = boardLeft + viewWidth - textBounds.width() - (int) (textBounds.height() * 0.1f);
                tempRectF.top = boardTop + (int) ((float) viewWidth * 0.005f);
                tempRectF.right = tempRectF.left + Math.abs(textBounds.width());
                tempRectF.bottom = tempRectF.top + boxHeight;

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(170, 255, 255, 255));
                canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(170, 10, 10, 10));
                paint.setStrokeWidth((float) Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
                canvas.drawRoundRect(tempRectF, tempRectF.height() * 0.2f, tempRectF.height() * 0.2f, paint);
                paint.setTextSize((int)((float)(viewWidth) * 0.05f));
                paint.setStyle(Paint.Style.FILL);

                paint.setColor(Color.argb(170, 10, 10, 10));
                tempString = activity.getString(R.string.id_moves)+":";
                paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
                canvas.drawText(tempString, tempRectF.left + (tempRectF.width() * 0.03f),
                        baseline,
                        paint);
                tempString = Integer.toString(moveCount);
                paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
                canvas.drawText(tempString, tempRectF.right - (tempRectF.width() * 0.04f) - textBounds.width(),
                        tempRectF.top + (tempRectF.height() / 2) + (textBounds.height() / 2),
                        paint);
            }

            // The stock slot is always drawn as a translucent rounded outline, with the top card
            // back painted over it when cards remain.
            stock.bounds.copyTo(tempRectF);

            paint.setStyle(Paint.Style.FILL);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(170, 255, 255, 255));

            canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(100, 10, 10, 10));
            paint.setStrokeWidth((float) Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
            canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
            if (stock.size()>0) {
                // The last argument to drawCardBack is true only when a single card is left.
                if (stock.size() == 1) {
                    activity.cardRenderer.drawCardBack(canvas, tempRectF, stock.get(stock.size()-1), true);
                } else {
                    activity.cardRenderer.drawCardBack(canvas, tempRectF, stock.get(stock.size()-1), false);
                }
            } else {
                // An empty stock shows one glyph from the rank typeface, centered in the slot and
                // sized to the slot width.
                paint.setTypeface(activity.cardRenderer.rankTypeface);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(tempRectF.width() * 1.0f);
                paint.getTextBounds("r",0,1,textBounds);
                paint.setColor(Color.argb(100, 10, 10, 10));
                canvas.drawText("r",tempRectF.left+((tempRectF.width() / 2) - (textBounds.width()/2)),
                        tempRectF.bottom-((tempRectF.height() / 2) - (textBounds.height()/2)),
                        paint);
                paint.setTypeface(null);
            }
            paint.setTypeface(activity.cardRenderer.rankTypeface);
            if (waste.size()>0) {
                scratch.clear();
                // j = min(1, size) caps the painted waste cards at one. Cards with animating = 1
                // are skipped, so the topmost card that has settled on the waste is the one shown.
                j = Math.min(1,waste.size());
                k= 0;


                // the topmost waste card that is not in flight
                for (n = waste.size() - 1; n >= 0; n--) {
                    if (j==k) break;
                    if (waste.get(n).animating == 1) continue;
                    if (k < j) {
                        scratch.add(waste.get(n));
                        k++;
                    }
                }
                for (n=scratch.size()-1;n>=0;n--) {
                    waste.bounds.copyTo(boundsRect);
                    // The offset is n times the waste fan step, which is zero for the single card
                    // collected here.
                    boundsRect.left -= n*waste.fanStep;
                    boundsRect.right -= n*waste.fanStep;
                    // State 1 draws the card face. Any other state draws its back.
                    if ( (scratch.get(n).getState()==1) ) {
                        activity.cardRenderer.drawCardByStyle(canvas,boundsRect,scratch.get(n),false);
                    } else {
                        activity.cardRenderer.drawCardBack(canvas,boundsRect,scratch.get(n),false);
                    }
                    k++;
                }
                scratch.clear();
            }
            paint.setTypeface(activity.cardRenderer.rankTypeface);
            for (n = 0; n < foundations.size(); n++) {
                    foundations.get(n).bounds.copyTo(tempRectF);
                    // An empty foundation shows a rounded outline with an "A" sized to 74% of the
                    // slot width, marking where an ace goes. Otherwise only its top card is drawn.
                    if (foundations.get(n).size() == 0) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.argb(170, 255, 255, 255));
                        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);

                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.setStrokeWidth((float) Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
                        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(tempRectF.width() * 0.74f);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.getTextBounds("A",0,1,textBounds);
                        canvas.drawText("A",tempRectF.left+((tempRectF.width() / 2) - (textBounds.width()/2)),
                                tempRectF.top+((tempRectF.height() / 2) + (textBounds.height()/2)),
                                paint);
                    } else {
                        activity.cardRenderer.drawCardWithStyle(canvas,foundations.get(n).bounds,foundations.get(n).get(foundations.get(n).size() - 1),true);
                    }
            }
            paint.setTypeface(null);
            for (n = 0; n < tableau.size(); n++) {
                    tableau.get(n).bounds.copyTo(tempRectF);
                    // An empty tableau pile draws just its rounded outline.
                    if (tableau.get(n).size() == 0) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.argb(170, 255, 255, 255));
                        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);

                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.setStrokeWidth((float) Math.min(boundsRect.width(), boundsRect.height()) * 0.003f);
                        canvas.drawRoundRect(tempRectF, tempRectF.width() * 0.1f, tempRectF.width() * 0.1f, paint);
                        paint.setStyle(Paint.Style.FILL);
                    } else {
                        for (m = 0; m < tableau.get(n).size(); m++) {
                            // Each tableau card is drawn at its own startX, startY, width and
                            // height rather than at a position taken from the pile bounds, and
                            // cards still animating are skipped.
                            boundsRect.set(tableau.get(n).get(m).startX, tableau.get(n).get(m).startY, tableau.get(n).get(m).width + tableau.get(n).get(m).startX, tableau.get(n).get(m).height + tableau.get(n).get(m).startY);
                            if (tableau.get(n).get(m).animating != 1) {
                                if (tableau.get(n).get(m).getState() == 1) {
                                    activity.cardRenderer.drawCardByStyle(canvas, boundsRect, tableau.get(n).get(m), true);
                                } else {
                                    activity.cardRenderer.drawCardBack(canvas, boundsRect, tableau.get(n).get(m), true);
                                }
                            }
                        }
                    }
            }
        } catch (Exception ex) {
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it never reaches the base class or the activity.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Boolean checkWin() {
        int i;
        int count = 0;
        for (i=0;i<foundations.size();i++) {
            count += foundations.get(i).size();
        }
        // all 104 cards of both decks are on the foundations
        if (count==8*13) {
            if (winHandled)  return false;
            winHandled = true;
            // The win counts toward the stats and adds 1 to the total-score leaderboard before any
            // scoring.
            activity.incrementGameStat(gameIndex,"RANDOM_WIN");
            saveLeaderboardScore(totalScoreLeaderboardId,1);
            // The timer stops so elapsedSeconds stays fixed while the win screen shows.
            if (timer!=null) {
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
            // The best score is tracked only for random games (gameVariant 0) and only when the
            // new score is strictly higher.
            if (gameVariant==0) {
                if (activity.getGameStat(gameIndex, "RANDOM_BESTSCORE") < overlay.score) {
                    activity.setGameStat(gameIndex, "RANDOM_BESTSCORE", overlay.score);
                    overlay.scoreBest = true;
                }
            }
            // The bonus is always 0, so the total score equals the game score.
            overlay.bonus = 0;
            overlay.totalScore = overlay.score + overlay.bonus;
            if (gameVariant==0) {
                if (activity.getGameStat(gameIndex, "RANDOM_BESTTOTALSCORE") < overlay.totalScore) {
                    activity.setGameStat(gameIndex, "RANDOM_BESTTOTALSCORE", overlay.totalScore);
                    overlay.totalScoreBest = true;
                }
            }
            saveLeaderboardScore(scoreLeaderboardId, (long) overlay.totalScore);
            if (timerMode==1) {
                // Time goes to the leaderboard in milliseconds, and only for games longer than 10
                // seconds; for example, 95 seconds is sent as 95000.
                if (elapsedSeconds>10) {
                    saveLeaderboardScore(timeLeaderboardId, (long) (elapsedSeconds*1000));
                }
            }
            overlay.seconds = elapsedSeconds;
            if (timerMode==1 && gameVariant < 2) {
                if (gameVariant == 0) {
                    // A stored best time of 0 means none was recorded yet, so any finished timed
                    // game sets it. Otherwise the new time must be strictly lower.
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
            return true;
        }
        return false;
    }

    public void showNextGameNotice() {
        // Tells the player, with a toast, that the changed setting applies from the next game.
        showToast(activity.getString(R.string.id_changesnewgame));
    }

    @Override
    public void showHint() {
        int i,j,k,m;
        int left;
        int top;
        for (i=0;i<tableau.size();i++) {
           if ( (tableau.get(i).hasAnimatingCards()==false) && (tableau.get(i).size()>0) ) {
                CardAnimator card = tableau.get(i).get(tableau.get(i).size()-1);
                for (k = 0;k < tableau.size();k++) {
                    // Only non-empty tableau piles are suggested as targets, so moves onto an
                    // empty column are never hinted.
                    if (k != i && tableau.get(k).size() > 0 && tableau.get(k).get(tableau.get(k).size() - 1).cardId == card.cardId && activity.cardRenderer.rankList.indexOf(tableau.get(k).get(tableau.get(k).size() - 1).rank) == activity.cardRenderer.rankList.indexOf(card.rank) + 1) {
                        left = tableau.get(k).bounds.left;
                        top = tableau.get(k).bounds.top;
                        if (tableau.get(k).size() > 0) {
                            left = tableau.get(k).get(tableau.get(k).size() - 1).bounds.left;
                            top = tableau.get(k).get(tableau.get(k).size()-1).bounds.top + tableau.get(k).fanStep;
                        }
                        // Start and touch coordinates are both the card's own position, so
                        // animateMove sees the top card itself as the one touched.
                        tableau.get(i).animateMove(card.startX, card.startY, card.startX, card.startY, left, top, null, 1,1000);
                        return;
                    }
                }
                for (j=0;j<foundations.size();j++) {
                    // This uses the same foundation rule as a tap: an ace onto an empty
                    // foundation, or the next rank in the same cardId onto a non-empty one.
                    if ((foundations.get(j).size()==0 && tableau.get(i).get(tableau.get(i).size()-1).rank.equalsIgnoreCase("A"))
                            || (foundations.get(j).size()>0 && foundations.get(j).get(foundations.get(j).size()-1).cardId == tableau.get(i).get(tableau.get(i).size()-1).cardId
                            && activity.cardRenderer.rankList.indexOf(foundations.get(j).get(foundations.get(j).size()-1).rank) == activity.cardRenderer.rankList.indexOf(tableau.get(i).get(tableau.get(i).size()-1).rank)-1
                            )) {
                        left = foundations.get(j).bounds.left;
                        top = foundations.get(j).bounds.top;
                        tableau.get(i).animateMove(card.startX, card.startY, card.startX, card.startY, left, top, null, 1,1000);
                        return;
                    }
                }
            }
        }

        // The waste top is hinted only when the waste has no card still in flight, and again only
        // onto non-empty tableau piles before foundations.
        if ( (waste.hasAnimatingCards()==false) && (waste.size()>0) ) {
            CardAnimator card = waste.get(waste.size()-1);
            for (m=0;m<tableau.size();m++) {
                if (tableau.get(m).size() > 0 && (tableau.get(m).get(tableau.get(m).size() - 1).cardId == card.cardId) && (activity.cardRenderer.rankList.indexOf(tableau.get(m).get(tableau.get(m).size() - 1).rank) == activity.cardRenderer.rankList.indexOf(card.rank) + 1)) {
                    left = tableau.get(m).bounds.left;
                    top = tableau.get(m).bounds.top;
                    if (tableau.get(m).size() > 0) {
                        left = tableau.get(m).get(tableau.get(m).size()- 1).bounds.left;
                        top = tableau.get(m).get(tableau.get(m).size()-1).bounds.top + tableau.get(m).fanStep;
                    }
                    card.animateTo(left, top, null, false, false, 1,1000);
                    return;
                }
            }
            for (j=0;j<foundations.size();j++) {
                if ((foundations.get(j).size()==0 && card.rank.equalsIgnoreCase("A"))
                        || (foundations.get(j).size()>0 && foundations.get(j).get(foundations.get(j).size()-1).cardId == card.cardId && activity.cardRenderer.rankList.indexOf(foundations.get(j).get(foundations.get(j).size()-1).rank) == activity.cardRenderer.rankList.indexOf(card.rank)-1))
                    {
                    left = foundations.get(j).bounds.left;
                    top = foundations.get(j).bounds.top;
                    card.animateTo(left, top, null, false, false, 1,1000);
                    return;
                    }
                    }
            // Nothing matched, so no hint appears and the board stays as it is.
            return;
        }
    }
}
