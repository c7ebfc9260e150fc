/*
 * Shows a bar of glyph icons along the bottom of the screen in portrait or the left edge in
 * landscape, and opens popup lists from it. Each slot letter in iconCodes is drawn over a layered
 * "j" glyph. A tap on slot "g", "f" or "p" opens the game menu, settings or stats popup as a
 * MenuListView added to the game layout, and the tap is then reported to the layout. At most one
 * popup is open, since every open goes through dismissPopup first. Choices made in the popups come
 * back through handleMenuAction, onSettingChanged and notifyItemChosen, which forward them to the
 * layout or the activity. gameLayout is only looked up in onAttachedToWindow, so the bar must be
 * attached under the game layout before any touch or menu action arrives.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GameMenuView extends View {
    
    public GameActivity activity = null;
    /**
     * Number of slots the bar is split into evenly, for both drawing and hit testing.
     */
    public int iconCount = 0;
    public ArrayList<String> iconCodes = new ArrayList<String>();
    /**
     * Null until set by the caller; showStatsPopup passes it to the popup as is, and settingsItems
     * is used the same way by showSettingsPopup.
     */
    public ArrayList<MenuItem> statsItems = null;
    public ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    public ArrayList<MenuItem> settingsItems = null;
    /**
     * Debounce flag cleared on a tap and set again 300 ms later.
     */
    public boolean clickable = true;
    private Rect itemBounds = new Rect(0, 0, 0, 0);
    private Rect textBounds = new Rect(0, 0, 0, 0);
    private RectF roundBounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private final Paint paint = new Paint();
    private GameLayout gameLayout;
    /**
     * The single open popup, or null.
     */
    private MenuListView popup;
    
    public GameMenuView(Context context) {
        super(context);
        init(context);
    }
    
    public void dismissPopup()
    {
        // Delete existing popup
        if(popup != null && popup.getVisibility() == View.VISIBLE)
        {
            // The popup is only removed from the layout while visible, but the reference is
            // dropped in every case.
            gameLayout.removeView(popup);
        }
        popup = null;
    }
    
    public void handleMenuAction(int which)
    {
        // which is the index in menuItems; index 1 is the empty slot and has no case.
        switch(which) {
            case 0: // New game
                // In network mode a new game reloads through the activity and skips the
                // interstitial check.
                if(gameLayout.networkMode)
                {
                    activity.loadGame(gameLayout.gameIndex, gameLayout.gameVariant);
                } else
                {
                    // If maybeShowInterstitial returns true, no new game is started here.
                    if(!activity.maybeShowInterstitial(4))
                    {
                        gameLayout.startNewGame();
                    }
                }
                break;
            case 2: // Daily challenges
                gameLayout.showDailyChallenges();
                break;
            case 3: // Restart
                // Restart is ignored in network mode, which matches its label being blanked there.
                if(!gameLayout.networkMode) gameLayout.restart();
                break;
            case 4: // Rules
                gameLayout.showGameDescription();
                break;
            case 5: // Statistics
                gameLayout.showStats();
                break;
            case 6: // Main menu
                // Replacing the content view drops the whole game screen, this bar included.
                activity.setContentView(R.layout.activity_game); // Return to main menu
                break;
            case 7: // Exit
                activity.showExitDialog();
                break;
        }
    }
    
    public void showPopup(int x, int y) {
        // Delete existing popup
        dismissPopup();
        // Add popup and move it in the game layout
        popup = new MenuListView(activity, menuItems, x, y);
        // Only the game menu popup is shown enlarged.
        popup.enlarged = true;
        gameLayout.addView(popup);
    }
    
    public void notifyItemChosen(int item) {
        // The popup's item index is passed through unchanged as the leaderboard index.
        gameLayout.openLeaderboardByIndex(item);
    }
    
    /**
     * iconCodes holds the bar's slot letters; iconCount is not set here and must not exceed its
     * size, or onDraw and onTouchEvent read past the end. The menuItems order must match the codes
     * in handleMenuAction.
     */
    public void init(Context context) {
        if (!isInEditMode()) { // Don't execute in layout editor mode
            // A fixed id lets the rest of the screen find the bar.
            setId(R.id.game_menu_id);
            activity = (GameActivity) context;
            paint.setAntiAlias(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) paint.setDither(true);
            paint.setFilterBitmap(true);
            // Three slot letters: "g" game menu, "f" settings and "p" stats.
            iconCodes.add("g");
            iconCodes.add("f");
            iconCodes.add("p");
            
            menuItems.add(new MenuItem()); // New Game
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_newgame);
            menuItems.add(new MenuItem()); // Empty slot
            menuItems.get(menuItems.size() - 1).label = "";
            menuItems.add(new MenuItem()); // Daily challenges
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_Daily_challenges);
            menuItems.add(new MenuItem()); // Restart
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_restart);
            menuItems.add(new MenuItem()); // Rules
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_rules);
            menuItems.add(new MenuItem()); // Statistics
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_stats);
            menuItems.add(new MenuItem()); // Menu
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_gamemenu);
            menuItems.add(new MenuItem()); // Exit
            menuItems.get(menuItems.size() - 1).label = activity.getString(R.string.id_exit);
        }
    }
    
    public void showMenu() {
        // The game menu opens at the left edge, at a y equal to the bar's height.
        showPopup(0, this.getHeight());
    }
    
    public void onSettingChanged(int position) {
        gameLayout.onSettingChanged(position);
    }
    
   public void showSettingsPopup(int x, int y) {
        // Delete existing popup
        dismissPopup();
        // Add popup and move it in the game layout
        popup = new MenuListView(activity, settingsItems, x, y);
        gameLayout.addView(popup);
    }
    
    public void showStatsPopup(int x, int y) {
        // Delete existing popup
        dismissPopup();
        // Add popup and move it in the game layout
        popup = new MenuListView(activity, statsItems, x, y);
        gameLayout.addView(popup);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the game layout is not found, gameLayout stays null and the touch and menu handlers
        // cannot be used.
        if(activity.findViewById(R.id.game_layout_id) != null)
        {
            gameLayout = (GameLayout) activity.findViewById(R.id.game_layout_id);
            if(gameLayout.networkMode) // No restart in network mode
            {
                // Index 1 is already empty; index 3 is Restart.
                menuItems.get(1).label = "";
                menuItems.get(3).label = "";
            }
        }
        RelativeLayout.LayoutParams layoutParams;
        // With size 1 the bar takes a ninth of the screen height in portrait or a tenth of its
        // width in landscape, e.g. 1080x1920 gives 1080x213.
        int size = 1;
        if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
            layoutParams = new RelativeLayout.LayoutParams(activity.cardRenderer.screenWidth, activity.cardRenderer.screenHeight * size / 9);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); // placed at the bottom of the screen
        } else {
            layoutParams = new RelativeLayout.LayoutParams(activity.cardRenderer.screenWidth * size / 10, activity.cardRenderer.screenHeight);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE); // placed at the left of the screen
        }
        setLayoutParams(layoutParams);
        setBackgroundColor(Color.TRANSPARENT);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.isInEditMode()) { // Don't execute in layout editor mode
            super.onDraw(canvas);
        } else {
            for (int i = 0; i < iconCount; i++) {
                // An empty code leaves its slot blank but still takes up its share of the bar.
                if (iconCodes.get(i).equalsIgnoreCase("")) continue;
                // Letter selection
                paint.setTypeface(activity.cardRenderer.rankTypeface);
                // The item bounds
                int iconSize;
                if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
                    // Portrait slots have equal widths, padded by 10% of the bar height; e.g.
                    // width 1080, height 213, three icons gives slot 1 from x 381 to 699 and y 21
                    // to 192, so iconSize is 171.
                    itemBounds.set((int) (this.getHeight() * 0.1f) + this.getWidth() * i / iconCount,
                        (int) (this.getHeight() * 0.1f),
                        this.getWidth() * (i + 1) / iconCount - (int) (this.getHeight() * 0.1f),
                        this.getHeight() - (int) (this.getHeight() * 0.1f));
                    iconSize = itemBounds.height();
                } else {
                    // Landscape slots stack vertically with no padding and are sized by the bar
                    // width.
                    itemBounds.set(0, this.getHeight() * i / iconCount, this.getWidth(), (i + 1) * this.getHeight() / iconCount);
                    iconSize = itemBounds.width();
                }
                paint.setStrokeWidth(iconSize * 0.008f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setTextSize(1.4f * iconSize);
                // Draw outline of background glyph
                paint.setColor(activity.cardRenderer.lightColor);
                paint.getTextBounds("j", 0, 1, textBounds);
                canvas.drawText("j", itemBounds.left + itemBounds.width() / 2 - textBounds.width() / 2,
                    itemBounds.top + itemBounds.height() / 2 + textBounds.height() / 2, paint);
                // Fill dark of background glyph
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(1.4f * iconSize);
                paint.setColor(activity.cardRenderer.darkColor);
                canvas.drawText("j", itemBounds.left + itemBounds.width() * 0.01f + itemBounds.width() / 2 - textBounds.width() / 2,
                    itemBounds.top + itemBounds.height() / 2 + textBounds.height() / 2 + itemBounds.width() * 0.01f, paint);
                // Fill item letter
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(0.71f * iconSize);
                // A "q" code is drawn in a fixed green; all other letters use the accent color.
                if(iconCodes.get(i).equalsIgnoreCase("q")) paint.setColor(Color.argb(255, 124, 252, 0));
                else paint.setColor(activity.cardRenderer.accentColor);
                paint.getTextBounds(iconCodes.get(i), 0, 1, textBounds);
                canvas.drawText(iconCodes.get(i), itemBounds.left + itemBounds.width() / 2 - textBounds.width() / 2,
                    itemBounds.top + itemBounds.height() / 2 + textBounds.height() / 2, paint);
                // Draw outline of item letter
                paint.setStyle(Paint.Style.STROKE);
                // The outline is drawn at 0.65 of iconSize, slightly smaller than the 0.71 fill,
                // with text bounds measured again at that size.
                paint.setTextSize(0.65f * iconSize);
                paint.setColor(Color.argb(250, 10, 10, 10));
                paint.getTextBounds(iconCodes.get(i), 0, 1, textBounds);
                paint.setStrokeWidth(iconSize * 0.016f);
                canvas.drawText(iconCodes.get(i), itemBounds.left + itemBounds.width() / 2 - textBounds.width() / 2,
                    itemBounds.top + itemBounds.height() / 2 + textBounds.height() / 2, paint);
                // Restore paint
                paint.setTypeface(null);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are ignored while input is disabled or an overlay is visible, but the event is
        // still consumed.
        if(gameLayout.inputEnabled && (gameLayout.overlayLayout == null || gameLayout.overlayLayout.getVisibility() != View.VISIBLE))
        {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if(clickable)
                    {
                        // A second tap within 300 ms does nothing.
                        clickable = false;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickable = true;
                            }
                        }, 300);
                        // Any tap closes the open popup first, so tapping the same icon again
                        // opens a fresh popup rather than closing it.
                        dismissPopup();
                        activity.playClickSound();
                        float x = event.getX(), y = event.getY();
                        if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight)
                        {
                            // The comparisons are strict, so a tap exactly on a slot border
                            // matches no slot.
                            for (int i = 0; i < iconCount; i++) if (x > this.getWidth() * i / iconCount && x < this.getWidth() * (i + 1) / iconCount)
                            {
                                if (iconCodes.get(i).equalsIgnoreCase("")) break; // Empty slot
                                // In portrait each popup is anchored at the left edge of its slot,
                                // at a y equal to the bar's height.
                                if (iconCodes.get(i) == "g") showPopup(this.getWidth() * i / iconCount, this.getHeight());
                                if (iconCodes.get(i) == "f") showSettingsPopup(this.getWidth() * i / iconCount, this.getHeight());
                                if (iconCodes.get(i) == "p") showStatsPopup(this.getWidth() * i / iconCount, this.getHeight());
                                // Every non-empty slot is reported to the layout, after any popup
                                // for it has been opened.
                                gameLayout.onBarIconTapped(i);
                                break;
                            }
                        } else
                        {
                            for (int i = 0; i < iconCount; i++) if (y > this.getHeight() * i / iconCount && y < this.getHeight() * (i + 1) / iconCount)
                            {
                                if (!iconCodes.get(i).equalsIgnoreCase("")) // Not empty slot
                                {
                                    if (iconCodes.get(i) == "g") showPopup(this.getWidth(), this.getHeight() * i / iconCount);
                                    if (iconCodes.get(i) == "f") showSettingsPopup(this.getWidth(), this.getHeight() * i / iconCount);
                                    // In landscape the stats popup is placed at 0.9 of the slot's
                                    // top edge, not at the edge itself.
                                    if (iconCodes.get(i) == "p") showStatsPopup(this.getWidth(), (int) (0.9f * i * this.getHeight() / iconCount));
                                    gameLayout.onBarIconTapped(i);
                                }
                                 break;
                            }
                        }
                        // Redraws the bar after the tap.
                        this.invalidate();
                    }
                    break;
            }
        }
        // Always true, so the bar consumes every touch even when it ignores it.
        return true;
    }
}
