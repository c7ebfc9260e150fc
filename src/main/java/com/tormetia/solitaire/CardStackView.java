/*
 * Draws a pile of cards fanned downward by cardOffset in a floating view, or only the back of its
 * first card when showBack is set, with a blurred shadow under the pile. When attached, the view
 * sizes itself from the pile's bounds, or from one card's size if the pile has no height, adding
 * 15% of the card width as room for the shadow. If the first card is animating or shaking, the
 * view is also placed over that card's start point. All card rendering goes through the activity's
 * cardRenderer, and returnCards empties the view back into sourcePile.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

// A view for drawing a stack of cards
public class CardStackView extends View {
    
    /**
     * Set from the context in setActivity; supplies the cardRenderer used for every draw.
     */
    private GameActivity activity;
    private Rect bounds = new Rect(0, 0, 0, 0);
    /**
     * Static, so it is shared by all stack views; the shadow code sets its mask filter and clears
     * it again so later uses do not inherit the blur.
     */
    private static final Paint maskPaint = new Paint();
    private RectF roundBounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    public CardPile cards, sourcePile;
    public boolean showBack = false;
    public boolean showSymbols = true;
    private int cardWidth = 0, cardHeight = 0;
    /**
     * Vertical step in pixels between successive cards of the stack.
     */
    private int cardOffset = 0;
    
    /**
     * The context must be a GameActivity outside edit mode; sourcePile is not set here and must be
     * assigned before returnCards() is called.
     */
    public CardStackView(Context context, CardPile newCards, int newWidth, int newHeight, int newOffset) {
        super(context);
        cards = newCards;
        cardWidth = newWidth;
        cardHeight = newHeight;
        cardOffset = newOffset;
        setActivity(context);
    }
    
    private void setActivity(Context context) {
        if (!isInEditMode()) { // Don't execute in layout editor mode
            activity = (GameActivity) context;
            maskPaint.setAntiAlias(true);
        }
    }
    
    /**
     * Every card goes back to sourcePile in order before cards is cleared, so after this the stack
     * holds no cards.
     */
    public void returnCards()
    {
        // Return the cards to their source pile
        for(int i = 0; i < cards.size(); i++)
        {
            // Cards are appended from index 0 upward, so sourcePile receives them in the same
            // order they hold here.
            sourcePile.addCard(cards.get(i));
        }
        cards.clear();
    }
    
    @Override
    protected void onAttachedToWindow() {
        RelativeLayout.LayoutParams layoutParams;
        // A pile bounds height of 0 means no pile size is known, so one card's size is used;
        // either way 15% of cardWidth is added, e.g. cardWidth 100 gives 15 extra pixels in each
        // direction.
        if(cards.bounds.height() > 0)
        {
            layoutParams = new RelativeLayout.LayoutParams((int) (cards.bounds.width() + (float) cardWidth * 0.15f),
                    cards.bounds.height() + (int) ((float) cardWidth * 0.15f));
        } else
        {
            layoutParams = new RelativeLayout.LayoutParams((int) ((float) cardWidth + (float) cardWidth * 0.15f),
                cardHeight + (int) ((float) cardWidth * 0.15f));
        }
        // Cards are drawn at 0.1 of the card width inside the view, so subtracting that from
        // startX/startY makes the drawn card sit over the animating card. cards must hold at least
        // one card here because get(0) is read.
        if(cards.get(0).active || cards.get(0).shaking) // Set view on top of animating card
        {
            layoutParams.setMargins((int) (cards.get(0).startX - (float) cards.get(0).width * 0.1f),
                (int) (cards.get(0).startY - (float) cards.get(0).width * 0.1f), 0, 0);
        }
        setLayoutParams(layoutParams);
        // Transparent, so only the drawn cards and shadow cover what lies beneath.
        setBackgroundColor(0x00000000);
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.isInEditMode()) { // Don't execute in layout editor mode
            super.onDraw(canvas);
        } else {
            if(!showBack) // Draw stack
            {
                // Draw shadow
                if(cards.size() > 0)
                {
                    // The shadow starts at 0.056 of the card width, just before the 0.1 origin the
                    // cards use, and is drawn with a corner radius of 10% of the pile width.
                    roundBounds.set((int) ((float) cardWidth * 0.056f), (int) ((float) cardWidth * 0.056f),
                            cards.bounds.width(), cards.bounds.height());
                    maskPaint.setColor(Color.argb(180, 20, 20, 20));
                    maskPaint.setMaskFilter(activity.cardRenderer.blurFilter);
                    canvas.drawRoundRect(roundBounds, (float) cards.bounds.width() * 0.10f,
                        (float) cards.bounds.width() * 0.10f, maskPaint);
                    // Cleared because the paint is shared; without this the next use would still
                    // blur.
                    maskPaint.setMaskFilter(null);
                }
                // Draw cards
                for(int i = 0; i < cards.size(); i++)
                {
                    int x = (int) ((float) cardWidth * 0.1f);
                    // Each card sits cardOffset lower than the one before, e.g. offset 30 and
                    // cardWidth 100 put card 2 at y = 10 + 60 = 70.
                    int y = (int) ((float) cardWidth * 0.1f) + cardOffset * i;
                    // Each card is drawn 1.2% of the card width larger than its nominal size in
                    // both directions.
                    bounds.set(x, y, x + cardWidth + (int) ((float) cardWidth * 0.012f), y + cardHeight + (int) ((float) cardWidth * 0.012f));
                    // The card's own offset is zeroed only for this draw so the renderer places it
                    // by bounds alone, then restored because the same card object is still used by
                    // the game.
                    int originalOffset = cards.get(i).offset;
                    cards.get(i).offset = 0;
                    activity.cardRenderer.drawCardByStyle(canvas, bounds, cards.get(i), showSymbols);
                    cards.get(i).offset = originalOffset;
                }
            } else // Draw the first card's back
            {
                int x = (int) ((float) cardWidth * 0.1f);
                int y = (int) ((float) cardWidth * 0.1f);
                // The back is sized at 1.35 times the card width rather than cardHeight.
                bounds.set(x, y, x + cardWidth, y + (int) ((float) cardWidth * 1.35f));
                int originalOffset = cards.get(0).offset;
                cards.get(0).offset = 0;
                activity.cardRenderer.drawCardBack(canvas, bounds, cards.get(0), showSymbols);
                cards.get(0).offset = originalOffset;
            }
        }
    }    
}
