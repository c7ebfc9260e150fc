/*
 * Runs a free-cell solitaire game on a custom layout with four foundations, four free cells and
 * eight tableau columns, each a CardPile, dealt from a shuffled stock. Drags (onDragStart, then
 * onDrop) and taps (onTapEvent) test each move against the pile tops and a count of free spaces,
 * then call addMove. addMove records an undo entry, adds score weighted by bonus, schedules
 * updateAutoComplete and calls checkWin. A Timer thread counts seconds and lowers the bonus
 * multiplier, while autoComplete runs on its own thread and hands each pile change to the UI
 * thread. saveGame and restoreGame write and read the piles, history and counters as one Java
 * serialization stream, stored as Base64 in shared preferences, and the window attach and detach
 * callbacks call them.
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
 * restoreGame replaces the pile lists with new ones rather than refilling them, so code must read
 * them through these fields each time and not hold on to an earlier list.
 */
public class FreecellBoard extends GameLayout
{
    /**
     * Holds the shuffled deck only while dealing; setupPiles fills it and the deal loop in
     * dealNewGame empties it.
     */
    public final CardPile stock = new CardPile(0,0);
    /**
     * Four piles of pile type 1, built by setupPiles. An empty one takes an ace; a filled one
     * takes a card one rank index higher whose cardId matches the pile's cards. Score entries for
     * moves onto a foundation use factor 10.
     */
    public ArrayList<CardPile> foundations = new ArrayList<CardPile>();
    /**
     * Four piles of pile type 5. Drops and taps place a card only into an empty cell, and taps and
     * drags act on a cell only when it holds exactly one card.
     */
    public ArrayList<CardPile> freeCells = new ArrayList<CardPile>();//4
    /**
     * Eight piles of pile type 2. Drags and run moves start only at or after the index
     * findFannedStart returns, and setupPiles and updateScreenSize set the fanStep and tightStep
     * spacing of each column.
     */
    public ArrayList<CardPile> tableau = new ArrayList<CardPile>();//8
    /**
     * Score multiplier: each addMove adds bonus times its scoreFactor. dealNewGame sets it to 200
     * with the timer on and to 1 with it off, and the timer task lowers it. Example: bonus 195
     * with factor 10 adds 1950 points.
     */
    public int bonus = 200;
    /**
     * 1 while the auto-complete thread started from the bar runs, 0 otherwise; only that thread
     * sets it.
     */
    public int animating = 0;

    /**
     * init sets the save key, the menu icons, the settings items and the board size;
     * onAttachedToWindow depends on the save key and settings it leaves behind.
     */
    public FreecellBoard(Context context)
    {
        super(context);
        init(context);
    }

    @Override
    public void startNewGame()
    {
        super.startNewGame();
        // gameVariant 0 is set before the deal, so dealNewGame counts the game under
        // RANDOM_STARTED and restartTimer can show the timer, which requires a value below 2.
        gameVariant = 0;
        dealNewGame();
    }

    /**
     * Undo records store pile uuids rather than pile references. This method resolves a uuid by
     * searching the free cells, then the columns, then the foundations with compareTo, and returns
     * null when no pile carries it.
     */
    public CardPile findPile(UUID uuid)
    {
        for(int i=0;i<freeCells.size();i++)
        {
            if (freeCells.get(i).uuid.compareTo(uuid)==0)
            {
                return freeCells.get(i);
            }
        }
        for(int i=0;i<tableau.size();i++)
        {
            if (tableau.get(i).uuid.compareTo(uuid)==0)
            {
                return tableau.get(i);
            }
        }
        for(int i=0;i<foundations.size();i++)
        {
            if (foundations.get(i).uuid.compareTo(uuid)==0)
            {
                return foundations.get(i);
            }
        }
        return null;
    }

    @Override
    public void onBarIconTapped(int slotId)
    {
        super.onBarIconTapped(slotId);
        // The base class sees every tap first. Slots 3, 4 and 5 then run the hint, one undo step
        // and auto-complete; other slots get nothing more here.
        switch (slotId)
        {
            case 3:
                showHint();
                break;
            case 4:
                undoMove();
                break;
            case 5:
               // autoComplete sleeps while it waits for each animation, so it must run off the UI
               // thread. Setting animating to 1 makes updateAutoComplete return at once while cards
               // are moving.
               new Thread(new Runnable()
               {
                   @Override
                   public void run()
                   {
                       animating = 1;
                       autoComplete();
                       animating = 0;
                   }
               }).start();
               break;
        }
    }

