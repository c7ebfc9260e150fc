package com.tormetia.solitaire;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * A pile is an ordered list of card views from bottom (index 0) to top (last index). The handler,
 * pending destination and moving view are transient, so they are null after deserialization until
 * the next move sets them.
 */
public class CardPile extends ArrayList<CardAnimator> implements Serializable {

    private transient CardPile pendingPile;
    private transient CardStackView movingView;
    private transient Handler handler;

    public int pileType = 0;
    public int layoutMode = 0;
    public boolean active = true;
    public boolean autoFan = false;
    public boolean fanned = false;
    public boolean animating = false;

    public int fanStep = 0;
    public int tightStep = 0;

    public int moveMode = 0;
    public Random random = new Random();

    public UUID uuid = null;
    public int sequenceStart = 0;
    public Bounds bounds = new Bounds();
    public Bounds lastBounds = new Bounds();

    public CardPile(int pileType, int layoutMode) {
        this.pileType = pileType;
        this.layoutMode = layoutMode;
        this.uuid = UUID.randomUUID();
    }

    //send the touched cards as a moving view across the screen from this pile to the destination pile
    public int animateMove(int touchX, int touchY, int startX, int startY, int destX, int destY, final CardPile destination, final int moveMode, final int speed) {

        CardAnimator first = get(0);
        // The cards are taken off this pile before the animation starts. If nothing was hit the
        // method returns 0 and no view or end action is created, so the pile is not marked as
        // animating.
        final CardPile moved = splitPile(touchX, touchY, first.width, first.height);
        if (moved.size() == 0) return 0;
        this.animating = true;
        // The moved cards are kept in the activity's movingCards list while in flight, and the end
        // action takes them out again.
        first.activity.movingCards.addAll(moved);
        pendingPile = destination;
        this.moveMode = moveMode;
        handler = new Handler(first.activity.getMainLooper());
        final RelativeLayout root = (RelativeLayout)first.activity.getWindow().getDecorView().getRootView().findViewById(R.id.game_layout_id);

        // Only the bottom moved card is flagged active; hasAnimatingCards checks every card except
        // the top one of a pile.
        moved.get(0).active = true;
        movingView = new CardStackView(first.activity, moved, first.width, first.height, fanStep);
        moved.get(0).startX = startX;
        moved.get(0).startY = startY;
        movingView.showSymbols = false;
        movingView.setVisibility(View.VISIBLE);
        root.addView(movingView);

        // The view moves by the difference between destination and start, so startX/startY must be
        // the screen position the touched cards had on this pile.
        movingView.animate().setDuration(speed).translationXBy(destX - startX).translationYBy(destY - startY)
                .withEndAction(new Runnable(){
                    @Override
                    public void run() {
                        moved.get(0).active = false;
                        for (int i=0; i<moved.size(); i++) {
                            // Each card is looked up first so that a card missing from movingCards
                            // is skipped instead of being removed at index -1.
                            if (moved.get(0).activity.movingCards.indexOf(moved.get(i)) > -1) {
                                moved.get(0).activity.movingCards.remove(moved.get(0).activity.movingCards.indexOf(moved.get(i)));
                            }
                        }
                        // With no destination the cards go back onto this pile, which makes a move
                        // with a null destination undo the split.
                        if (CardPile.this.pendingPile != null)  CardPile.this.pendingPile.appendPile(moved);
                        else CardPile.this.appendPile(moved);
                        CardPile.this.pendingPile = null;

                        //in move mode 1 the new top card of the source pile is turned over
                        if (CardPile.this.moveMode == 1) CardPile.this.flipTopCard();

                        //allow the views to update and then erase the dummy card stack after animation is done
                        CardPile.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CardPile.this.clearMovingView();
                            }
                        }, 5);
                        CardPile.this.animating = false;

                        if (moved.get(0).activity.findViewById(R.id.game_layout_id) != null) {
                            ((GameLayout)moved.get(0).activity.findViewById(R.id.game_layout_id)).checkWin();
                        }
                        ((GameLayout)moved.get(0).activity.findViewById(R.id.game_layout_id)).invalidate();
                        // The temporary pile is emptied after appendPile has copied its cards, so
                        // the destination no longer shares this list. The return value below is
                        // read before the end action runs.
                        moved.clear();
                    }
                }).withStartAction(new Runnable() {
            @Override
            public void run() {
                moved.get(0).activity.playSlideSound();
            }
        }).start();

        return moved.size();
    }

    //open (show) or conceal a pile if there is more than a single card
    public void toggleFanned() {
        // A single card or an empty pile can never be fanned. Only a real toggle relays the cards
        // out.
        if (size() < 2) {
            fanned = false;
        } else {
            fanned = !fanned;
            reposition(bounds.left, bounds.top, get(0).width, get(0).height);
        }
    }

    //position all cards in the pile based on the stack type
    public void reposition(int left, int top, int cardWidth, int cardHeight) {
        // The bounds start as exactly one card. appendPile then extends the bottom for column
        // layouts.
        bounds.set(left, top, left+cardWidth, top+cardHeight);
        for (int i=0; i<size(); i++) { get(i).height = cardHeight; get(i).width = cardWidth;}
        // Cards are moved into a temporary pile and appended back, so the offsets are recomputed
        // from index 0 with the new card size.
        CardPile temp = new CardPile(0, 0);
        temp.addAll(this);
        clear();
        appendPile(temp);
        temp.clear();
    }

    //removes the card at the given position and recalculates the bottom of the pile
    public boolean removeCardAt(int position) {
        if (size() > position) {
            remove(position);
            if (layoutMode == 1) {
                int tight=0, wide=0;
                // Every card except the top adds one step to the top card's y offset. Face-down
                // cards and the tight part of a fanned pile, below its fanned start, use
                // tightStep, and the rest use fanStep, as in appendPile.
                for(int i=0;  i<size()-1; i++) {
                    if (get(i).getState() == 0) tight++;
                }
                for(int i=0;  i<size()-1; i++) {
                    if (get(i).getState() == 1) {
                        if (!fanned || i >= findFannedStart()) wide++;
                        else tight++;
                    }
                }
                if (size() > 0) {
                    get(size()-1).startY = bounds.top + Math.max(wide, 0) * fanStep + tightStep * tight;
                    bounds.bottom = get(size()-1).startY + get(size()-1).height;
                } else {
                    // An empty column keeps the height of one card slot, 1.35 times its width; for
                    // example, a width of 100 gives a bottom 135 below the top.
                    bounds.bottom = bounds.top + (int)(1.35f * bounds.width());
                }
            }
            sequenceStart = findRunStart();
            return true;
        }
        return false;
    }

    //adds a list of views to the card stack
    public boolean appendPile(CardPile pile) {
        // The size is checked before adding, so auto-fan is only considered when the pile already
        // held more than four cards.
        Boolean probablyFan = size() > 4;
        addAll(pile);
        for (int i=0; i<size(); i++) {
            get(i).startX = bounds.left;
            get(i).startY = bounds.top;
            if (layoutMode == 1) {
                if (i > 0) {
                    // Each card is offset from the one below it: tightStep below a face-down card
                    // or inside the fanned range, fanStep otherwise.
                    if (get(i-1).getState() == 0) get(i).startY = get(i-1).startY + tightStep;
                    else if (fanned && i <= findFannedStart()) get(i).startY = get(i-1).startY + tightStep;
                    else get(i).startY = get(i-1).startY + fanStep;
                }
                bounds.bottom = get(i).startY + get(i).height;
            }
            get(i).bounds.set(get(i).startX, get(i).startY, get(i).startX + get(i).width, get(i).startY + get(i).height);
            get(i).flipping = false;
            get(i).active = false;
        }
        //auto-fan the stack view based on card size reaching the lowest visual area on screen
        if (autoFan && probablyFan && bounds.bottom > get(0).activity.cardRenderer.screenHeight) {
            fanned = true;
            reposition(bounds.left, bounds.top, get(0).width, get(0).height);
        }
        sequenceStart = findRunStart();
        return true;
    }

    //adds a single view to the card stack
    public boolean addCard(CardAnimator card) {
        add(card);
        // This gives a random value from -1 to 2.
        card.offset = random.nextInt(4) - 2 + 1;
        card.startX = bounds.left;
        card.startY = bounds.top;
        if (layoutMode == 1) {
            // The new card's y is built from the steps of all cards under it, the same rule
            // appendPile uses.
            for (int i=1; i < size(); i++) {
                if (get(i-1).getState() == 0) {
                    card.startY += tightStep;
                } else {
                    if (fanned && i <= findFannedStart())
                        card.startY += tightStep;
                    else card.startY += fanStep;
                }
            }
            bounds.bottom = card.startY + card.height;
        }
        card.bounds.set(card.startX, card.startY, card.startX + card.width, card.startY + card.height);
        sequenceStart = findRunStart();
        return true;
    }

    //returns the card animator view at a specific motion event coordinate
    public CardAnimator cardAt(int x, int y, int width, int height) {
        CardAnimator result = null;
        // 999 means no face-up card was hit. The loop keeps the highest hit index, which is the
        // card drawn on top.
        int index = 999;

        if (pileType == 2) {
            for (int k=0; k<size(); k++) {
                if (get(k).getState() == 1 &&
                        get(k).bounds.contains(x, y)) {
                    index = k;
                }
            }
            if (index < 999) result = get(index);
            // Touching a card inside the tightened part of an auto-fanned column toggles the fan
            // instead of being a precise pick.
            if (autoFan && index < findFannedStart()) toggleFanned();
        }

        // Pile types 1, 4 and 5 always answer with their top card, whatever the touch position, or
        // with null when empty.
        if (pileType == 1 && size() > 0)
            result = get(size() - 1);
        if (pileType == 4 && size() > 0)
            result = get(size() - 1);
        if (pileType == 5 && size() > 0)
            result = get(size() - 1);

        return result;
    }

    //display the top card of the pile
    public void flipTopCard() {
        if (size()> 0 && get(size()-1).getState() == 0)
            get(size()-1).setState(1, true);
    }

    //takes the touched card with all cards above it (or the top card) off this pile into a new pile
    public CardPile splitPile(int x, int y, int width, int height) {

        CardPile result = new CardPile(0, 1);

        if (pileType == 2) {

            // If no face-up card is hit, topIndex stays 999: the copy loop adds nothing, and the
            // removal count is negative, so nothing is removed.
            int topIndex=999;

            for (int i=0; i<size(); i++) {
                if (get(i).getState() == 1 &&
                        get(i).bounds.contains(x, y)) topIndex = i;
            }
            for (int i=topIndex; i<size(); i++) {
                result.add(get(i));
            }
            // The count is fixed before removal starts, because removeCardAt shrinks size() on
            // each pass.
            for (int i=0, rLen=size()-topIndex; i<rLen; i++) {
                removeCardAt(size() - 1);
            }
            if (result.size() > 0) {
                result.bounds.set(
                        result.get(0).bounds.left,
                        result.get(0).bounds.top,
                        result.get(result.size() - 1).bounds.right,
                        result.get(result.size() - 1).bounds.bottom);
            } else {
                result.bounds.set(0, 0, 0, 0);
            }
        }
        if (pileType == 4) {
            //the top card on the foundation is always the last
            result.addCard(get(size() - 1));
            // For type 4 the moving card sits at the right edge of the pile bounds.
            result.bounds.set(bounds.right - width, bounds.top, bounds.right, bounds.bottom);
            removeCardAt(size() - 1);
        }
        if (pileType == 5) {
            result.addCard(get(size() - 1));
            result.bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
            removeCardAt(size() - 1);
        }
        if (pileType == 1) {
            result.addCard(get(size() - 1));
            result.bounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
            removeCardAt(size() - 1);
        }
        return result;
    }

    //true while a card below the top one or the pile itself is moving, flipping or shaking
    public boolean hasAnimatingCards() {
        // The top card is not checked.
        for (int i=0; i<size()-1; i++)
            if (get(i).active ||
                    get(i).flipping ||
                    get(i).shaking) {
                return true;
            }
        return this.animating;
    }

    //index where the ordered run of matching cards at the top of the pile begins
    public int findRunStart() {
        // An empty pile returns -1 here. The loop walks down while each lower card has the same
        // cardId and its rank is one step after the upper card's rank in cardRenderer.rankList.
        if (size() == 1) return 0;
        int result = size() - 1;
        for (int i=size()-1; i >= 1; i--) {
            if (
                get(i).cardId == get(i-1).cardId
                && get(i).activity.cardRenderer.rankList.indexOf(get(i).rank) == get(i).activity.cardRenderer.rankList.indexOf(get(i-1).rank) - 1
                    ) result = i - 1; else break;
        }
        return result;
    }

    //index where the ordered run of alternating colours at the top of the pile begins
    public int findFannedStart() {
        // The same walk as findRunStart, but it requires a different backgroundColor instead of
        // the same cardId.
        if (size() == 1) return 0;
        int result = size() - 1;
        for (int i=size()-1; i >= 1; i--) {
            if ( get(i).backgroundColor != get(i-1).backgroundColor
                    && get(i).activity.cardRenderer.rankList.indexOf(get(i).rank) == get(i).activity.cardRenderer.rankList.indexOf(get(i-1).rank) - 1
                    ) result = i - 1; else break;
        }
        return result;
    }

    public void clearMovingView() {
        // The parent is cast to GameLayout, so the moving view must have been added to that
        // layout.
        if (movingView != null && movingView.getVisibility() == View.VISIBLE) {
            ((GameLayout) movingView.getParent()).removeView(movingView);
            movingView = null;
        }
        this.animating = false;
    }

}
