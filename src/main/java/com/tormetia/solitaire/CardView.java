/*
 * Builds one preview tile of an appearance picker: type 0 previews a symbol style, 1 a card back,
 * 2 a card shader, 4 a background and 5 a color theme, with value naming the option shown. The
 * constructor loads the preview bitmap for types 0, 1, 2 and 4, from assets or, for the custom
 * back, from a file. onDraw saves the matching setting of the shared cardRenderer, sets it to this
 * tile's value, draws through the renderer, and puts the saved setting back. When the saved
 * setting already equals value, an "s" glyph is drawn over the tile to mark the option in use.
 * Putting every saved setting back at the end of each branch is what keeps the game's real look
 * unchanged.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class CardView extends View {
    
    public GameActivity activity = null;
    public Rect bounds = new Rect(0, 0, 0, 0);
    public Rect textBounds = new Rect(0, 0, 0, 0);
    public final Paint paint = new Paint();
    /**
     * type picks the preview kind, value is the option id this tile shows, and previousValue holds
     * the renderer id saved during onDraw.
     */
    public int type = 0, value = 1, previousValue = 1;
    /**
     * Set by the caller; types 0, 1, 2 and 4 draw into these sizes rather than the view's measured
     * size, and the symbol preview spans three times width.
     */
    public int width = 1, height = 1;
    /**
     * Loaded in the constructor; stays null for type 5 and for any type the constructor does not
     * handle.
     */
    public Bitmap bitmap;
    
    /**
     * The constructor relies on setup() having set activity, so outside edit mode the context must
     * be a GameActivity whose cardRenderer is ready; in the layout editor activity stays null and any
     * type other than 5 would fail here.
     */
    public CardView(Context context, int newValue, int newType) {
        super(context);
        setup(context);
        value = newValue;
        type = newType;
        if(type == 1)
        {
            // A value equal to builtinBackCount selects the user's image at backImagePath instead
            // of a bundled asset.
            if(value == activity.cardRenderer.builtinBackCount) // If custom back added, load it
            {
                bitmap = activity.cardRenderer.decodeFileSampled(activity.cardRenderer.backImagePath, activity, 1);
            } else
            {
                // e.g. value 3 loads "card_backs/3.jpg".
                bitmap = activity.cardRenderer.decodeAssetSampled("card_backs/" + (Integer.toString(value)) + ".jpg", activity, 1);
            }
        }
        if(type == 0)
        {
            // Only the king image of the style is loaded; onDraw uses it as the face of the third
            // sample card.
            bitmap = activity.cardRenderer.decodeAssetSampled("card_symbol/" + (Integer.toString(value)) + "/k.png", activity, 1);
        }
        if(type == 2)
        {
            bitmap = activity.cardRenderer.decodeAssetSampled("card_shader/" + (Integer.toString(value)) + ".png", activity, 1);
        }
        if(type == 4)
        {
            // Backgrounds pass 16 instead of 1 as the last argument of the decode call.
            bitmap = activity.cardRenderer.decodeAssetSampled("main_interface/" + (Integer.toString(value)) + ".jpg", activity, 16);
        }
    }
    
    public void setup(Context context) {
        if (!isInEditMode()) { // Don't execute in layout editor mode
            activity = (GameActivity) context;
            setWillNotDraw(false);
            paint.setAntiAlias(true);
            // Dithering is only enabled from API level 14.
            if (Build.VERSION.SDK_INT >= 14) paint.setDither(true);
            paint.setFilterBitmap(true);
            // The rank typeface supplies the glyph shapes drawn for the color theme tile.
            paint.setTypeface(activity.cardRenderer.rankTypeface);
            setBackgroundColor(0x00000000);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.isInEditMode()) { // Don't execute in layout editor mode
            super.onDraw(canvas);
        } else {
            // Style select
            if(type == 5)
            {
                // The renderer's shared theme is switched to this tile's value only while drawing and
                // put back at the end, so the renderer draws in the previewed colors; value ==
                // previousValue then marks the theme that is in use.
                previousValue = activity.cardRenderer.colorThemeId; // Save colors
                activity.cardRenderer.colorThemeId = value;
                activity.cardRenderer.applyColorTheme();
                bounds.set(0, 0, getWidth(), getHeight());
                int s;
                // s is the view height in portrait and the view width in landscape, and scales the
                // glyphs.
                if(activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight)
                {
                    s = bounds.height();
                } else
                {
                    s = bounds.width();
                }
                paint.setStrokeWidth(s * 0.008f);
                paint.setStyle(Paint.Style.STROKE);
                // The "j" glyph is drawn twice at 1.4 times s: stroked in lightColor, then filled
                // in darkColor shifted right and down by 1% of the tile width.
                paint.setTextSize(1.4f * s);
                paint.setColor(activity.cardRenderer.lightColor);
                paint.getTextBounds("j", 0, 1, textBounds
                );
                canvas.drawText("j", bounds.left + bounds.width() / 2 - textBounds.width() / 2,
                        bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(1.4f * s);
                paint.setColor(activity.cardRenderer.darkColor);
                canvas.drawText("j", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                        bounds.top + bounds.height() / 2 + textBounds.height() / 2 + bounds.width() * 0.01f, paint);
                paint.setStyle(Paint.Style.FILL);
                // The "a" glyph is sized from the height field, not from the view height used for
                // bounds.
                paint.setTextSize(height * 0.8f);
                paint.setColor(activity.cardRenderer.accentColor);
                paint.getTextBounds("a", 0, 1, textBounds);
                canvas.drawText("a", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                        bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                // This tile's theme was already active before the swap, so it is marked as the
                // current one.
                if(value == previousValue)
                {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(height * 0.8f);
                    paint.setColor(Color.WHITE);
                    paint.getTextBounds("s", 0, 1, textBounds);
                    canvas.drawText("s", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                            bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(height * 0.02f);
                    paint.setColor(Color.BLACK);
                    canvas.drawText("s", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                            bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                }
                activity.cardRenderer.colorThemeId = previousValue; // Restore colors
                activity.cardRenderer.applyColorTheme();
            } else {
                // Card backs, shaders and backgrounds
                if(type > 0)
                {
                    // Save, select, draw, restore: the renderer draws with its current ids, so each
                    // one is set to this tile's value only for the call, and comparing against the
                    // saved id marks the option in use.
                    if(type == 1) previousValue = activity.cardRenderer.cardBackId; // Save card back or shader
                    if(type == 2) previousValue = activity.cardRenderer.cardShaderId; // Save card back or shader
                    if(type == 1) activity.cardRenderer.cardBackId = value; // Select card back or shader
                    if(type == 2) activity.cardRenderer.cardShaderId = value; // Select card back or shader
                    if(type == 4) previousValue = activity.cardRenderer.backgroundId;
                    if(type == 4) activity.cardRenderer.backgroundId = value;
                    // Bounds come from the width and height fields, so they must be set before the
                    // tile is drawn.
                    bounds.set(0, 0, width, height);
                    if(type == 1)
                    {
                        // The back is drawn even when bitmap is null, unlike the shader and
                        // background cases below, which skip the draw then.
                        activity.cardRenderer.drawFrame(canvas, bounds, false, bitmap, type); // Draw back
                    }
                    if(type == 2) // Draw shader
                    {
                        if(bitmap != null)
                        {
                            activity.cardRenderer.drawFrame(canvas, bounds, false, bitmap, type);
                        }
                    }
                    if(type == 4) // Draw background
                    {
                        if(bitmap != null)
                        {
                            activity.cardRenderer.drawFrame(canvas, bounds, false, bitmap, type);
                        }
                    }
                    // The selection marker is drawn after the preview so it sits on top.
                    if(value == previousValue)
                    {
                        bounds.set(0, 0, width, height);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(height * 0.8f);
                        paint.setColor(Color.WHITE);
                        paint.getTextBounds("s", 0, 1, textBounds);
                        canvas.drawText("s", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                                bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(height * 0.02f);
                        paint.setColor(Color.BLACK);
                        canvas.drawText("s", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                                bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                    }
                    if(type == 1) activity.cardRenderer.cardBackId = previousValue; // Restore card back shader
                    if(type == 2) activity.cardRenderer.cardShaderId = previousValue; // Restore card back shader
                    if(type == 4) activity.cardRenderer.backgroundId = previousValue;
                }
                // Symbol
                if(type == 0)
                {
                    // Changing symbolStyle requires loadRankTypeface both before drawing and after
                    // the restore, because the typeface is loaded for the current style.
                    previousValue = activity.cardRenderer.symbolStyle; // Save symbol style
                    activity.cardRenderer.symbolStyle = value;
                    activity.cardRenderer.loadRankTypeface();
                    bounds.set(0 * width, 0, 0 * width + width, height);
                    // Three sample cards from deck indexes 0, 18 and 50 are drawn side by side,
                    // each width pixels wide.
                    activity.cardRenderer.drawCardByStyle(canvas, bounds, activity.cardRenderer.deck.get(0), false);
                    bounds.set(1 * width, 0, 1 * width + width, height);
                    activity.cardRenderer.drawCardByStyle(canvas, bounds, activity.cardRenderer.deck.get(18), false);
                    bounds.set(2 * width, 0, 2 * width + width, height);
                    // Card 50 borrows this style's king image only for the draw and then gets
                    // kingBitmap back.
                    activity.cardRenderer.deck.get(50).faceBitmap = bitmap;
                    activity.cardRenderer.drawCardByStyle(canvas, bounds, activity.cardRenderer.deck.get(50), false);
                    activity.cardRenderer.deck.get(50).faceBitmap = activity.cardRenderer.kingBitmap;
                    if(value == previousValue)
                    {
                        // The marker is centred across all three sample cards.
                        bounds.set(0 * width, 0, 2 * width + width, height);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(height * 0.8f);
                        paint.setColor(Color.WHITE);
                        paint.getTextBounds("s", 0, 1, textBounds);
                        canvas.drawText("s", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                                bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(height * 0.02f);
                        paint.setColor(Color.BLACK);
                        canvas.drawText("s", bounds.left + bounds.width() * 0.01f + bounds.width() / 2 - textBounds.width() / 2,
                                bounds.top + bounds.height() / 2 + textBounds.height() / 2, paint);
                    }
                    activity.cardRenderer.symbolStyle = previousValue; // Restore symbol style
                    activity.cardRenderer.loadRankTypeface();
                }
            }
        }
    }
}