    /**
     * Ends a drag. dragView holds the lifted cards and their sourcePile. Columns are tried first,
     * then the foundations for a single card, then an empty free cell for a single card. Each
     * accepted drop appends the cards, records the move and removes the drag view.
     */
    @Override
    public void onDrop(int xPos, int yPos)
    {
        for(int i=0;i<tableau.size();i++)
        {
            if (tableau.get(i).bounds.contains(xPos,yPos))
            {
                //check drop targets
                if (dragView.cards.get(0).rank.equalsIgnoreCase("A"))
                {
                    // An ace never lands on a column: a drag whose first card is an ace stops
                    // here, even when the column is empty.
                    return;
                }
                // A non-empty column accepts the stack when its top card's backgroundColor differs
                // from the first dragged card's and its rank index is one higher. Example: a top
                // card at rank index 9 takes a dragged card at index 8.
                if (tableau.get(i).size()>0 && tableau.get(i).get(tableau.get(i).size()-1).backgroundColor != dragView.cards.get(0).backgroundColor &&
                        activity.cardRenderer.rankList.indexOf(tableau.get(i).get(tableau.get(i).size()-1).rank)==activity.cardRenderer.rankList.indexOf(dragView.cards.get(0).rank)+1)
                {
                    // A drop onto a card allows one more card than the number of empty cells and
                    // columns. With two empty cells and one empty column, the limit is four cards.
                    if (dragView.cards.size() > countFreeSpaces() + 1)
                    {
                        showToast(activity.getString(R.string.id_notenaughfreecells));
                        return;
                    }
                    tableau.get(i).appendPile(dragView.cards);
                    // If the card now on top of the source has state 0, it is switched to state 1
                    // and the move records turned as 1, so undoMove can set it back to 0. The
                    // other drop branches repeat this step.
                    if (dragView.sourcePile.size()>0 && dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0)
                    {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        addMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),1,1,1,0);
                    }
                    else
                    {
                        addMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),0,1,1,0);
                    }
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
                else if (tableau.get(i).size() == 0)
                {
                    // An empty target column is itself counted by countFreeSpaces, so the limit
                    // here is the count without the extra one. With one empty cell and this empty
                    // column, two cards may move.
                    if (dragView.cards.size() > countFreeSpaces())
                    {
                        showToast(activity.getString(R.string.id_notenaughfreecells));
                        return;
                    }
                    tableau.get(i).appendPile(dragView.cards);

                    if (dragView.sourcePile.size()>0 && dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0)
                    {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        addMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),1,1,1,0);
                    }
                    else
                    {
                        addMove(dragView.sourcePile,tableau.get(i),dragView.cards.size(),0,1,1,0);
                    }

                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
            }
        }

        //find drop targets
        for(int c=0;c<foundations.size();c++)
        {
            // Only a single card can go to a foundation. An empty foundation takes an ace. A
            // filled one takes a card whose cardId equals that of the foundation's bottom card and
            // whose rank index is one above the top card's.
            if (foundations.get(c).bounds.contains(xPos,yPos) && dragView.cards.size()==1)
            {
                if (foundations.get(c).size()==0 && dragView.cards.get(0).rank.equalsIgnoreCase("A"))
                {
                    foundations.get(c).addCard(dragView.cards.get(0));
                    if (dragView.sourcePile.size()>0 && dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0)
                    {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        // Foundation moves use selected 0 and scoreFactor 10, so undo returns the
                        // card singly and removes the ten-times-bonus points it earned.
                        addMove(dragView.sourcePile,foundations.get(c),dragView.cards.size(),1,0,1,10);
                    }
                    else
                    {
                        addMove(dragView.sourcePile,foundations.get(c),dragView.cards.size(),0,0,1,10);
                    }
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
                else if (foundations.get(c).size()>0 && dragView.cards.get(0).cardId == foundations.get(c).get(0).cardId &&
                        activity.cardRenderer.rankList.indexOf(foundations.get(c).get(foundations.get(c).size()-1).rank)==activity.cardRenderer.rankList.indexOf(dragView.cards.get(0).rank)-1)
                {
                    foundations.get(c).addCard(dragView.cards.get(0));
                    if (dragView.sourcePile.size()>0 && dragView.sourcePile.get(dragView.sourcePile.size()-1).getState()==0)
                    {
                        dragView.sourcePile.get(dragView.sourcePile.size()-1).setState(1,true);
                        addMove(dragView.sourcePile,foundations.get(c),dragView.cards.size(),1,0,1,10);
                    }
                    else
                    {
                        addMove(dragView.sourcePile,foundations.get(c),dragView.cards.size(),0,0,1,10);
                    }
                    dragView.cards.clear();
                    dragView.returnCards();
                    removeView(dragView);
                    dragView = null;
                    return;
                }
            }
        }
        for(int c=0;c<freeCells.size();c++)
        {
            // A free-cell drop needs an empty cell and a single card, and scores nothing (factor
            // 0). Unlike the other drops, it does not check the state of the source's new top
            // card.
            if (freeCells.get(c).bounds.contains(xPos,yPos) && freeCells.get(c).size()==0  && dragView.cards.size()==1)
            {
                freeCells.get(c).addCard(dragView.cards.get(0));
                addMove(dragView.sourcePile,freeCells.get(c),dragView.cards.size(),0,0,1,0);
                dragView.cards.clear();
                dragView.returnCards();
                removeView(dragView);
                dragView = null;
                break;
            }
        }
    }

    @Override
    public void init(Context context)
    {
        super.init(context);
        // This key names the saved game in the "cards" preferences. saveGame, restoreGame,
        // deleteSavedGame and onAttachedToWindow all use it.
        saveKey = "freecell1";
        // The bar starts with five icons. updateAutoComplete raises the count to 6 when it adds
        // the "q" code, and dealNewGame or updateAutoComplete sets it back to 5.
        menuView.iconCount = 5;
        menuView.iconCodes.add("i");
        menuView.iconCodes.add("e");
        // The getters read settingsItems at fixed positions: isLeftHanded reads 0, isAutoMoveOn
        // reads 1 and isTimerOn reads 2. These match the order of the adds below when the list
        // starts empty. Left-handed starts at 0, while auto-move and the timer start at 1.
        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size()-1).label = activity.getString(R.string.id_LeftHanded);
        settingsItems.get(settingsItems.size()-1).kind = 1;
        settingsItems.get(settingsItems.size()-1).mode = 2;
        settingsItems.get(settingsItems.size()-1).value = 0;

        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size()-1).label = activity.getString(R.string.id_auto_move);
        settingsItems.get(settingsItems.size()-1).kind = 1;
        settingsItems.get(settingsItems.size()-1).mode = 2;
        settingsItems.get(settingsItems.size()-1).value = 1;

        settingsItems.add(new MenuItem());
        settingsItems.get(settingsItems.size()-1).label = activity.getString(R.string.id_timer);
        settingsItems.get(settingsItems.size()-1).kind = 1;
        settingsItems.get(settingsItems.size()-1).mode = 2;
        settingsItems.get(settingsItems.size()-1).value = 1;

        // Runs after all three settings items are added, so it sees them all.
        buildMenuItems();

        // getRealMetrics, available from API level 19 (KITKAT), reports the full display size
        // without subtracting system decorations. Older versions fall back to getMetrics.
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }
        else
        {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        // In orientation mode 1 the board fills the display. Otherwise it takes four sixths of the
        // width, offset by one sixth.
        if (activity.getOrientationMode()==1)
        {
            viewWidth = dm.widthPixels;
            viewHeight = dm.heightPixels;
            boardLeft = 0;
            boardTop = 0;
        }
        else
        {
            // Example: a display 1800 pixels wide gives a board 1200 pixels wide that starts at x
            // = 300.
            viewWidth = dm.widthPixels*4/6;
            viewHeight = dm.heightPixels;
            boardLeft = dm.widthPixels*1/6;
            boardTop = 0;
        }
        invalidate();
    }

    /**
     * Records a move for undo and scoring. oldOwner is the pile the cards left, newOwner the one
     * they joined; cardCount is the number of cards, turned 1 means the source's new top card was
     * turned, selected 1 means the stack's order is kept on undo, and state is the card state to
     * restore on undo.
     */
    public void addMove(CardPile oldOwner, CardPile newOwner, int cardCount, int turned, int selected, int state, int scoreFactor)
    {
        ScoreRecord sr = new ScoreRecord();
        sr.ownerId = oldOwner.uuid;
        sr.gameId = newOwner.uuid;
        sr.kind = cardCount;
        sr.mode = turned;
        sr.selected = selected;
        // extra keeps the exact points this move added, bonus times scoreFactor at this moment, so
        // undoMove can subtract the same amount even after the timer has lowered bonus. Example:
        // bonus 180 with factor 10 stores 1800.
        sr.extra = bonus*scoreFactor;
        sr.optionCount = state;
        // The history length must track moveCount, because undoMove acts only while the two are
        // equal.
        historyEntries.add(sr);
        gameScore+=(bonus*scoreFactor);
        moveCount++;
        // The auto-complete check waits 250 ms so that a card animation started by the caller can
        // settle first.
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateAutoComplete();
            }
        },250);
        // checkWin runs at once, after the record and score are updated, so a winning move's
        // points are already in gameScore when the result screen is built.
        checkWin();
    }

    @Override
    public void updateScreenSize(boolean needsRedraw)
    {
        // Recomputes the board rectangle from cardRenderer's screen size rather than from the
        // display metrics init used, then resizes every card of CardRenderer.deck and repositions
        // each pile.
        super.updateScreenSize(needsRedraw);
        if (activity.getOrientationMode()!=1)
        {
            viewWidth = activity.cardRenderer.screenWidth*4/6;
            viewHeight = activity.cardRenderer.screenHeight;
            boardLeft = activity.cardRenderer.screenWidth*1/6;
            boardTop = 0;
        }
        else
        {
            viewWidth = activity.cardRenderer.screenWidth;
            viewHeight = activity.cardRenderer.screenHeight;
            boardLeft = 0;
            boardTop = 0;
        }
        // Eight card widths plus eight gaps of 0.5% of the view height fill the width. Example:
        // viewWidth 1080 and viewHeight 2000 give gaps of 10, cardWidth (1080 - 80) / 8 = 125 and
        // cardHeight (int)(125 * 1.35) = 168.
        cardWidth = (int) ((viewWidth - ((int) (viewHeight * 0.005f) * 8))/(float)8);
        cardHeight = (int)(cardWidth*1.35f);

        for(int i=0;i<CardRenderer.deck.size();i++)
        {
            CardRenderer.deck.get(i).width = cardWidth;
            CardRenderer.deck.get(i).height = cardHeight;
        }
        // Foundations sit at the right end of the top row for right-handed play, with index 0
        // rightmost, and at the left end when left-handed. With the numbers above, right-handed
        // index 0 lands at boardLeft + 1090 - 135 = boardLeft + 955 and index 3 at boardLeft +
        // 550.
        for(int i=0;i<foundations.size();i++)
        {
            int x;
            if (isLeftHanded()==1)
            {
                x = boardLeft+(int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
            }
            else
            {
                x = boardLeft+viewWidth+(int)(viewHeight*0.005f) - (((int)(viewHeight*0.005f)*(i+1))+(cardWidth*(i+1)));
            }
            foundations.get(i).reposition(x,boardTop+(int)(viewHeight*0.065f),cardWidth,cardHeight);
        }
        // Free cells mirror the foundations: they sit at the left end of the row for right-handed
        // play, with index 0 leftmost. With the numbers above they land at boardLeft + 10, 145,
        // 280 and 415.
        for(int i=0;i<freeCells.size();i++)
        {
            int x;
            if (isLeftHanded()==1)
            {
                x = boardLeft+viewWidth+(int)(viewHeight*0.005f) - (((int)(viewHeight*0.005f)*(i+1))+(cardWidth*(i+1)));
            }
            else
            {
                x = boardLeft+(int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
            }

            freeCells.get(i).reposition(x,boardTop+(int)(viewHeight*0.065f),cardWidth,cardHeight);
        }
        // Columns run left to right in index order, or right to left when left-handed. With the
        // numbers above, column 0 is at boardLeft + 10 right-handed and at boardLeft + 955
        // left-handed, and the last column ends exactly at 1080. Their top sits just under
        // foundations.get(0), so the foundations must be repositioned first.
        for(int i=0;i<tableau.size();i++)
        {
            if (activity.getOrientationMode()==1)
                tableau.get(i).fanStep = (int)(cardHeight*0.3f);
            else
                tableau.get(i).fanStep = (int)(cardHeight*0.23f);
            tableau.get(i).tightStep = (int)(viewHeight*0.018f);
            int x;
            if (isLeftHanded()==1)
            {
                x = boardLeft + (int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*(tableau.size()-1-i))+(cardWidth*(tableau.size()-1-i));
            }
            else
            {
                x = boardLeft + (int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
            }
            tableau.get(i).reposition(x,foundations.get(0).bounds.bottom+(int)(viewHeight*0.01f),cardWidth,cardHeight);
        }
    }

    /**
     * Checks the whole pile from index 0 to the top. Each card must differ in backgroundColor from
     * the next and have a rank index exactly one higher. A pile of zero or one card passes.
     * Example: indexes 10, 9, 8 in alternating colours pass, while 10 then 8 fails.
     */
    public boolean isOrderedRun(CardPile cp)
    {
        for(int i=0;i<cp.size()-1;i++)
        {
            if (cp.get(i).backgroundColor == cp.get(i+1).backgroundColor || activity.cardRenderer.rankList.indexOf(cp.get(i).rank)!=activity.cardRenderer.rankList.indexOf(cp.get(i+1).rank)+1)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void restart()
    {
        super.restart();
        // Undoes every recorded move. Each call to undoMove removes one record, so the loop
        // ends when the history is empty.
        while (historyEntries.size()>0)
        {
            undoMove();
        }
        // With -1, the next timer tick, which increments before it shows the count, displays 0
        // seconds; dealNewGame uses the same start value.
        elapsedSeconds = -1;
    }

    /**
     * Decides whether the "q" bar icon is offered: it is present only while every free cell is
     * empty and every column is an ordered run. It runs 250 ms after each addMove and straight
     * after each undo.
     */
    public void updateAutoComplete()
    {
        if (animating==1)
        {
            return;
        }
        // Stays true unless the check below finds a finished position. It decides whether the
        // removal branch runs.
        boolean notReady = true;

        int cells = 0;
        for(int i=0;i<freeCells.size();i++)
        {
            cells += freeCells.get(i).size();
        }

        // When the free cells are found empty and every column is an ordered run, the "q" status
        // is offered once and menuView.iconCount becomes 6.
        if (cells==0)
        {
            int unordered = 0;
            for(int i=0;i<tableau.size();i++)
            {
                if (!isOrderedRun(tableau.get(i)))
                {
                    unordered++;
                }
            }

            if (unordered==0)
            {
                // The indexOf test keeps the code from being added twice when the position stays
                // ready across several calls.
                if (menuView.iconCodes.indexOf("q")==-1) menuView.iconCodes.add("q");
                menuView.iconCount = 6;
                menuView.invalidate();
                notReady = false;
            }
        }

        // Otherwise any earlier "q" status is withdrawn and the count returns to 5.
        if (notReady && menuView.iconCodes.indexOf("q")>-1)
        {
            menuView.iconCodes.remove(menuView.iconCodes.indexOf("q"));
            menuView.iconCount = 5;
            menuView.invalidate();
        }

    }

    @Override
    public void onSettingChanged(int action)
    {
        // The base class handles the change first, and every action ends with saveCardPreferences
        // so the value persists. Action 0 re-runs updateScreenSize without a redraw flag; action 2
        // only shows the notice that the change applies to the next game.
        super.onSettingChanged(action);
        switch (action)
        {
            case 0:
                updateScreenSize(false);
                break;
            case 2:
                showNextGameNotice();
                break;
        }
        saveCardPreferences();
    }

    /**
     * Tap-to-move, active only while the auto-move setting is 1. A tap on a free cell holding one
     * card, or on a non-empty column, takes the card under the point and sends it to the first
     * legal target found. The scan order below decides which target wins when several fit.
     */
    @Override
    public void onTapEvent(int x, int y)
    {
        //tap on free cells
        for(int i=0;i<freeCells.size();i++)
        {
            if (isAutoMoveOn()==1 && !freeCells.get(i).hasAnimatingCards() && freeCells.get(i).size()==1 && freeCells.get(i).bounds.contains(x,y))
            {
                // inputEnabled stays false for 300 ms after an accepted tap. A second tap inside that
                // window is ignored, so one card cannot be sent twice.
                if (inputEnabled)
                {
                    inputEnabled = false;
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            inputEnabled = true;
                        }
                    }, 300);
                }
                else
                {
                    return;
                }
                // Taps are ignored while activity.movingCards holds entries. dealNewGame clears
                // it at the end of each deal.
                if (activity.movingCards.size()>0)
                {
                    return;
                }
                // When no card is under the point, the scan goes on with the remaining cells and
                // then the columns.
                CardAnimator ca = freeCells.get(i).cardAt(x,y,cardWidth,cardHeight);
                if (ca!=null)
                {
                    //check for foundation conditions
                    for(int j=0;j<foundations.size();j++)
                    {
                        // Foundations are tried first. An empty one needs an ace; otherwise the
                        // card must share the top card's cardId and be one rank above the top.
                        // The tapped card must also be the pile's top card.
                        if (((foundations.get(j).size()==0 && ca.rank.equalsIgnoreCase("A")) ||
                                (foundations.get(j).size()>0 &&
                                        foundations.get(j).get(foundations.get(j).size()-1).cardId == ca.cardId &&
                                        activity.cardRenderer.rankList.indexOf(foundations.get(j).get(foundations.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(ca.rank)-1))
                                && freeCells.get(i).indexOf(ca)==freeCells.get(i).size()-1)
                        {
                            int targetX = foundations.get(j).bounds.left;
                            int targetY = foundations.get(j).bounds.top;
                            // The move is recorded only when animateMove reports exactly one card
                            // moved; any other count leaves no history entry.
                            int movedCount = freeCells.get(i).animateMove(x, y, ca.startX, ca.startY, targetX, targetY, foundations.get(j), 1, 250);
                            if (movedCount==1)
                            {
                                addMove(freeCells.get(i),foundations.get(j),movedCount,0,0,1,10);
                            }
                            return;
                        }
                    }
                    for(int j=0;j<tableau.size();j++)
                    {
                        // From a free cell, only a non-empty column can be a target; empty columns
                        // are not tried. The rule matches onDrop: a different backgroundColor and
                        // a top card one rank index higher.
                        if (tableau.get(j).size()>0 && tableau.get(j).get(tableau.get(j).size() - 1).backgroundColor != ca.backgroundColor &&
                                activity.cardRenderer.rankList.indexOf(tableau.get(j).get(tableau.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(ca.rank)+1)
                        {
                            int targetX = tableau.get(j).bounds.left;
                            int targetY = tableau.get(j).bounds.top;
                            if (tableau.get(j).size()>0)
                            {
                                targetX = tableau.get(j).get(tableau.get(j).size() -1).bounds.left;
                                // The card lands one fanStep below the target's current top
                                // card, where the next stacked card sits.
                                targetY = tableau.get(j).get(tableau.get(j).size() -1).bounds.top + tableau.get(j).fanStep;
                            }
                            int movedCount = freeCells.get(i).animateMove(x, y, ca.startX, ca.startY,targetX, targetY, tableau.get(j), 1, 250);
                            if (movedCount > 0)
                            {
                                addMove(freeCells.get(i),tableau.get(j),movedCount,0,1,1,0);
                            }
                            return;
                        }
                    }
                    // With no legal target the card shakes, and the tap ends here.
                    ca.shake();
                    return;
                }
            }
        }
        for(int i=0;i<tableau.size();i++)
        {
            // A column tap also needs the column to hold at least one card. The same 300 ms input
            // lock used for free cells applies.
            if (isAutoMoveOn()==1 && !tableau.get(i).hasAnimatingCards() && tableau.get(i).size()>0 && tableau.get(i).bounds.contains(x,y))
            {
                if (inputEnabled)
                {
                    inputEnabled = false;
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            inputEnabled = true;
                        }
                    }, 300);
                }
                else
                {
                    return;
                }
                if (activity.movingCards.size()>0)
                {
                    return;
                }
                CardAnimator ca = tableau.get(i).cardAt(x,y,cardWidth,cardHeight);
                if (ca!=null)
                {
                    //check for foundation moves first
                    for(int j=0;j<foundations.size();j++)
                    {
                        // A foundation move needs the tapped card to be the column's top card; a
                        // deeper card falls through to the run checks.
                        if (((foundations.get(j).size()==0 && ca.rank.equalsIgnoreCase("A")) ||
                                (foundations.get(j).size()>0 &&
                                        foundations.get(j).get(foundations.get(j).size()-1).cardId == ca.cardId &&
                                        activity.cardRenderer.rankList.indexOf(foundations.get(j).get(foundations.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(ca.rank)-1))
                                && tableau.get(i).indexOf(ca)==tableau.get(i).size()-1)
                        {
                            int targetX = foundations.get(j).bounds.left;
                            int targetY = foundations.get(j).bounds.top;
                            int movedCount = tableau.get(i).animateMove(x, y, ca.startX, ca.startY, targetX, targetY, foundations.get(j), 1, 250);
                            if (movedCount==1)
                            {
                                addMove(tableau.get(i),foundations.get(j),movedCount,0,0,1,10);
                            }
                            return;
                        }
                    }

                    // A run moves only if the tapped card is at or after findFannedStart, and the
                    // run is every card from the tapped one to the top. Example: tapping index 4
                    // of a 7-card column moves 3 cards, which is allowed when countFreeSpaces() is
                    // at least 2.
                    if (tableau.get(i).indexOf(ca) >= tableau.get(i).findFannedStart())
                    {
                        for(int j=0;j<tableau.size();j++)
                        {
                            // The source column is excluded (j != i) and targets are scanned from
                            // index 0 upward, so the lowest matching index wins.
                            if (j!=i && tableau.get(j).size()>0 && tableau.get(j).get(tableau.get(j).size() - 1).backgroundColor != ca.backgroundColor &&
                                    activity.cardRenderer.rankList.indexOf(tableau.get(j).get(tableau.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(ca.rank)+1)
                            {
                                if (tableau.get(i).size()-tableau.get(i).indexOf(ca) > (countFreeSpaces()+1))
                                {
                                    showToast(activity.getString(R.string.id_notenaughfreecells));
                                    return;
                                }
                                int targetX = tableau.get(j).bounds.left;
                                int targetY = tableau.get(j).bounds.top;
                                if (tableau.get(j).size()>0)
                                {
                                    targetX = tableau.get(j).get(tableau.get(j).size() -1).bounds.left;
                                    targetY = tableau.get(j).get(tableau.get(j).size() -1).bounds.top + tableau.get(j).fanStep;
                                }
                                int movedCount = tableau.get(i).animateMove(x, y, ca.startX, ca.startY,targetX, targetY, tableau.get(j), 1, 250);
                                if (movedCount > 0)
                                {
                                    addMove(tableau.get(i),tableau.get(j),movedCount,0,1,1,0);
                                }
                                return;
                            }
                        }
                    }
                    if (tableau.get(i).indexOf(ca) >= tableau.get(i).findFannedStart())
                    {
                        for(int j=0;j<tableau.size();j++)
                        {
                            // An empty column is used only when the source holds more than one
                            // card, so a lone card is not moved into another empty column. The
                            // limit has no +1 here: a run of 3 cards needs 3 free spaces.
                            if (j!=i && tableau.get(j).size()==0 && tableau.get(i).size()>1)
                            {
                                //check free cells size
                                if (tableau.get(i).size()-tableau.get(i).indexOf(ca) > (countFreeSpaces()))
                                {
                                    showToast(activity.getString(R.string.id_notenaughfreecells));
                                    return;
                                }
                                int targetX = tableau.get(j).bounds.left;
                                int targetY = tableau.get(j).bounds.top;
                                if (tableau.get(j).size()>0)
                                {
                                    targetX = tableau.get(j).get(tableau.get(j).size() -1).bounds.left;
                                    targetY = tableau.get(j).get(tableau.get(j).size() -1).bounds.top + tableau.get(j).fanStep;
                                }
                                int movedCount = tableau.get(i).animateMove(x, y, ca.startX, ca.startY,targetX, targetY, tableau.get(j), 1, 250);
                                if (movedCount > 0)
                                {
                                    addMove(tableau.get(i),tableau.get(j),movedCount,0,1,1,0);
                                }
                                return;
                            }
                        }
                    }
                    //check for freecell
                    for(int c=0;c<freeCells.size();c++)
                    {
                        // A single top card goes to the first empty free cell, scanning from index
                        // 0, and scores nothing.
                        if (freeCells.get(c).size()==0)
                        {
                            if (tableau.get(i).indexOf(ca) == tableau.get(i).size()-1)
                            {
                                int targetX = freeCells.get(c).bounds.left;
                                int targetY = freeCells.get(c).bounds.top;
                                int movedCount = tableau.get(i).animateMove(x, y, ca.startX, ca.startY, targetX, targetY, freeCells.get(c), 1, 250);
                                if (movedCount==1)
                                {
                                    addMove(tableau.get(i),freeCells.get(c),movedCount,0,0,1,0);
                                }
                                return;
                            }
                        }
                    }
                    // Only a top card shakes. A tap deeper in the column that found no move shows
                    // nothing.
                    if (tableau.get(i).indexOf(ca)==tableau.get(i).size()-1)
                    {
                        ca.shake();
                    }
                    return;
                }
            }
        }
    }

    // empty free cells plus empty tableau columns
    public int countFreeSpaces()
    {
        // Example: one empty cell and two empty columns give 3. Callers add 1 when the target is a
        // card.
        int freeSpaces = 0;
        for(int c=0;c<freeCells.size();c++)
        {
            if (freeCells.get(c).size()==0)
            {
                freeSpaces++;
            }
        }
        for(int c=0;c<tableau.size();c++)
        {
            if (tableau.get(c).size()==0)
            {
                freeSpaces++;
            }
        }
        return freeSpaces;
    }

    /**
     * Starts a drag. The first pile whose bounds contain the point is split with splitPile, and a
     * CardStackView holding the lifted cards is added as a child view for onDrop to finish.
     * Columns are checked first and return even when no drag starts, so a point inside a column
     * never reaches the foundation or free-cell checks.
     */
    @Override
    public void onDragStart(int x, int y)
    {
        for(int i=0;i<tableau.size();i++)
        {
            if (tableau.get(i).bounds.contains(x,y))
            {
                // The pile's active flag is switched off and on around the hit test; nothing reads
                // it.
                tableau.get(i).active = false;
                CardAnimator touchedCard = tableau.get(i).cardAt(x,y,cardWidth,cardHeight);
                tableau.get(i).active = true;
                if (tableau.get(i).indexOf(touchedCard) < tableau.get(i).findFannedStart())
                {
                    return;
                }
                CardPile split = tableau.get(i).splitPile(x,y,cardWidth,cardHeight);
                if (split.size()>0)
                {
                    dragView = new CardStackView(activity, split, cardWidth, cardHeight, tableau.get(i).fanStep);
                    // The view is placed one tenth of a card width up and to the left of the
                    // lifted cards' bounds.
                    dragView.setX(split.bounds.left - cardWidth*0.1f);
                    dragView.setY(split.bounds.top - cardWidth*0.1f);
                    dragView.sourcePile = tableau.get(i);
                    addView(dragView);
                }
                return;
            }
        }

        for(int c=0;c<foundations.size();c++)
        {
            // A card can also be dragged off a non-empty foundation; onDrop then treats that
            // foundation as the source pile.
            if (foundations.get(c).size()>0 && foundations.get(c).bounds.contains(x,y))
            {
                CardPile split = foundations.get(c).splitPile(x,y,cardWidth,cardHeight);
                if (split.size()>0)
                {
                    dragView = new CardStackView(activity, split, cardWidth, cardHeight, 0);
                    dragView.setX(split.bounds.left - cardWidth*0.1f);
                    dragView.setY(split.bounds.top - cardWidth*0.1f);
                    dragView.sourcePile = foundations.get(c);
                    addView(dragView);
                }
                return;
            }
        }

        for(int c=0;c<freeCells.size();c++)
        {
            // A free cell starts a drag only when it holds exactly one card.
            if (freeCells.get(c).size()==1 && freeCells.get(c).bounds.contains(x,y))
            {
                CardPile split = freeCells.get(c).splitPile(x,y,cardWidth,cardHeight);
                if (split.size()>0)
                {
                    dragView = new CardStackView(activity, split, cardWidth, cardHeight, 0);
                    dragView.setX(split.bounds.left - cardWidth*0.1f);
                    dragView.setY(split.bounds.top - cardWidth*0.1f);
                    dragView.sourcePile = freeCells.get(c);
                    addView(dragView);
                }
                return;
            }
        }

        // Reached only when no pile contains the point.
        invalidate();
    }

    @Override
    public void deleteSavedGame()
    {
        try
        {
            // Writes an empty string under saveKey instead of removing the key. restoreGame and
            // onAttachedToWindow test for that value to detect that no game is saved.
            SharedPreferences prefs = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(saveKey, "");
            editor.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void saveGame()
    {
        // Saves the whole game. The write order must match the read order in restoreGame exactly; if
        // one field is reordered or inserted, every later value is misread.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The three pile lists and the history go in first as objects, then six ints:
            // moveCount, gameScore, elapsedSeconds, gameVariant, bonus and timerMode. The lists
            // and every object they reach must be Serializable, or writeObject throws and nothing
            // is stored.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(freeCells);
            oos.writeObject(foundations);
            oos.writeObject(tableau);
            oos.writeObject(historyEntries);
            oos.writeInt(moveCount);
            oos.writeInt(gameScore);
            oos.writeInt(elapsedSeconds);
            oos.writeInt(gameVariant);
            oos.writeInt(bonus);
            oos.writeInt(timerMode);
            // Closing the stream flushes its buffered block data into baos before toByteArray
            // reads it.
            oos.close();

            // Flag 0 is Base64.DEFAULT, which is the same flag restoreGame uses to decode.
            String objString = Base64.encodeToString(baos.toByteArray(),0);
            SharedPreferences prefs = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(saveKey, objString);
            editor.apply();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Calls loadFace(activity) on every card in the free cells, foundations and columns. The
     * stock, which is empty outside a deal, is not visited.
     */
    @Override
    public void reloadCardFaces()
    {
        for(int i=0;i<freeCells.size();i++)
        {
            for(int j=0;j<freeCells.get(i).size();j++)
            {
                freeCells.get(i).get(j).loadFace(activity);
            }
        }
        for(int i=0;i<foundations.size();i++)
        {
            for(int j=0;j<foundations.get(i).size();j++)
            {
                foundations.get(i).get(j).loadFace(activity);
            }
        }
        for(int i=0;i<tableau.size();i++)
        {
            for(int j=0;j<tableau.get(i).size();j++)
            {
                tableau.get(i).get(j).loadFace(activity);
            }
        }
    }

    @Override
    public void restoreGame()
    {
        // Card settings and rankings are loaded before the saved game is read.
        super.loadCardPreferences();
        loadRankings(timeLeaderboardId);
        loadRankings(scoreLeaderboardId);
        loadRankings(totalScoreLeaderboardId);
        // With no saved string, nothing below runs and the current board stays as it is.
        String objString = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE).getString(saveKey, "");
        if (!"".equals(objString))
        {
            boolean restored = false;
            try
            {
                // The reads mirror saveGame's order. Each card read back is passed to
                // attach(activity) before the next list is read.
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(objString, 0)));
                freeCells = (ArrayList<CardPile>) ois.readObject();
                for(int i=0;i<freeCells.size();i++)
                {
                    for(int j=0;j<freeCells.get(i).size();j++)
                    {
                        freeCells.get(i).get(j).attach(activity);
                    }
                }
                foundations = (ArrayList<CardPile>) ois.readObject();
                for(int i=0;i<foundations.size();i++)
                {
                    for(int j=0;j<foundations.get(i).size();j++)
                    {
                        foundations.get(i).get(j).attach(activity);
                    }
                }
                tableau = (ArrayList<CardPile>) ois.readObject();
                for(int i=0;i<tableau.size();i++)
                {
                    for(int j=0;j<tableau.get(i).size();j++)
                    {
                        tableau.get(i).get(j).attach(activity);
                    }
                }
                historyEntries = (ArrayList<ScoreRecord>) ois.readObject();
                moveCount = ois.readInt();
                gameScore = ois.readInt();
                elapsedSeconds = ois.readInt();
                gameVariant = ois.readInt();
                bonus = ois.readInt();
                timerMode = ois.readInt();
                ois.close();
                // restored becomes true only after the last int is read and the stream is closed;
                // any caught exception leaves it false.
                restored = true;
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
            catch (OptionalDataException e)
            {
                e.printStackTrace();
            }
            catch (StreamCorruptedException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // A save that can't be read is dropped for a new deal.
            if (!restored)
            {
                // dealNewGame rebuilds the three pile lists through setupPiles and clears the
                // history, so whatever was read before the failure is replaced.
                dealNewGame();
            }
        }
    }

    /**
     * Resets the score, history, move count and win flag, updates the game counters, then builds
     * and deals a fresh board. The card size is computed before setupPiles because setupPiles
     * places every pile and sizes the cards with cardWidth and cardHeight.
     */
    @Override
    public void dealNewGame()
    {
        super.dealNewGame();
        gameScore = 0;
        historyEntries.clear();
        moveCount = 0;
        winHandled = false;
        activity.incrementGameStat(gameIndex, "TOTALGAMES");
        if (gameVariant == 0)
        {
            activity.incrementGameStat(gameIndex, "RANDOM_STARTED");
        }
        if (gameVariant == 1)
        {
            activity.incrementGameStat(gameIndex, "WIN_STARTED");
        }
        if (menuView.iconCodes.indexOf("q")>-1)
        {
            menuView.iconCodes.remove(menuView.iconCodes.indexOf("q"));
            menuView.iconCount = 5;
            menuView.invalidate();
        }
        cardWidth = (int) ((viewWidth - ((int) (viewHeight * 0.005f) * 8))/8.0f);
        cardHeight = (int)(cardWidth*1.35f);
        elapsedSeconds = -1;
        // timerMode is a copy of the timer setting taken at the deal. saveGame stores it, and the
        // drawing, timer and win code read it, so those parts keep the value the game began with.
        timerMode = isTimerOn();
        // Without the timer the multiplier is 1, so a foundation move is worth 10 points. With it
        // the multiplier is 200, worth 2000 points at the start.
        bonus = 1;
        if (isTimerOn()==1)
        {
            bonus = 200;
        }
        setupPiles();
        // deal the shuffled stock round-robin onto the eight columns
        while (stock.size()>0)
        {
            // The inner loop restarts at column 0 for each row and breaks once the stock is empty.
            // With 52 cards, columns 0 to 3 get seven cards and columns 4 to 7 get six.
            for(int i=0;i<tableau.size();i++)
            {
                int x;
                if (isLeftHanded()==1)
                {
                    x = boardLeft + (int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*(tableau.size()-1-i))+(cardWidth*(tableau.size()-1-i));
                }
                else
                {
                    x = boardLeft + (int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
                }
                int top = foundations.get(0).bounds.bottom + (int)(viewHeight*0.02f);
                tableau.get(i).bounds.set(x, top, cardWidth + x, cardHeight + top);
                stock.get(stock.size()-1).setState(1,false);
                // The number dealt so far, 52 minus the stock size, divided by 8, gives the row.
                // The 17th card (16 dealt) sits at row 2, two fanSteps down.
                int cardY = foundations.get(0).bounds.bottom + (int)(viewHeight*0.02f)
                        + tableau.get(i).fanStep * ((52 - stock.size() - (52 - stock.size()) % 8) / 8);
                // The last argument grows by 30 for each card already dealt: 100 for the first
                // card, 340 for the ninth and 1630 for the 52nd.
                stock.get(stock.size()-1).animateTo(x, cardY, tableau.get(i), false, false, 1, (52 - stock.size())*30 + 100);
                // The card is removed only after its animation is set up, so stock.size() in the
                // formulas above still counts it.
                stock.removeCardAt(stock.size()-1);
                if (stock.size()==0)
                {
                    break;
                }
            }
        }
        // restartTimer runs after the deal, so the new timer starts from the elapsedSeconds of -1
        // set above.
        restartTimer();
        activity.movingCards.clear();
    }

    /**
     * Replaces any running Timer with a new one. When this game uses the timer and gameVariant is
     * below 2, it also adds a label and schedules a task every 1000 ms, starting at once. The task
     * runs on the Timer's own thread: it changes elapsedSeconds and bonus there and posts only the
     * redraws to the UI thread.
     */
    @Override
    public void restartTimer()
    {
        super.restartTimer();
        if (timer != null)
        {
            timer.cancel();
        }
        timer = new Timer();
        if (timerLabel != null && timerLabel.getVisibility() == View.VISIBLE)
        {
            removeView(timerLabel);
            timerLabel = null;
        }
        if (timerMode == 1 && gameVariant < 2)
        {
            final LabelView label = new LabelView(activity);
            timerLabel = label;
            paint.setTypeface(CardRenderer.defaultTypeface);
            paint.setTextSize((int)(viewWidth*0.06f));
            // The label is sized from six characters of sample text at 6% of the view width, so
            // its size does not depend on the current time.
            paint.getTextBounds("o00:00", 0, 6, textBounds);
            int width = textBounds.width();
            int height = (int)(textBounds.height()*1.4f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // timerMode is fixed at the deal, but isTimerOn reads the current setting. When both
            // are 1, the label sits 1/1.9 of the board width right of boardLeft; otherwise it is
            // centred.
            if (isTimerOn()==1)
            {
                params.setMargins(boardLeft + (int)(viewWidth/1.9f), 0, 0, 0);
            }
            else
            {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }
            params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
            addView(timerLabel, params);
            timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // With gameVariant 2, each tick does nothing, but the task keeps running.
                    if (gameVariant != 2)
                    {
                        elapsedSeconds++;
                        label.seconds = elapsedSeconds;
                        // the bonus multiplier drops every ten seconds
                        if (elapsedSeconds % 10 == 0)
                        {
                            // The first tick brings elapsedSeconds to 0, which is a multiple of
                            // 10, so this guard stops bonus from dropping at once. From 200 it
                            // falls to 199 at 10 seconds and to 194 at 60, and it reaches the
                            // floor of 0 at 2000 seconds.
                            if (elapsedSeconds > 0)
                            {
                                bonus = bonus - 1;
                            }
                            if (bonus < 0)
                            {
                                bonus = 0;
                            }
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    invalidate();
                                }
                            });
                        }
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (gameVariant != 2)
                                {
                                    label.invalidate();
                                }
                            }
                        });
                    }
                }
            }, 0L, 1000L);
        }
    }

    /**
     * Moves cards to the foundations from a worker thread until the columns and free cells are
     * empty. Each pass moves the first column top card that fits a foundation, checks the free
     * cells, recounts the cards left and starts again. Every move is handed to the UI thread, and
     * the worker then sleeps in 20 ms steps until the card's active flag is false.
     */
    public void autoComplete()
    {
        int remaining = 0;
        for(int i=0;i<tableau.size();i++)
        {
            remaining += tableau.get(i).size();
        }
        for(int i=0;i<freeCells.size();i++)
        {
            remaining += freeCells.get(i).size();
        }
        while (remaining > 0)
        {
            int moved = 0;
            for(int i=0;i<tableau.size();i++)
            {
                int last = tableau.get(i).size()-1;
                if (last >= 0)
                {
                    for(int f=0;f<foundations.size();f++)
                    {
                        // The rule matches a tap: an ace onto an empty foundation, or the next
                        // rank index with a matching cardId. Since && binds tighter than ||, the
                        // ace test stands alone as the first alternative.
                        if (foundations.get(f).size()==0 && tableau.get(i).get(last).rank.equalsIgnoreCase("A")
                                || foundations.get(f).size()>0
                                && foundations.get(f).get(foundations.get(f).size()-1).cardId == tableau.get(i).get(last).cardId
                                && activity.cardRenderer.rankList.indexOf(foundations.get(f).get(foundations.get(f).size()-1).rank)
                                == activity.cardRenderer.rankList.indexOf(tableau.get(i).get(last).rank)-1)
                        {
                            final int targetX = foundations.get(f).bounds.left;
                            final int targetY = foundations.get(f).bounds.top;
                            final CardAnimator card = tableau.get(i).get(last);
                            // active is set here, before the UI thread runs the posted task, so
                            // the wait loop below cannot read false before the animation has
                            // begun.
                            tableau.get(i).get(last).active = true;
                            final int foundationIndex = f;
                            final int columnIndex = i;
                            // The piles, the moves and the score change on the UI thread alone.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The move is recorded before the card lands: the last card's
                                    // landing declares the win, which takes the moves and the score.
                                    addMove(tableau.get(columnIndex),foundations.get(foundationIndex),1,0,0,1,10);
                                    card.animateTo(targetX, targetY, foundations.get(foundationIndex), false, false, 1, 70);
                                    // Invalidating when this is the column's last card lets the
                                    // empty-column placeholder be drawn.
                                    if (tableau.get(columnIndex).size()==1)
                                    {
                                        invalidate();
                                    }
                                    // The card leaves its column as its animation starts.
                                    tableau.get(columnIndex).removeCardAt(last);
                                }
                            });
                            // wait for the animation started on the UI thread
                            while (card.active)
                            {
                                try
                                {
                                    Thread.sleep(20L);
                                }
                                catch (InterruptedException ignored)
                                {
                                }
                            }
                            moved = 1;
                            break;
                        }
                    }
                }
                // After one column move the pass leaves the column loop. The free-cell loop still
                // runs, but with moved already 1 it stops after cell 0.
                if (moved == 1)
                {
                    break;
                }
            }
            for(int i=0;i<freeCells.size();i++)
            {
                int last = freeCells.get(i).size()-1;
                if (last >= 0)
                {
                    for(int f=0;f<foundations.size();f++)
                    {
                        if (foundations.get(f).size()==0 && freeCells.get(i).get(last).rank.equalsIgnoreCase("A")
                                || foundations.get(f).size()>0
                                && foundations.get(f).get(foundations.get(f).size()-1).cardId == freeCells.get(i).get(last).cardId
                                && activity.cardRenderer.rankList.indexOf(foundations.get(f).get(foundations.get(f).size()-1).rank)
                                == activity.cardRenderer.rankList.indexOf(freeCells.get(i).get(last).rank)-1)
                        {
                            final int targetX = foundations.get(f).bounds.left;
                            final int targetY = foundations.get(f).bounds.top;
                            final CardAnimator card = freeCells.get(i).get(last);
                            freeCells.get(i).get(last).active = true;
                            final int foundationIndex = f;
                            final int cellIndex = i;
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    addMove(freeCells.get(cellIndex),foundations.get(foundationIndex),1,0,0,1,10);
                                    card.animateTo(targetX, targetY, foundations.get(foundationIndex), false, false, 1, 70);
                                    if (freeCells.get(cellIndex).size()==1)
                                    {
                                        invalidate();
                                    }
                                    freeCells.get(cellIndex).removeCardAt(last);
                                }
                            });
                            while (card.active)
                            {
                                try
                                {
                                    Thread.sleep(20L);
                                }
                                catch (InterruptedException ignored)
                                {
                                }
                            }
                            moved = 1;
                            break;
                        }
                    }
                }
                if (moved == 1)
                {
                    break;
                }
            }
            // remaining is recounted from the piles after each pass, and the outer loop ends once
            // it reaches 0.
            remaining = 0;
            for(int i=0;i<tableau.size();i++)
            {
                remaining += tableau.get(i).size();
            }
            for(int i=0;i<freeCells.size();i++)
            {
                remaining += freeCells.get(i).size();
            }
        }
        // A final redraw is posted to the UI thread once the loop ends.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                invalidate();
            }
        });
    }

    public void setupPiles()
    {
        // Four foundations of pile type 1. undoMove checks that type when applying the gameVariant-2
        // undo penalty.
        foundations.clear();
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        foundations.add(new CardPile(1,0));
        for(int i=0;i<foundations.size();i++)
        {
            int x;
            if (isLeftHanded()==1)
            {
                x = boardLeft+(int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
            }
            else
            {
                x = boardLeft+viewWidth+(int)(viewHeight*0.005f) - (((int)(viewHeight*0.005f)*(i+1))+(cardWidth*(i+1)));
            }
            int top = boardTop+(int)(viewHeight*0.065f);
            foundations.get(i).bounds.set(x, top, cardWidth + x, cardHeight + top);
        }
        freeCells.clear();
        // Free cells are pile type 5 and columns pile type 2; among these piles, the second
        // constructor argument is 1 only for columns.
        freeCells.add(new CardPile(5,0));
        freeCells.add(new CardPile(5,0));
        freeCells.add(new CardPile(5,0));
        freeCells.add(new CardPile(5,0));
        for(int i=0;i<freeCells.size();i++)
        {
            int x;
            if (isLeftHanded()==1)
            {
                x = boardLeft+viewWidth+(int)(viewHeight*0.005f) - (((int)(viewHeight*0.005f)*(i+1))+(cardWidth*(i+1)));
            }
            else
            {
                x = boardLeft+(int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
            }
            int top = boardTop+(int)(viewHeight*0.065f);
            freeCells.get(i).bounds.set(x, top, cardWidth + x, cardHeight + top);
        }
        tableau.clear();
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        tableau.add(new CardPile(2,1));
        // Every card in CardRenderer.deck gets offset and startY set to 0 and takes the current
        // card size before it joins the stock. This replaces values left from the previous game.
        for(int i=0;i<CardRenderer.deck.size();i++)
        {
            CardRenderer.deck.get(i).offset = 0;
            CardRenderer.deck.get(i).startY = 0;
            CardRenderer.deck.get(i).width = cardWidth;
            CardRenderer.deck.get(i).height = cardHeight;
        }
        stock.clear();
        stock.appendPile(CardRenderer.deck);
        // The stock holds every card of CardRenderer.deck, shuffled twice. The deal then takes cards from
        // its end.
        Collections.shuffle(stock);
        Collections.shuffle(stock);
        for(int i=0;i<tableau.size();i++)
        {
            tableau.get(i).active = true;
            int x;
            if (isLeftHanded()==1)
            {
                x = boardLeft + (int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*(tableau.size()-1-i))+(cardWidth*(tableau.size()-1-i));
            }
            else
            {
                x = boardLeft + (int)(viewHeight*0.005f) + ((int)(viewHeight*0.005f)*i)+(cardWidth*i);
            }
            int top = foundations.get(0).bounds.bottom + (int)(viewHeight*0.01f);
            tableau.get(i).bounds.set(x, top, cardWidth + x, cardHeight + top);
            // Fan spacing is 30% of the card height in orientation mode 1 and 23% otherwise. With
            // cardHeight 168 that is 50 or 38 pixels.
            if (activity.getOrientationMode()==1)
                tableau.get(i).fanStep = (int)(cardHeight*0.3f);
            else
                tableau.get(i).fanStep = (int)(cardHeight*0.23f);
            tableau.get(i).tightStep = (int)(viewHeight*0.018f);
        }
    }

    // undo the last recorded move
    @Override
    public void undoMove()
    {
        // Runs only while moveCount is positive and equals the history length; if the two
        // disagree, undo does nothing. The last record names its source and target piles by uuid.
        if (moveCount > 0 && moveCount == historyEntries.size())
        {
            ScoreRecord move = historyEntries.get(historyEntries.size()-1);
            CardPile source = findPile(move.ownerId);
            CardPile target = findPile(move.gameId);
            // mode holds the turned flag from addMove. The source's current top card goes back to
            // state 0 before any card returns on top of it; doing this later would pick the wrong
            // card.
            if (move.mode == 1)
            {
                source.get(source.size()-1).setState(0,false);
            }
            if (move.selected == 0)
            {
                // With selected 0, cards go back one at a time from the target's top, which
                // reverses their order. With kind 3 and target cards A, B, C (C on top), the
                // source receives C, then B, then A.
                for(int n=1;n<=move.kind;n++)
                {
                    target.get(target.size()-1).setState(move.optionCount,false);
                    source.addCard(target.get(target.size()-1));
                    target.removeCardAt(target.size()-1);
                }
            }
            else
            {
                // With selected 1, n counts down from kind, so index target.size()-n starts at the
                // lowest moved card and walks upward as each card is removed. The source receives
                // the cards in their original order.
                for(int n=move.kind;n>=1;n--)
                {
                    target.get(target.size()-n).setState(move.optionCount,false);
                    CardAnimator card = target.get(target.size()-n);
                    target.removeCardAt(target.size()-n);
                    source.addCard(card);
                }
            }
            // updateAutoComplete runs at once so the "q" icon matches the restored position.
            updateAutoComplete();
            if (gameVariant == 2)
            {
                // Under gameVariant 2, only a move whose target was a foundation (pile type 1)
                // costs 5 points, and the new score is stored as a stat. Otherwise the score drops
                // by the points the move earned, never below 0.
                if (target.pileType == 1)
                {
                    gameScore -= 5;
                    activity.setGameStat(gameIndex, "VEGAS_SCORE", gameScore);
                }
            }
            else
            {
                gameScore = Math.max(gameScore - move.extra, 0);
            }
            historyEntries.remove(historyEntries.size()-1);
            moveCount--;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        loadCardPreferences();
        // The leaderboard ids are set before restoreGame, which passes them to loadRankings. With
        // a save, the board is restored, laid out for the current screen and its timer restarted
        // from the saved elapsedSeconds; otherwise a new game is dealt.
        timeLeaderboardId = "YOUR_TIME_LEADERBOARD_ID";
        scoreLeaderboardId = "YOUR_SCORE_LEADERBOARD_ID";
        totalScoreLeaderboardId = "YOUR_ACHIEVEMENT_ID";
        if (!"".equals(getContext().getSharedPreferences("cards", Context.MODE_PRIVATE).getString(saveKey, "")))
        {
            restoreGame();
            updateScreenSize(true);
            restartTimer();
        }
        else
        {
            dealNewGame();
        }
        updateLeaderboards();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Saves on every detach, so the next attach can restore the board.
        saveGame();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draws the score, multiplier and move boxes along the top, then the empty-pile
        // placeholders and the cards. Any exception while drawing is caught, and the rest of the
        // frame is skipped.
        if (isInEditMode())
        {
            super.onDraw(canvas);
        }
        else
        {
            super.onDraw(canvas);
            try
            {
                paint.setTypeface(CardRenderer.defaultTypeface);
                // The box is sized from a template with six zero digits, so its width stays fixed
                // while gameScore has up to six digits.
                String scoreTemplate = activity.getString(R.string.id_Score) + ": 000000";
                paint.setTextSize((int)(viewWidth*0.05f));
                paint.getTextBounds(scoreTemplate, 0, scoreTemplate.length(), textBounds);
                tempRectF.set(textBounds);
                tempRectF.left = boardLeft + (int)(viewHeight*0.005f);
                tempRectF.top = boardTop + (int)(viewWidth*0.005f);
                tempRectF.right = tempRectF.left + Math.abs(textBounds.width()) + (int)(textBounds.height()*0.4f);
                tempRectF.bottom = tempRectF.top + Math.abs(textBounds.height()) + (int)(textBounds.height()*0.5f);
                int boxHeight = (int) tempRectF.height();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(170, 255, 255, 255));
                canvas.drawRoundRect(tempRectF, tempRectF.height()*0.2f, tempRectF.height()*0.2f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.argb(170, 10, 10, 10));
                paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height())*0.003f);
                canvas.drawRoundRect(tempRectF, tempRectF.height()*0.2f, tempRectF.height()*0.2f, paint);
                paint.setTextSize((int)(viewWidth*0.05f));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(170, 10, 10, 10));
                String scoreLabel = activity.getString(R.string.id_Score) + ":";
                paint.getTextBounds(scoreLabel, 0, scoreLabel.length(), textBounds);
                // labelY is the text baseline in the score box; the moves label reuses it so both
                // labels line up.
                int labelY = (int)(tempRectF.top + tempRectF.height()/2.0f + textBounds.height()/2);
                canvas.drawText(scoreLabel, tempRectF.left + tempRectF.width()*0.03f, tempRectF.top + tempRectF.height()/2.0f + textBounds.height()/2, paint);
                String scoreText = Integer.toString(gameScore);
                paint.getTextBounds(scoreText, 0, scoreText.length(), textBounds);
                canvas.drawText(scoreText, tempRectF.right - tempRectF.width()*0.04f - textBounds.width(), tempRectF.top + tempRectF.height()/2.0f + textBounds.height()/2, paint);
                if (timerMode == 1)
                {
                    // The multiplier box, shown as "x" plus bonus, is drawn only in timed games,
                    // just right of the score box.
                    int bonusLeft = (int) tempRectF.right + (int)(viewWidth*0.005f);
                    String bonusText = "x" + Integer.toString(bonus);
                    paint.setTextSize((int)(viewWidth*0.05f));
                    paint.getTextBounds(bonusText, 0, bonusText.length(), textBounds);
                    tempRectF.set(textBounds);
                    tempRectF.left = bonusLeft;
                    tempRectF.top = boardTop + (int)(viewWidth*0.005f);
                    tempRectF.right = tempRectF.left + Math.abs(textBounds.width()) + (int)(textBounds.height()*0.4f);
                    tempRectF.bottom = tempRectF.top + Math.abs(textBounds.height()) + (int)(textBounds.height()*0.5f);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(170, 255, 255, 255));
                    canvas.drawRoundRect(tempRectF, tempRectF.height()*0.2f, tempRectF.height()*0.2f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.argb(170, 10, 10, 10));
                    paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height())*0.003f);
                    canvas.drawRoundRect(tempRectF, tempRectF.height()*0.2f, tempRectF.height()*0.2f, paint);
                    paint.setTextSize((int)(viewWidth*0.05f));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(170, 10, 10, 10));
                    paint.getTextBounds(bonusText, 0, bonusText.length(), textBounds);
                    canvas.drawText(bonusText, tempRectF.left + tempRectF.width()/2.0f - textBounds.width()/2,
                            tempRectF.top + tempRectF.height()/2.0f + textBounds.height()/2, paint);
                }
                if (gameVariant < 2)
                {
                    String movesTemplate = activity.getString(R.string.id_moves) + ": 000";
                    paint.setTextSize((int)(viewWidth*0.05f));
                    paint.getTextBounds(movesTemplate, 0, movesTemplate.length(), textBounds);
                    tempRectF.set(textBounds);
                    tempRectF.left = boardLeft + viewWidth - textBounds.width() - (int)(textBounds.height()*0.4f);
                    tempRectF.top = boardTop + (int)(viewWidth*0.005f);
                    tempRectF.right = tempRectF.left + Math.abs(textBounds.width());
                    // The moves box takes boxHeight from the score box so the two match in height;
                    // its width comes from a template with three digits.
                    tempRectF.bottom = boxHeight + tempRectF.top;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(170, 255, 255, 255));
                    canvas.drawRoundRect(tempRectF, tempRectF.height()*0.2f, tempRectF.height()*0.2f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.argb(170, 10, 10, 10));
                    paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height())*0.003f);
                    canvas.drawRoundRect(tempRectF, tempRectF.height()*0.2f, tempRectF.height()*0.2f, paint);
                    paint.setTextSize((int)(viewWidth*0.05f));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(170, 10, 10, 10));
                    String movesLabel = activity.getString(R.string.id_moves) + ":";
                    paint.getTextBounds(movesLabel, 0, movesLabel.length(), textBounds);
                    canvas.drawText(movesLabel, tempRectF.left + tempRectF.width()*0.03f, labelY, paint);
                    String movesText = Integer.toString(moveCount);
                    paint.getTextBounds(movesText, 0, movesText.length(), textBounds);
                    canvas.drawText(movesText, tempRectF.right - tempRectF.width()*0.04f - textBounds.width(),
                            tempRectF.top + tempRectF.height()/2.0f + textBounds.height()/2, paint);
                }
                paint.setTypeface(CardRenderer.rankTypeface);
                // Free cells and foundations show only their top card. An empty one gets a
                // translucent rounded placeholder, and an empty foundation also shows the letter
                // A.
                for(int i=0;i<freeCells.size();i++)
                {
                    freeCells.get(i).bounds.copyTo(tempRectF);
                    if (freeCells.get(i).size()==0)
                    {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.argb(170, 255, 255, 255));
                        canvas.drawRoundRect(tempRectF, tempRectF.width()*0.1f, tempRectF.width()*0.1f, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height())*0.003f);
                        canvas.drawRoundRect(tempRectF, tempRectF.width()*0.1f, tempRectF.width()*0.1f, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(tempRectF.width()*0.74f);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                    }
                    else
                    {
                        activity.cardRenderer.drawCardWithStyle(canvas, freeCells.get(i).bounds, freeCells.get(i).get(freeCells.get(i).size()-1), true);
                    }
                }
                paint.setTypeface(null);
                paint.setTypeface(CardRenderer.rankTypeface);
                for(int i=0;i<foundations.size();i++)
                {
                    foundations.get(i).bounds.copyTo(tempRectF);
                    if (foundations.get(i).size()==0)
                    {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.argb(170, 255, 255, 255));
                        canvas.drawRoundRect(tempRectF, tempRectF.width()*0.1f, tempRectF.width()*0.1f, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height())*0.003f);
                        canvas.drawRoundRect(tempRectF, tempRectF.width()*0.1f, tempRectF.width()*0.1f, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(tempRectF.width()*0.74f);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.getTextBounds("A", 0, 1, textBounds);
                        canvas.drawText("A", tempRectF.left + tempRectF.width()/2.0f - textBounds.width()/2,
                                tempRectF.top + tempRectF.height()/2.0f + textBounds.height()/2, paint);
                    }
                    else
                    {
                        activity.cardRenderer.drawCardWithStyle(canvas, foundations.get(i).bounds, foundations.get(i).get(foundations.get(i).size()-1), true);
                    }
                }
                paint.setTypeface(null);
                for(int i=0;i<tableau.size();i++)
                {
                    tableau.get(i).bounds.copyTo(tempRectF);
                    if (tableau.get(i).size()==0)
                    {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.argb(170, 255, 255, 255));
                        canvas.drawRoundRect(tempRectF, tempRectF.width()*0.1f, tempRectF.width()*0.1f, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.setStrokeWidth(Math.min(boundsRect.width(), boundsRect.height())*0.003f);
                        canvas.drawRoundRect(tempRectF, tempRectF.width()*0.1f, tempRectF.width()*0.1f, paint);
                        paint.setTypeface(CardRenderer.rankTypeface);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(tempRectF.width()*0.74f);
                        paint.setColor(Color.argb(100, 10, 10, 10));
                        paint.setTypeface(null);
                    }
                    else
                    {
                        // Column cards are drawn from index 0 upward at their own bounds, so each
                        // later card is painted over the one before.
                        for(int j=0;j<tableau.get(i).size();j++)
                        {
                            if (tableau.get(i).get(j).animating != 1)
                            {
                                activity.cardRenderer.drawCardWithStyle(canvas, tableau.get(i).get(j).bounds, tableau.get(i).get(j), true);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back key presses are consumed by returning true, so the base class never sees them;
        // other keys go to the base class.
        return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Declares the win once the foundations hold 52 cards. winHandled makes the handling run once
     * per game, and a later call returns false even though the board is still complete. The code
     * updates stats and best scores, stops the timer, and on the UI thread replaces the content
     * view with a WinOverlay, then deletes the saved game.
     */
    @Override
    public Boolean checkWin()
    {
        int foundationCards = 0;
        for(int i=0;i<foundations.size();i++)
        {
            foundationCards += foundations.get(i).size();
        }
        if (foundationCards == 52)
        {
            if (winHandled)
            {
                return false;
            }
            winHandled = true;
            if (gameVariant == 0)
            {
                activity.incrementGameStat(gameIndex, "RANDOM_WIN");
                saveLeaderboardScore(totalScoreLeaderboardId, 1);
            }
            if (gameVariant == 1)
            {
                activity.incrementGameStat(gameIndex, "WIN_WIN");
            }
            if (timer != null)
            {
                timer.cancel();
            }
            final WinOverlay results = new WinOverlay(activity);
            results.gameVariant = gameVariant;
            results.gameIndex = gameIndex;
            results.gameName = gameName;
            results.moveCount = moveCount;
            results.score = gameScore;
            results.scoreLeaderboardId = scoreLeaderboardId;
            results.timeLeaderboardId = timeLeaderboardId;
            results.totalScoreLeaderboardId = totalScoreLeaderboardId;
            // Best-score stats change only when the new score is higher. results.bonus is 0, so
            // totalScore equals score.
            if (gameVariant == 0 && activity.getGameStat(gameIndex, "RANDOM_BESTSCORE") < results.score)
            {
                activity.setGameStat(gameIndex, "RANDOM_BESTSCORE", results.score);
                results.scoreBest = true;
            }
            if (gameVariant == 1 && activity.getGameStat(gameIndex, "WIN_BESTSCORE") < results.score)
            {
                activity.setGameStat(gameIndex, "WIN_BESTSCORE", results.score);
                results.scoreBest = true;
            }
            results.bonus = 0;
            results.totalScore = results.score + results.bonus;
            if (gameVariant == 0 && activity.getGameStat(gameIndex, "RANDOM_BESTTOTALSCORE") < results.totalScore)
            {
                activity.setGameStat(gameIndex, "RANDOM_BESTTOTALSCORE", results.totalScore);
                results.totalScoreBest = true;
            }
            if (gameVariant == 1 && activity.getGameStat(gameIndex, "WIN_BESTTOTALSCORE") < results.totalScore)
            {
                activity.setGameStat(gameIndex, "WIN_BESTTOTALSCORE", results.totalScore);
                results.totalScoreBest = true;
            }
            saveLeaderboardScore(scoreLeaderboardId, (long) results.totalScore);
            // Times go to the time leaderboard in milliseconds, and only when more than 10 seconds
            // have passed. Example: 245 seconds is sent as 245000.
            if (timerMode == 1 && elapsedSeconds > 10)
            {
                saveLeaderboardScore(timeLeaderboardId, (long) (elapsedSeconds * 1000));
            }
            results.seconds = elapsedSeconds;
            if (timerMode == 1 && gameVariant < 2)
            {
                // A stored best time of 0 counts as no time yet, so the first timed win always
                // sets it; later wins set it only when they are faster.
                if (gameVariant == 0 && (activity.getGameStat(gameIndex, "RANDOM_BESTTIME") > results.seconds || activity.getGameStat(gameIndex, "RANDOM_BESTTIME") == 0))
                {
                    activity.setGameStat(gameIndex, "RANDOM_BESTTIME", results.seconds);
                    results.timeBest = true;
                }
                if (gameVariant == 1 && (activity.getGameStat(gameIndex, "WIN_BESTTIME") > results.seconds || activity.getGameStat(gameIndex, "WIN_BESTTIME") == 0))
                {
                    activity.setGameStat(gameIndex, "WIN_BESTTIME", results.seconds);
                    results.timeBest = true;
                }
            }
            recordWin(results.totalScore);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.setContentView(results);
                    deleteSavedGame();
                }
            });
        }
        return foundationCards == 52;
    }

    public void showNextGameNotice()
    {
        showToast(activity.getString(R.string.id_changesnewgame));
    }

    /**
     * Suggests a move by calling animateMove with no destination pile and a longer last argument,
     * and records nothing. It tries the free cells first (only while auto-move is on), then each
     * column's top card onto a foundation, then the column's run onto another column. The first
     * hint found ends the search.
     */
    @Override
    public void showHint()
    {
        for(int i=0;i<freeCells.size();i++)
        {
            if (isAutoMoveOn()==1 && !freeCells.get(i).hasAnimatingCards() && freeCells.get(i).size()==1)
            {
                CardAnimator card = freeCells.get(i).get(0);
                if (card != null)
                {
                    for(int j=0;j<foundations.size();j++)
                    {
                        if (((foundations.get(j).size()==0 && card.rank.equalsIgnoreCase("A")) ||
                                (foundations.get(j).size()>0 &&
                                        foundations.get(j).get(foundations.get(j).size()-1).cardId == card.cardId &&
                                        activity.cardRenderer.rankList.indexOf(foundations.get(j).get(foundations.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(card.rank)-1))
                                && freeCells.get(i).indexOf(card)==freeCells.get(i).size()-1)
                        {
                            int targetX = foundations.get(j).bounds.left;
                            int targetY = foundations.get(j).bounds.top;
                            freeCells.get(i).animateMove(card.startX, card.startY, card.startX, card.startY, targetX, targetY, null, 1, 1000);
                            return;
                        }
                    }
                    for(int j=0;j<tableau.size();j++)
                    {
                        if (tableau.get(j).size()>0 && tableau.get(j).get(tableau.get(j).size()-1).backgroundColor != card.backgroundColor &&
                                activity.cardRenderer.rankList.indexOf(tableau.get(j).get(tableau.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(card.rank)+1)
                        {
                            int targetX = tableau.get(j).bounds.left;
                            int targetY = tableau.get(j).bounds.top;
                            if (tableau.get(j).size()>0)
                            {
                                targetX = tableau.get(j).get(tableau.get(j).size()-1).bounds.left;
                                targetY = tableau.get(j).get(tableau.get(j).size()-1).bounds.top + tableau.get(j).fanStep;
                            }
                            freeCells.get(i).animateMove(card.startX, card.startY, card.startX, card.startY, targetX, targetY, null, 1, 1000);
                            return;
                        }
                    }
                }
            }
        }
        for(int i=0;i<tableau.size();i++)
        {
            if (!tableau.get(i).hasAnimatingCards() && tableau.get(i).size()>0)
            {
                CardAnimator card = tableau.get(i).get(tableau.get(i).size()-1);
                if (card != null)
                {
                    for(int j=0;j<foundations.size();j++)
                    {
                        if (((foundations.get(j).size()==0 && card.rank.equalsIgnoreCase("A")) ||
                                (foundations.get(j).size()>0 &&
                                        foundations.get(j).get(foundations.get(j).size()-1).cardId == card.cardId &&
                                        activity.cardRenderer.rankList.indexOf(foundations.get(j).get(foundations.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(card.rank)-1))
                                && tableau.get(i).indexOf(card)==tableau.get(i).size()-1)
                        {
                            int targetX = foundations.get(j).bounds.left;
                            int targetY = foundations.get(j).bounds.top;
                            tableau.get(i).animateMove(card.startX, card.startY, card.startX, card.startY, targetX, targetY, null, 1, 1000);
                            return;
                        }
                    }
                    // A hint always moves the whole run from findFannedStart, whereas a tap can
                    // start at any fanned card.
                    int fannedStart = tableau.get(i).findFannedStart();
                    CardAnimator runStart = tableau.get(i).get(fannedStart);
                    // An empty column is offered only when fannedStart is above 0, so a column
                    // made entirely of the run is not suggested. It also needs a run no longer
                    // than countFreeSpaces(); a card target allows one more.
                    for(int j=0;j<tableau.size();j++)
                    {
                        // the run fits into an empty column, or onto a matching card
                        if (j != i && ((tableau.get(j).size()==0 && fannedStart > 0 && tableau.get(i).size()-fannedStart < countFreeSpaces()+1)
                                || (tableau.get(j).size()>0 && tableau.get(i).size()-fannedStart <= countFreeSpaces()+1
                                && tableau.get(j).get(tableau.get(j).size()-1).backgroundColor != runStart.backgroundColor
                                && activity.cardRenderer.rankList.indexOf(tableau.get(j).get(tableau.get(j).size()-1).rank)==activity.cardRenderer.rankList.indexOf(runStart.rank)+1)))
                        {
                            int targetX = tableau.get(j).bounds.left;
                            int targetY = tableau.get(j).bounds.top;
                            if (tableau.get(j).size()>0)
                            {
                                targetX = tableau.get(j).get(tableau.get(j).size()-1).bounds.left;
                                targetY = tableau.get(j).get(tableau.get(j).size()-1).bounds.top + tableau.get(j).fanStep;
                            }
                            tableau.get(i).animateMove(runStart.startX, runStart.startY, runStart.startX, runStart.startY, targetX, targetY, null, 1, 1000);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Values come straight from the settings items, and callers compare them with 1.
     */
    public int isAutoMoveOn()
    {
        return settingsItems.get(1).value;
    }

    public int isLeftHanded()
    {
        return settingsItems.get(0).value;
    }

    public int isTimerOn()
    {
        return settingsItems.get(2).value;
    }
}
