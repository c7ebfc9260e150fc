/*
 * Loads and holds the artwork for a card game and paints cards onto an Android Canvas. The
 * constructor reads saved choices from the "cards" preferences and the screen size. It then loads,
 * in order, the colour theme, the screen background, the rank font and face images, the card back,
 * the card shader, the suit labels and the game preview images, and finally builds a 52-card deck
 * whose face cards point at the loaded face images. drawCardByStyle and drawCardWithStyle pick one
 * of four card layouts from symbolStyle, and the number-card layouts hand pip placement to
 * drawPipLayout. All drawing shares one static Paint and static scratch rectangles, so paint
 * settings carry over from one call to the next and blend modes are cleared after use. Static
 * helpers decode assets or files with sampling, read image sizes, fit images to the screen or a
 * card shape, and save JPEGs.
 */
package com.tormetia.solitaire;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Owns the loaded bitmaps and typefaces and the shared static deck. Its draw methods read these
 * fields on every call, so the load methods must have run, as the constructor arranges, before any
 * card is painted.
 */
public class CardRenderer {

    /**
     * Card back choice: ids below builtinBackCount name an asset under card_backs, and larger ids
     * mean the user image stored at backImagePath; loadCardBack resets this to 1 if that file
     * cannot be decoded.
     */
    public static int cardBackId = 1;
    public static int builtinBackCount = 6;
    /**
     * Picks the layout in drawCardByStyle (1 simple, 2 corner, 3 face, 4 band) and the folder or
     * file name used for the rank font and the face images.
     */
    public static int symbolStyle = 2;
    public static int styleCount = 4;
    public static int cardShaderId = 1;
    public static int shaderCount = 3;
    /**
     * Path of the user card back inside the app's files directory, set in the constructor before
     * loadCardBack reads it and written by createCardBitmap through saveBitmap.
     */
    public static String backImagePath;

    /**
     * Number of the screen background asset under main_interface, read from the "BGID" preference
     * by loadBackgroundId.
     */
    public static int backgroundId = 2;
    public static int backgroundCount = 6;

    /**
     * Suit glyph strings indexed by card.cardId (0 to 3), drawn in the rank typeface; every draw
     * method calls get(card.cardId), so the constructor must fill the list before drawing.
     */
    public final static ArrayList<String> suitLabels = new ArrayList<String>();

    /**
     * Preview images appended by loadGameShots, one per entry in the activity's game name list; an
     * entry is null when its asset could not be decoded.
     */
    public final static ArrayList<Bitmap> gameShots = new ArrayList<Bitmap>();

    /**
     * Screen-sized opaque background built by createFullScreenBitmap; loadMainBackground recycles
     * the previous one before replacing it.
     */
    public Bitmap mainBackground;
    public Bitmap signInImage;
    public Bitmap shaderBitmap;
    /**
     * Card back image multiplied over the white card in both drawCardBack overloads, which use it
     * without a null check.
     */
    public Bitmap cardBackBitmap;
    /**
     * Face images for queen, king and jack are loaded per symbolStyle by loadCardSymbols and
     * shared by every card of that rank in the deck, so recycling one affects all four suits.
     */
    public Bitmap queenBitmap;
    public Bitmap kingBitmap;
    public Bitmap jackBitmap;

    /**
     * Static deck shared across instances; buildDeck clears and refills it with 52 cards, and
     * loadCardSymbols re-points its face cards at newly loaded images.
     */
    public final static CardPile deck = new CardPile(0, 0);
    public Random random = new Random();

    /**
     * -1 is 0xFFFFFFFF, opaque white, which is also what theme 0 assigns.
     */
    public int accentColor = -1;
    public int darkColor = Color.argb(230, 10, 10, 10);
    public int lightColor = Color.argb(230, 250, 250, 250);
    /**
     * Theme number 0 to 3 read from the "ColorID" preference; applyColorTheme turns it into the
     * three colours above.
     */
    public int colorThemeId = 1;

    public int colorThemeCount = 4;

    private GameActivity activity;

    /**
     * Filled from the real display metrics on KitKat and later, which include areas covered by
     * system bars, and from the plain metrics before that; createFullScreenBitmap sizes the
     * background from these.
     */
    public int screenHeight, screenWidth;
    /**
     * Shared scratch rectangle used for text bounds, image sizes and draw targets by many methods,
     * static ones included; no value in it survives across calls, and loadMainBackground even
     * passes it as the output rectangle.
     */
    public static Rect tempRect = new Rect(0, 0, 0, 0);
    /**
     * Font for ranks and suit glyphs, replaced by loadRankTypeface whenever symbolStyle changes;
     * every card draw method sets it on the shared paint.
     */
    public static Typeface rankTypeface = null;
    public static Typeface defaultTypeface = null;

    /**
     * The one Paint used by all drawing here. Colour, style, stroke width, text size and typeface
     * stay as the last call left them, which is why drawPipLayout can rely on the colour and style
     * its callers set and why every xfermode change is undone right after its draw.
     */
    private static final Paint paint = new Paint();
    /**
     * Scratch float rectangles for the rounded card outline and the band header, reused on each
     * draw to avoid allocating per frame.
     */
    public static final RectF cardRectF = new RectF(0, 0, 0, 0);
    public static final RectF headerRectF = new RectF(0, 0, 0, 0);

    /**
     * Thirteen rank strings in order Ace to King; buildDeck walks this order, and the digit
     * strings are parsed by drawPipLayout.
     */
    public String[] ranks = new String[] {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    public ArrayList<String> rankList = new ArrayList<String>(Arrays.asList(ranks));

    /**
     * MULTIPLY darkens the destination by the source, which lets the card back image tint the
     * white card; SRC_IN keeps only the destination's coverage when the user image is drawn in
     * createCardBitmap.
     */
    public final static PorterDuffXfermode multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    public final static PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    public final static BlurMaskFilter blurFilter = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

    /**
     * Destination rectangle for the background image, computed in createFullScreenBitmap; it may
     * extend past the screen edges so the image is centred and cropped.
     */
    public Rect backgroundRect = new Rect(0, 0, 0, 0);
    /**
     * Area handed to drawPipLayout, narrowed horizontally and stretched vertically beyond the card
     * by the caller.
     */
    public Rect insetRect = new Rect(0, 0, 0, 0);
    /**
     * Receives a copy of the Bounds passed to drawCardWithStyle so the Rect-based draw methods can
     * use it.
     */
    public Rect cardRect = new Rect(0, 0, 0, 0);

    /**
     * Bounds of a suit glyph kept apart from tempRect, so the rank's bounds in tempRect remain
     * usable for placing the suit next to it.
     */
    public Rect labelBounds = new Rect(0, 0, 0, 0);

    /**
     * Rebuilds the static deck as 13 ranks times 4 suits in rank-major order: all four aces first,
     * then all twos, and so on, ending with the kings. It reads jackBitmap, queenBitmap and
     * kingBitmap, so it must run after loadCardSymbols.
     */
    public void buildDeck() {

        // Drops whatever the shared deck held, so repeated calls never stack up duplicate cards.
        deck.clear();
        for (int i = 0; i < ranks.length; i++) {
            for (int j = 0; j < 4; j++) {
                CardAnimator card = new CardAnimator(activity, 0, 0);
                card.rank = ranks[i];
                card.faceBitmap = null;
                // Only J, Q and K get a face image; every other rank keeps null, which the draw
                // methods use to choose pips or a large suit instead.
                if (card.rank.equalsIgnoreCase("J")) {
                    card.faceBitmap = jackBitmap;
                }
                if (card.rank.equalsIgnoreCase("K")) {
                    card.faceBitmap = kingBitmap;
                }
                if (card.rank.equalsIgnoreCase("Q")) {
                    card.faceBitmap = queenBitmap;
                }
                // The suit index j becomes cardId, which selects the suit glyph from suitLabels
                // and the colour below.
                card.cardId = j;
                card.setState(0, false);
                // Suits 0 and 3 are black and suits 1 and 2 are red; this colour is used for the
                // rank and suit ink on the card face.
                switch (j) {
                    case 0:
                        card.backgroundColor = Color.BLACK;
                        break;
                    case 1:
                        card.backgroundColor = Color.RED;
                        break;
                    case 2:
                        card.backgroundColor = Color.RED;
                        break;
                    case 3:
                        card.backgroundColor = Color.BLACK;
                        break;
                }
                // Cards are added in loop order, so deck index = rank index * 4 + suit, for
                // example the king of suit 2 sits at 12 * 4 + 2 = 50.
                deck.addCard(card);
            }
        }
    }

    /**
     * Maps colorThemeId to accent, dark and light colours. It must follow loadColorId, as in the
     * constructor, for the saved choice to take effect.
     */
    public void applyColorTheme() {
        // An id outside 0 to 3 matches no case and keeps the current colours; only the opacity
        // step below still runs.
        switch (colorThemeId) {
            case 0:
                accentColor = -1;
                darkColor = Color.argb(230, 10, 10, 10);
                lightColor = Color.argb(230, 250, 250, 250);
                break;
            case 1:
                accentColor = Color.argb(250, 238, 232, 170);
                darkColor = Color.argb(230, 10, 10, 10);
                lightColor = Color.argb(250, 255, 145, 0);
                break;
            case 2:
                accentColor = Color.argb(250, 173, 240, 236);
                darkColor = Color.argb(240, 43, 43, 43);
                lightColor = Color.argb(240, 173, 240, 236);
                break;
            case 3:
                accentColor = Color.argb(230, 59, 59, 59);
                darkColor = Color.argb(230, 255, 240, 186);
                lightColor = Color.argb(250, 0, 0, 0);
                break;
        }
        // force full opacity
        accentColor = accentColor | 0xff000000;
        // OR with 0xff000000 sets the alpha byte to 255 and leaves RGB alone; for example theme
        // 1's dark colour argb(230,10,10,10) = 0xE60A0A0A becomes 0xFF0A0A0A.
        darkColor = darkColor | 0xff000000;
        lightColor = lightColor | 0xff000000;
    }

    /**
     * Reads the saved background number, default 2; loadMainBackground uses it, so this call must
     * come first.
     */
    public void loadBackgroundId() {
        SharedPreferences prefs = activity.getSharedPreferences("cards", 0);
        backgroundId = prefs.getInt("BGID", 2);
    }

    /**
     * Appends one preview bitmap per game name to the static gameShots list, read from
     * game_shots/<n>.png at full size. Repeated calls keep appending rather than replacing.
     */
    public void loadGameShots() {
        // Empties the shared deck; it is only refilled by a later buildDeck call, which the
        // constructor makes at its end.
        deck.clear();
        for (int i = 0; i < activity.gameNames.size(); i++) {
            // Positions 1 and 5 reuse the images of 0 and 4; with six game names the files read
            // are 0, 0, 2, 3, 4, 4.
            if (i == 1) {
                CardRenderer.gameShots.add(CardRenderer.decodeAssetSampled("game_shots/" + Integer.toString(0) + ".png", activity, 1));
            } else {
                if (i == 5) {
                    CardRenderer.gameShots.add(CardRenderer.decodeAssetSampled("game_shots/" + Integer.toString(4) + ".png", activity, 1));
                } else {
                    CardRenderer.gameShots.add(CardRenderer.decodeAssetSampled("game_shots/" + Integer.toString(i) + ".png", activity, 1));
                }
            }
        }
    }

    /**
     * Returns the bitmap turned upright for an EXIF orientation value. On a transforming value it
     * builds a new bitmap and recycles the source, so callers must use only the returned one.
     */
    public static Bitmap rotateByOrientation(Bitmap source, int orientation) {
        Matrix matrix = new Matrix();
        // Each case composes the rotation and mirror for that EXIF code; the flip cases combine a
        // rotation with a horizontal mirror, for example transpose is a 90 degree turn followed by
        // a left-right flip.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate( 90 );
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate( 180 );
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate( 270 );
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate( 180 );
                matrix.postScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate( 90 );
                matrix.postScale( -1, 1 );
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate( -90 );
                matrix.postScale( -1, 1 );
                break;
            // Normal, undefined or unknown orientations leave the source untouched and unrecycled.
            default:
                return source;
        }
        try {
            // The final true enables bilinear filtering so rotated or mirrored pixels are smoothed
            // rather than sampled point by point.
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // The source is recycled only after the new bitmap exists, so a failed copy leaves it
            // intact.
            source.recycle();
            return bmRotated;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads settings and screen size, then loads every asset the draw methods need and builds the
     * deck. The order matters: screen metrics come before the background, backImagePath before the
     * card back, and face images before buildDeck.
     */
    public CardRenderer(GameActivity a) {
        activity = a;

        // Mode 0 is a private preferences file; all settings of this class live in the "cards"
        // file.
        SharedPreferences prefs = activity.getSharedPreferences("cards", 0);
        cardShaderId = prefs.getInt("card_shader", 1);
        cardBackId = prefs.getInt("card_back", 1);
        // The preference default here is 1 (simple layout), not the field's initial value of 2.
        symbolStyle = prefs.getInt("card_symbols", 1);

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics exists only from KitKat on, so older devices fall back to getMetrics.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // The theme id is loaded and turned into colours before anything is drawn.
        loadColorId();
        applyColorTheme();

        // The background is fitted to screenWidth and screenHeight, so it must be loaded after
        // those are set.
        loadBackgroundId();
        loadMainBackground();

        // Loads the rank font and the J, Q and K images that buildDeck assigns at the end of this
        // constructor.
        loadCardSymbols();

        // Set before loadCardBack, which reads this path when cardBackId names a user image.
        backImagePath = activity.getFilesDir() + "/" + "back.jpg";
        loadCardBack();
        loadCardShader();

        // Fills indices 0 to 3 read through card.cardId. The list is static, so these four are
        // appended on each construction.
        suitLabels.add("a");
        suitLabels.add("b");
        suitLabels.add("c");
        suitLabels.add("d");

        // Fills the static preview list and also clears the deck, which buildDeck below refills.
        loadGameShots();

        // Anti-aliasing, dithering and bitmap filtering smooth the text edges, gradients and
        // scaled card images drawn with the shared paint.
        paint.setAntiAlias(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            paint.setDither(true);
        }
        paint.setFilterBitmap(true);
        // A fixed font from card_fonts/int.ttf kept in a static field next to the per-style rank
        // font.
        defaultTypeface = Typeface.createFromAsset(activity.getAssets(),"card_fonts/" + "int.ttf");
        loadRankTypeface();

        // Built last so each J, Q and K card captures the face images loaded above.
        buildDeck();
    }

    /**
     * Draws the band layout: a white rounded card, a coloured header band across the top third
     * holding the white rank and suit, a large outlined rank at the bottom right and a filled suit
     * at the bottom left. The whole card is rotated by card.offset degrees about its centre.
     */
    public void drawBandCard(Canvas canvas, Rect bounds, CardAnimator card, boolean showSymbols) {

        // save and the matching restore at the end undo the tilt, so later draws on this canvas
        // are not rotated.
        canvas.save();
        canvas.rotate(card.offset, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);

        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Corner radius is 9.5% of the width, for example 9.5 px on a 100 px wide card; every
        // layout uses the same ratio so outlines match.
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);

        // The suit colour is set before the shader bitmap is drawn and stays on the paint for the
        // header band below.
        paint.setColor(card.backgroundColor);
        if (shaderBitmap != null) {
            canvas.drawBitmap(shaderBitmap, null, bounds, paint);
        }

        // Header band: the card inset by 5% of the width on all sides, cut to 1/3.2 of that height
        // and drawn with rounded corners.
        headerRectF.set(bounds);
        headerRectF.inset(bounds.width() * 0.05f, bounds.width() * 0.05f);
        headerRectF.bottom = headerRectF.top + (int)(headerRectF.height() / 3.2f);
        canvas.drawRoundRect(headerRectF , bounds.width() * 0.095f, bounds.width() * 0.095f, paint);

        // A square-cornered strip is drawn over the lower part of the band so its bottom edge is
        // straight. For a 100 by 140 card at the origin, the inset rect spans 5 to 135, the bottom
        // becomes 5 + 40 = 45, and the top becomes 45 - (int)(40 / 3.2) = 33, giving a strip from
        // 33 to 45.
        tempRect.set(bounds);
        tempRect.inset((int)(bounds.width() * 0.05f), (int)(bounds.width() * 0.05f));
        tempRect.bottom = tempRect.top + (int)(tempRect.height() / 3.2f);
        tempRect.top = tempRect.bottom - (int)(tempRect.height() / 3.2f);

        canvas.drawRect(tempRect, paint);

        // Gray outline at 2% of the width, thicker than the 0.8% used by the other layouts.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(bounds.width() * 0.02f);
        canvas.drawRoundRect(cardRectF , bounds.width() * 0.095f, bounds.width() * 0.095f, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // Rank text at 40% of the width, with its baseline set one text height below a 10% margin
        // so the glyph's top sits at the margin.
        paint.setTextSize(bounds.width() * 0.4f);
        paint.getTextBounds(card.rank, 0, card.rank.length(), tempRect);
        canvas.drawText(card.rank, bounds.left + bounds.width() * 0.1f, bounds.top + bounds.width() * 0.1f + tempRect.height(), paint);

        // Suit glyph placed after the rank: its x adds the rank's measured width, which is still
        // in tempRect, plus 15% of the card width.
        paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, labelBounds);
        canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.left + tempRect.width() + bounds.width() * 0.15f, bounds.top + bounds.width() * 0.1f + labelBounds.height(), paint);

        paint.setColor(card.backgroundColor);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(bounds.width() * 0.02f);

        // Large rank at 60% of the width, stroked in the suit colour and right-aligned 8% from the
        // edge using its own measured width.
        paint.setTextSize(bounds.width() * 0.6f);
        paint.getTextBounds(card.rank, 0, card.rank.length(), tempRect);
        canvas.drawText(card.rank, bounds.right - bounds.width() * 0.08f - tempRect.width(), bounds.bottom - bounds.width() * 0.1f , paint);

        // The fill style is restored before the last glyph so the bottom-left suit is solid while
        // the large rank above stays an outline.
        paint.setTextSize(bounds.width() * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.left + bounds.width() * 0.06f, bounds.bottom - bounds.width() * 0.1f, paint);

        // Restoring here also drops the card tilt set at the start.
        canvas.restore();
    }

    /**
     * Draws the face layout: rank in the top-left corner and a 180 degree copy in the
     * bottom-right. J, Q and K with a face image get the image plus small suits beside each rank.
     * An ace gets corner suits and a large centred suit, and other ranks get pips through
     * drawPipLayout.
     */
    public void drawFaceCard(Canvas canvas, Rect bounds, CardAnimator card, boolean showSymbols) {

        canvas.save();
        canvas.rotate(card.offset, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);

        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        // A thin gray outline at 0.8% of the width is drawn before the shader, so the shader image
        // lies over it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(bounds.width() * 0.008f);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        if (shaderBitmap != null) {
            canvas.drawBitmap(shaderBitmap, null, bounds, paint);
        }

        paint.setColor(card.backgroundColor);
        paint.setStyle(Paint.Style.FILL);

        float factor = 0.3f;
        paint.setTextSize(bounds.width() * factor);
        // Only the first character is measured for height, so "10" is placed by the height of "1".
        paint.getTextBounds(card.rank, 0, 1, tempRect);
        canvas.drawText(card.rank, bounds.left + bounds.width() * 0.04f, bounds.top + bounds.width() * 0.07f + tempRect.height(), paint);

        paint.setTextSize(bounds.width() * factor);
        paint.getTextBounds(card.rank, 0, card.rank.length(), tempRect);
        // The bottom-right rank is drawn upside down by turning the canvas -180 degrees about the
        // text's centre, drawing, and turning it back; the pivot uses the full rank bounds
        // measured on the line above.
        canvas.rotate(-180.0f, bounds.right - bounds.width() * 0.04f - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);
        canvas.drawText(card.rank, bounds.right - bounds.width() * 0.04f - tempRect.width(), bounds.bottom - bounds.width() * 0.07f , paint);
        canvas.rotate(180.0f, bounds.right - bounds.width() * 0.04f - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);

        // Face branch. startX and endX read the rank width from tempRect, so they must be computed
        // before tempRect is reused for the image rectangle.
        if (card.faceBitmap != null) {
            // Example on a 100 px card with a rank 20 px wide: (int)(3.3) = 3, so startX = left +
            // 6 + 20 and endX = right - 26, placing the suits just inside each corner rank.
            int startX = bounds.left + (int)(bounds.width() * 0.033f) * 2 + tempRect.width();
            int endX = bounds.right - (int)(bounds.width() * 0.033f) * 2 - tempRect.width();
            // Face image area: the card inset 4% from the top and left and 3% from the right and
            // bottom.
            tempRect.set(bounds.left + (int)(bounds.width() * 0.04f), bounds.top + (int)(bounds.width() * 0.04f), bounds.right - (int)(bounds.width() * 0.03f), bounds.bottom - (int)(bounds.width() * 0.03f));
            canvas.drawBitmap(card.faceBitmap, null, tempRect, paint);

            factor = 0.26f;
            paint.setTextSize(bounds.width() * factor);
            // Suit glyph at 26% of the width; its bounds replace the image rectangle in tempRect
            // and are used for both corner suits.
            paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
            canvas.drawText(CardRenderer.suitLabels.get(card.cardId), startX, bounds.top + bounds.width() * 0.07f + tempRect.height(), paint);

            // The bottom suit is turned 180 degrees about its own centre to mirror the top one,
            // and the turn is undone right after.
            canvas.rotate(-180.0f, endX - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);
            canvas.drawText(CardRenderer.suitLabels.get(card.cardId), endX - tempRect.width(), bounds.bottom - bounds.width() * 0.07f , paint);
            canvas.rotate(180.0f, endX - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);
        } else {
            // An ace repeats the corner suits of the face branch; the image rectangle set here is
            // overwritten by the suit bounds before anything uses it.
            if (card.rank.equalsIgnoreCase("A")) {
                int startX = bounds.left + (int) (bounds.width() * 0.033f) * 2 + tempRect.width();
                int endX = bounds.right - (int) (bounds.width() * 0.033f) * 2 - tempRect.width();
                tempRect.set(bounds.left + (int) (bounds.width() * 0.04f), bounds.top + (int) (bounds.width() * 0.04f), bounds.right - (int) (bounds.width() * 0.03f), bounds.bottom - (int) (bounds.width() * 0.03f));

                factor = 0.26f;
                paint.setTextSize(bounds.width() * factor);
                paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), startX, bounds.top + bounds.width() * 0.07f + tempRect.height(), paint);

                canvas.rotate(-180.0f, endX - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), endX - tempRect.width(), bounds.bottom - bounds.width() * 0.07f , paint);
                canvas.rotate(180.0f, endX - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);

                // Large centred suit at 70% of the width, offset by half its measured size so its
                // middle meets the card centre.
                factor = 0.7f;
                paint.setTextSize(bounds.width() * factor);
                paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.left + bounds.width() / 2 - tempRect.width() / 2, bounds.top + bounds.height() / 2 + tempRect.height() / 2, paint);
            } else {
                // Pip area: 11% narrower on each side and 15% taller above and below. On a 100 by
                // 140 card this gives an area 78 wide and 170 tall, reaching 15 px past the card's
                // top and bottom edges.
                insetRect.set(bounds);
                insetRect.inset((int)(bounds.width() * 0.11f), -(int)(bounds.width() * 0.15f));
                drawPipLayout(canvas, insetRect, card, showSymbols);
            }
        }
        canvas.restore();
    }

    /**
     * Draws the simple layout: a large rank top left, a suit top right, a smaller suit under the
     * rank, and either the face image or one big suit at the bottom right. The card is tilted by
     * card.offset about its centre.
     */
    public void drawSimpleCard(Canvas canvas, Rect bounds, CardAnimator card, boolean showSymbols) {

        canvas.save();
        canvas.rotate(card.offset, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);
        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(bounds.width() * 0.008f);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        if (shaderBitmap != null) {
            canvas.drawBitmap(shaderBitmap, null, bounds, paint);
        }
        paint.setColor(card.backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(bounds.width() * 0.44f);
        // Rank at 44% of the width with a fixed baseline at 35% of the width from the top, instead
        // of a measured one.
        canvas.drawText(card.rank, bounds.left + bounds.width() * 0.05f, bounds.top + bounds.width() * 0.35f, paint);
        paint.setTextSize(bounds.width() * 0.4f);
        paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
        // Suit at 40% of the width, right-aligned with a 5% margin using its measured width.
        canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.right - (tempRect.width() + bounds.width() * 0.05f), bounds.top + bounds.width() * 0.05f + tempRect.height(), paint);

        paint.setTextSize(bounds.width() * 0.37f);
        // Box under the rank whose left and bottom corner set the small suit's baseline: x at 5%
        // of the width, baseline at 33% + 25% + 5% = 63% of the width below the top.
        tempRect.set(bounds.left + (int) (bounds.width() * 0.05f), bounds.top + (int) (bounds.width() * 0.33f) + (int) (bounds.width() * 0.1f),
                bounds.left + (int) (bounds.width() * 0.05f) + (int) (bounds.width() * 0.25f), bounds.top + (int) (bounds.width() * 0.33f) + (int) (bounds.width() * 0.25f) + (int) (bounds.width() * 0.05f));
        canvas.drawText(CardRenderer.suitLabels.get(card.cardId), tempRect.left, tempRect.bottom, paint);
        // When a face image exists it is drawn across the full card bounds; the inset rectangle
        // computed first is not the drawing target.
        if (card.faceBitmap != null) {
            tempRect.set(bounds.left + (int)(bounds.width() * 0.2f), bounds.top + (int) (bounds.width() * 0.33f) + (int) (bounds.width() * 0.03f),
                    bounds.right - (int) (bounds.width() * 0.03f), bounds.bottom - (int) (bounds.width() * 0.03f));
            canvas.drawBitmap(card.faceBitmap, null, bounds, paint);
        } else {
            // Cards without an image get one suit glyph at 90% of the width, right-aligned and
            // sitting 10% above the bottom edge.
            paint.setTextSize(bounds.width() * 0.9f);
            paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
            canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.right - (int) (bounds.width() * 0.1f) - tempRect.width(), bounds.bottom - (int) (bounds.width() * 0.1f), paint);
        }
        canvas.restore();
    }

    /**
     * Draws the corner layout: rank with a smaller suit below it in the top-left corner and a 180
     * degree copy of both in the bottom-right. The centre gets a face image with a suit, a large
     * suit for an ace, or pips for number cards.
     */
    public void drawCornerCard(Canvas canvas, Rect bounds, CardAnimator card, boolean showSymbols) {
        canvas.save();
        canvas.rotate(card.offset, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);
        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(bounds.width() * 0.008f);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        if (shaderBitmap != null) {
            canvas.drawBitmap(shaderBitmap, null, bounds, paint);
        }

        paint.setColor(card.backgroundColor);
        paint.setStyle(Paint.Style.FILL);

        float factor = 0.3f;
        paint.setTextSize(bounds.width() * factor);
        // Rank at 30% of the width, measured on its first character to set the baseline below a 7%
        // top margin.
        paint.getTextBounds(card.rank, 0, 1, tempRect);
        canvas.drawText(card.rank, bounds.left + bounds.width() * 0.04f, bounds.top + bounds.width() * 0.07f + tempRect.height(), paint);

        factor = 0.2f;
        paint.setTextSize(bounds.width() * factor);
        // The suit goes into labelBounds so tempRect still holds the rank height; the suit
        // baseline sits 1.2 suit heights below the rank's.
        paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, labelBounds);
        canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.left + bounds.width() * 0.04f, bounds.top + bounds.width() * 0.07f + tempRect.height() + labelBounds.height() * 1.2f, paint);

        factor = 0.3f;

        // The mirrored rank is measured over its full length so a two-digit rank stays
        // right-aligned at 4% from the edge.
        paint.setTextSize(bounds.width() * factor);
        paint.getTextBounds(card.rank, 0, card.rank.length(), tempRect);
        canvas.rotate(-180.0f, bounds.right - bounds.width() * 0.04f - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);
        canvas.drawText(card.rank, bounds.right - bounds.width() * 0.04f - tempRect.width(), bounds.bottom - bounds.width() * 0.07f , paint);
        canvas.rotate(180.0f, bounds.right - bounds.width() * 0.04f - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - tempRect.height() / 2);

        factor = 0.2f;
        paint.setTextSize(bounds.width() * factor);
        // The mirrored suit sits its own height plus 9% of the width above the mirrored rank, and
        // is turned about its own centre.
        paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
        canvas.rotate(-180.0f, bounds.right - bounds.width() * 0.04f - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - (tempRect.height() + bounds.width()*0.09f) - tempRect.height() / 2);
        canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.right - bounds.width() * 0.04f - tempRect.width(), bounds.bottom - bounds.width() * 0.07f - (tempRect.height() + bounds.width()*0.09f), paint);
        canvas.rotate(180.0f, bounds.right - bounds.width() * 0.04f - tempRect.width() / 2, bounds.bottom - bounds.width() * 0.07f - (tempRect.height() + bounds.width()*0.09f) - tempRect.height() / 2);

        // Face image area inset 4% top-left and 3% bottom-right, like the face layout.
        if (card.faceBitmap != null) {
            tempRect.set(bounds.left + (int)(bounds.width() * 0.04f), bounds.top + (int)(bounds.width() * 0.04f), bounds.right - (int)(bounds.width() * 0.03f), bounds.bottom - (int)(bounds.width() * 0.03f));
            canvas.drawBitmap(card.faceBitmap, null, tempRect, paint);

            factor = 0.28f;
            paint.setTextSize(bounds.width() * factor);
            paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
            // A suit at 28% of the width is centred at width / 3.6 across and height / 4.7 down,
            // on top of the face image.
            canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.left + bounds.width() / 3.6f - tempRect.width() / 2, bounds.top + bounds.height() / 4.7f + tempRect.height() / 2, paint);
        } else {
            // An ace shows one centred suit at 40% of the width.
            if (card.rank.equalsIgnoreCase("A")) {
                factor = 0.4f;
                paint.setTextSize(bounds.width() * factor);
                paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), bounds.left + bounds.width() / 2 - tempRect.width() / 2, bounds.top + bounds.height() / 2 + tempRect.height() / 2, paint);
            } else {
                // Pip area narrowed 11% per side and extended 10% above and below, less than the
                // 15% of the face layout.
                insetRect.set(bounds);
                insetRect.inset((int)(bounds.width() * 0.11f), -(int)(bounds.width() * 0.1f));
                drawPipLayout(canvas, insetRect, card, showSymbols);
            }
        }
        canvas.restore();
    }


    /**
     * Same dispatch as drawCardByStyle for callers holding a Bounds object; it copies into the
     * shared cardRect field, so the rectangle is only valid until the next call.
     */
    public void drawCardWithStyle(Canvas canvas, Bounds bounds, CardAnimator card, boolean showSymbols) {
        // The copy runs before the null check, so bounds itself must not be null even when card or
        // canvas is.
        bounds.copyTo(cardRect);
        if (card == null || canvas == null) {
            return;
        }
        // Only styles 1 to 4 draw anything; any other symbolStyle leaves the canvas untouched.
        switch (symbolStyle) {
            case 1: drawSimpleCard(canvas, cardRect, card, showSymbols); break;
            case 2: drawCornerCard(canvas, cardRect, card, showSymbols); break;
            case 3: drawFaceCard(canvas, cardRect, card, showSymbols); break;
            case 4: drawBandCard(canvas, cardRect, card, showSymbols); break;
        }
    }

    /**
     * Draws the face of a card in the layout chosen by symbolStyle; a null card or canvas is
     * ignored.
     */
    public void drawCardByStyle(Canvas canvas, Rect bounds, CardAnimator card, boolean showSymbols) {
        if (card == null || canvas == null) {
            return;
        }
        switch (symbolStyle) {
            case 1: drawSimpleCard(canvas, bounds, card, showSymbols); break;
            case 2: drawCornerCard(canvas, bounds, card, showSymbols); break;
            case 3: drawFaceCard(canvas, bounds, card, showSymbols); break;
            case 4: drawBandCard(canvas, bounds, card, showSymbols); break;
        }
    }

    /**
     * Draws a face-down card: white rounded base, optional shader, then the back image blended
     * with MULTIPLY so it takes the rounded white shape. The card tilt comes from card.offset; the
     * upSideDown flag does not change the drawing.
     */
    public void drawCardBack(Canvas canvas, Rect bounds, CardAnimator card, boolean upSideDown) {
        if (card == null || canvas == null) {
            return;
        }
        canvas.save();
        canvas.rotate(card.offset, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);
        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);

        if (shaderBitmap != null) {
            canvas.drawBitmap(shaderBitmap, null, bounds, paint);
        }
        // The xfermode is cleared right after the back image, since the paint is shared and later
        // text or shapes would otherwise also be multiplied.
        paint.setXfermode(multiplyMode);
        canvas.drawBitmap(cardBackBitmap, null, cardRectF, paint);
        paint.setXfermode(null);

        canvas.restore();
    }

    // empty card frame
    public void drawFrame(Canvas canvas, Rect bounds, boolean upSidedown, Bitmap blend, int mode) {
        // Draws an untilted placeholder outline: a white rounded card, an optional blend image,
        // and a gray border. mode 1 multiplies the image onto the white, while any other mode
        // paints it normally.
        canvas.save();
        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);

        // A null blend skips the image and leaves a plain white frame with its border.
        if (blend != null) {
            if (mode == 1) {
                paint.setXfermode(multiplyMode);
            }
            canvas.drawBitmap(blend, null, bounds, paint);
            if (mode == 1) {
                paint.setXfermode(null);
            }
        }

        // The border is drawn last so it stays visible over the blend image.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(bounds.width() * 0.02f);
        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);
        canvas.restore();
    }

     /**
      * Float-rectangle version of drawCardBack with the same steps, for callers that position
      * cards with fractional coordinates.
      */
     public void drawCardBack(Canvas canvas, RectF bounds, CardAnimator card, boolean upSideDown) {
        if (card == null || canvas == null) {
            return;
        }

        canvas.save();
        canvas.rotate(card.offset, bounds.left + bounds.width() / 2, bounds.top + bounds.height() / 2);
        paint.setTypeface(rankTypeface);
        cardRectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        canvas.drawRoundRect(cardRectF, bounds.width() * 0.095f, bounds.width() * 0.095f, paint);

        if (shaderBitmap != null) {
            // The shader is drawn into the float bounds directly, while the back image uses
            // cardRectF copied from them.
            canvas.drawBitmap(shaderBitmap, null, bounds, paint);
        }

        paint.setXfermode(multiplyMode);
        canvas.drawBitmap(cardBackBitmap, null, cardRectF, paint);
        paint.setXfermode(null);
        canvas.restore();
    }

    // draws the suit pips of a number card
    public static void drawPipLayout(Canvas canvas, Rect cardRect, CardAnimator card, boolean showSymbols) {
        // Text size is 32% of the pip area width, so on the 78 px area from a 100 px face card
        // each pip is about 25 px.
        float factor = 0.32f;
        paint.setTextSize(cardRect.width() * factor);
        // One suit glyph is measured once and its bounds are reused to centre every pip: each x is
        // a column minus half the glyph width and each baseline is a row plus half the glyph
        // height.
        paint.getTextBounds(CardRenderer.suitLabels.get(card.cardId), 0, 1, tempRect);
        // Only numeric ranks 2 to 10 may arrive here; parseInt throws NumberFormatException for a
        // letter rank, and values outside 2 to 10 draw nothing. Columns sit at 1/4, 1/2 and 3/4 of
        // the width and rows mostly at 1/4, 1/2 and 3/4 of the height, using integer division.
        switch (Integer.parseInt(card.rank)) {
            // Two pips in the centre column, at a quarter of the height and at three quarters, the
            // lower one upside down. On a 170 px area starting at -15, the top pip's centre row is
            // -15 + 42.
            case 2:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);

                // Lower-half pips are drawn after turning the canvas -180 degrees about the pip's
                // own centre and turning it back at once, so the glyph appears upside down and the
                // matrix returns to its state before the pair.
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4);

                break;
            // Three pips in the centre column at 1/4, 1/2 and 3/4 of the height, the last one
            // upside down.
            case 3:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4);

                break;
            // Four pips, one in each corner of the grid: columns 1/4 and 3/4, rows 1/4 and 3/4,
            // with the lower pair upside down.
            case 4:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);


                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                break;
            // The four corner pips plus one upright pip in the exact centre.
            case 5:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);

                break;
            // The four corner pips plus two upright pips on the middle row at columns 1/4 and 3/4.
            case 6:
                // six
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                break;
            // The six-pip pattern plus one centre pip.
            case 7:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);

                // The extra centre pip is centred at one third of the height, with its baseline
                // two thirds of a glyph height below that line.
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 3 + tempRect.height() * 2 / 3, paint);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                break;
            // The six-pip pattern plus two centre-column pips at 1/3 and 2/3 of the height, the
            // lower one upside down.
            case 8:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 3 + tempRect.height() * 2 / 3, paint);

                // The pivot is the midpoint of the pip drawn below: its baseline is at 2/3 of the
                // height plus a third of the glyph height, so the pivot lies half a glyph height
                // above that baseline.
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 2 / 3 + tempRect.height() / 3 - tempRect.height() / 2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() * 2 / 3 + tempRect.height() / 3, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 2 / 3 + tempRect.height() / 3 - tempRect.height() / 2);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                break;
            // Four corner pips, two pips in each side column just above and below the middle, and
            // one upright pip in the centre, totalling nine.
            case 9:
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);

                // The upper side pip's baseline is at height / 2.1, slightly below the middle; the
                // mirrored one below it has its baseline one glyph height lower, so the pair meets
                // around the middle row.
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f, paint);

                // The pivot is at the middle row plus half a glyph height, so the turned pip lands
                // just under the upright one.
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f + tempRect.height(), paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2, paint);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f + tempRect.height(), paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2);

                break;
            // Four corner pips, the four side pips from the nine, and two centre-column pips at
            // 1/3 (upright) and 2/3 (upside down), totalling ten.
            case 10:

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() * 3 / 4);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() / 2 + tempRect.height()/2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f + tempRect.height(), paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 4, cardRect.top + cardRect.height() / 2 + tempRect.height()/2);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() / 3 + tempRect.height() * 2 / 3, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 2 / 3 + tempRect.height() / 3 - tempRect.height() / 2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() / 2 - tempRect.width() / 2, cardRect.top + cardRect.height() * 2 / 3 + tempRect.height() / 3, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() / 2, cardRect.top + cardRect.height() * 2 / 3 + tempRect.height() / 3 - tempRect.height() / 2);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 4 + tempRect.height() / 2, paint);
                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() * 3 / 4 + tempRect.height() / 2, paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() * 3 / 4);

                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f, paint);

                canvas.rotate(-180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2);
                canvas.drawText(CardRenderer.suitLabels.get(card.cardId), cardRect.left + cardRect.width() * 3 / 4 - tempRect.width() / 2, cardRect.top + cardRect.height() / 2.1f + tempRect.height(), paint);
                canvas.rotate(180.0f, cardRect.left + cardRect.width() * 3 / 4, cardRect.top + cardRect.height() / 2 + tempRect.height() / 2);
                break;
        }
    }

    /**
     * Replaces the screen background and the sign-in image, recycling each old bitmap before
     * decoding its replacement; it depends on backgroundId and the screen size being set.
     */
    public void loadMainBackground() {
        if (mainBackground != null) {
            mainBackground.recycle();
        }
        // The shared tempRect is passed as the output rectangle and holds the image size when the
        // call returns, overwriting whatever it held before.
        mainBackground = createFullScreenBitmap("main_interface/" + Integer.toString(backgroundId) + ".jpg", tempRect, activity, this);

        if (signInImage != null) {
            signInImage.recycle();
        }
        // The sign-in image is decoded at full size regardless of the screen.
        signInImage = decodeAssetSampled("main_interface/" + "gsignin.png", activity, 1);
    }

    /**
     * Loads the card back for cardBackId, recycling the old one first. Ids below builtinBackCount
     * come from assets; for example with six built-in backs, ids 0 to 5 are assets and 6 or more
     * read the user's back.jpg.
     */
    public void loadCardBack() {
        if (cardBackId < builtinBackCount) {
            if (cardBackBitmap != null) {
                cardBackBitmap.recycle();
            }
            cardBackBitmap = CardRenderer.decodeAssetSampled("card_backs/" + Integer.toString(cardBackId) + ".jpg", activity, 1);
        } else {
            if (cardBackBitmap != null) {
                cardBackBitmap.recycle();
            }
            // decodeFileSampled returns null when the file is missing or cannot be decoded, which
            // triggers the fallback below.
            cardBackBitmap = CardRenderer.decodeFileSampled(backImagePath, activity, 1);
            // Falls back to built-in back 1 and changes cardBackId in memory only; the stored
            // preference is not rewritten here.
            if (cardBackBitmap == null) {
                cardBackId = 1;
                cardBackBitmap = CardRenderer.decodeAssetSampled("card_backs/" + Integer.toString(cardBackId) + ".jpg", activity, 1);
            }
        }
    }
    // center image
    public static Bitmap createCardBitmap(String fileName, Rect upperBounds, GameActivity activity, CardRenderer cardRenderer) {
        // Builds a card-sized image from a user file: decodes it at a power-of-two sample size
        // near the target height, draws it over a white card-sized bitmap with its centre kept,
        // adds a white rounded frame, applies the EXIF rotation, saves the result to backImagePath
        // and returns it.
        CardRenderer.readFileBounds(fileName, tempRect, activity);
        int sampleSize = 1;
        int sampledHeight = tempRect.height();
        // The sample size doubles while halving still stays at or above the target height. For a
        // 4000 px image and a 500 px target: 2000, 1000 and 500 all pass, giving sample size 8;
        // 250 would be too small, so the loop stops.
        while (sampledHeight / 2 >= upperBounds.height()) {
            sampledHeight /= 2;
            sampleSize *= 2;
        }
        Bitmap rawBitmap = CardRenderer.decodeFileSampled(fileName, activity, sampleSize);

        // ARGB_8888 is used here so transparent areas of the user image and the frame keep their
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(upperBounds.width(), upperBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(upperBounds, paint);

        // A negative offset centres and crops an image larger than the target. For a 300 by 420
        // target and a 500 by 600 decoded image, left = -100 and top = -90; a smaller image gets 0
        // and sits at the top-left corner.
        int left = Math.min((upperBounds.width() - rawBitmap.getWidth()) / 2, 0);
        int top = Math.min((upperBounds.height() - rawBitmap.getHeight()) / 2, 0);
        // Right and bottom extend the rectangle to cover at least the target or the image; the
        // draw call below uses only its left and top as the image position.
        int right = Math.max((upperBounds.width() - rawBitmap.getWidth()) / 2 * -1 + upperBounds.width(), rawBitmap.getWidth());
        int bottom = Math.max((upperBounds.height() - rawBitmap.getHeight()) / 2 * -1 + upperBounds.height(), rawBitmap.getHeight());

        CardRenderer.tempRect.set(left, top, right, bottom);
        cardRectF.set(upperBounds);
        // SRC_IN keeps the coverage of the white fill and takes the image's colour, so transparent
        // parts of the image clear the fill instead of showing white.
        paint.setXfermode(CardRenderer.srcInMode);
        canvas.drawBitmap(rawBitmap, tempRect.left, tempRect.top, paint);
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        // A white stroke 8% of the width with corners at 10% of the width frames the image so its
        // corners match the rounded card.
        paint.setStrokeWidth(upperBounds.width() * 0.08f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(cardRectF, upperBounds.width() * 0.1f, upperBounds.width() * 0.1f, paint);

        // The decoded source is no longer needed once it has been drawn into the card bitmap.
        rawBitmap.recycle();

        // EXIF is read from the original file; an unreadable file leaves exif null and the image
        // unrotated.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The orientation is read from the source file, so the saved back is upright. Without
        // readable EXIF data the image is kept as it is.
        int orientation = exif != null ? exif.getAttributeInt("Orientation", 0) : 0;
        // rotateByOrientation returns null on OutOfMemoryError; saveBitmap then fails inside its
        // own catch and null is returned to the caller.
        bitmap = rotateByOrientation(bitmap, orientation);
        // The finished back is written as a JPEG at backImagePath, where loadCardBack reads it for
        // user back ids.
        CardRenderer.saveBitmap(bitmap, CardRenderer.backImagePath);
        return bitmap;
    }

    // center image
    public static Bitmap createFullScreenBitmap(String fileName, Rect upperBounds, GameActivity activity, CardRenderer cardRenderer) {
        // Fits an asset image over the whole screen and returns a screen-sized RGB_565 bitmap.
        // upperBounds receives the image size, then the grown size; backgroundRect receives the
        // final destination, which may reach past the screen edges.
        CardRenderer.readAssetBounds(fileName, upperBounds, activity);
        int sampleSize = 1;
        // The asset is halved once if it is over 1.6 times the screen height or over twice the
        // screen width; other images are decoded at full size.
        if (upperBounds.height() > cardRenderer.screenHeight * 1.6f) {
            sampleSize = 2;
        }
        if (upperBounds.width() > cardRenderer.screenWidth * 2.0f) {
            sampleSize = 2;
        }
        Bitmap rawBitmap = CardRenderer.decodeAssetSampled(fileName, activity, sampleSize);

        // RGB_565 holds no alpha and uses half the memory of ARGB_8888, enough for an opaque
        // background.
        Bitmap bitmap = Bitmap.createBitmap(cardRenderer.screenWidth, cardRenderer.screenHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The size is scaled to the sampled image with integer division, for example 3000 px at
        // sample size 2 becomes 1500.
        upperBounds.set(0, 0, upperBounds.width() / sampleSize, upperBounds.height() / sampleSize);

        // grow to match screen height
        if (cardRenderer.screenHeight > upperBounds.height()) {
            // Grows the height to the screen height and widens by the same aspect ratio. For an
            // 800 by 600 image on a 1080 by 1920 screen: delta 1320, width 1320 * (800 / 600) +
            // 800 = 2560, height 1920.
            int delta = cardRenderer.screenHeight - upperBounds.height();
            int originalWidth = upperBounds.width();
            upperBounds.set(0, 0, (int) (delta * ((float) upperBounds.width() / upperBounds.height())) + originalWidth, cardRenderer.screenHeight);
        }

        // grow to match screen width
        if (cardRenderer.screenWidth > upperBounds.width()) {
            // When still narrower than the screen, the width becomes the screen width and the
            // height grows by the same pixel delta, not by the aspect ratio. A 1000 by 3000 image
            // on a 1080 wide screen becomes 1080 by 3080.
            int delta = cardRenderer.screenWidth - upperBounds.width();
            upperBounds.set(0, 0, cardRenderer.screenWidth, delta + upperBounds.height());
        }

        // Scale is at most 1 once the height is at least the screen height, so Math.max(1, scale)
        // keeps the width unshrunk in the offsets below.
        float scale = (float)cardRenderer.screenHeight / upperBounds.height();
        // Offsets centre an oversized image on the screen. In the 2560 by 1920 example, left =
        // (1080 - 2560) / 2 = -740 and right = 740 + 1080 = 1820; in the 1080 by 3080 example, top
        // = -580 and bottom = 2500.
        int left = Math.min((int)((cardRenderer.screenWidth - upperBounds.width() * Math.max(1.0f, scale)) / 2.0f), 0);
        int top = Math.min((cardRenderer.screenHeight - upperBounds.height()) / 2, 0);
        int right = Math.max((int)((cardRenderer.screenWidth - upperBounds.width() * Math.max(1.0f, scale)) / 2.0f) * -1 + cardRenderer.screenWidth, cardRenderer.screenWidth);
        int bottom = Math.max((cardRenderer.screenHeight - upperBounds.height()) / 2 * -1 + cardRenderer.screenHeight, cardRenderer.screenHeight);
        cardRenderer.backgroundRect.set(left, top, right, bottom);

        // The decoded image is stretched into backgroundRect, and anything outside the
        // screen-sized bitmap is cut off.
        canvas.drawBitmap(rawBitmap, null, cardRenderer.backgroundRect, null);
        rawBitmap.recycle();
        return bitmap;
    }

    /**
     * Decodes an asset with the given inSampleSize, for example 2 for half width and height. It
     * returns null when the asset cannot be opened or read, and the decoder itself also returns
     * null for data it cannot decode.
     */
    public static Bitmap decodeAssetSampled(String fileName, GameActivity activity, int sampleSize) {
        Bitmap target = null;
        AssetManager assets = activity.getAssets();
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sampleSize;
            InputStream stream = assets.open(fileName);
            target = BitmapFactory.decodeStream(stream, null, o);
            stream.close();
        } catch (IOException e) {
        }
        return target;
    }

    /**
     * Reads only an asset's pixel size into bounds as (0, 0, width, height) without decoding
     * pixels. If the asset cannot be opened, bounds keeps its old value and the error message is
     * logged.
     */
    public static void readAssetBounds(String fileName, Rect bounds, GameActivity activity) {
        AssetManager assets = activity.getAssets();
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream stream = assets.open(fileName);
            BitmapFactory.decodeStream(stream, null, o);
            bounds.set(0, 0, o.outWidth, o.outHeight);
            stream.close();
        } catch (IOException e) {
            Log.d(e.getMessage(), e.getMessage());
        }
    }

    /**
     * Decodes an image file with the given sample size; any exception yields null, and so does a
     * missing or undecodable file.
     */
    public static Bitmap decodeFileSampled(String fileName, GameActivity activity, int sampleSize) {
        Bitmap target = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sampleSize;
            target = BitmapFactory.decodeFile(fileName, o);
        } catch (Exception e) {
        }
        return target;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to path, creating the file if needed; failures
     * are printed and not thrown, so callers cannot tell whether the save worked.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File dest = new File(path);
        FileOutputStream out = null;
        try {
            // createNewFile needs the parent directory to exist; FileOutputStream would also
            // create a missing file on its own.
            if (!dest.exists()) {
                dest.createNewFile();
            }
            out = new FileOutputStream(dest);
            // JPEG drops any alpha, which suits the card back saved from createCardBitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed whether or not the write succeeded.
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads only the width and height of an image file into bounds; exceptions are swallowed and
     * leave bounds as it was.
     */
    public static void readFileBounds(String fileName, Rect bounds, GameActivity activity) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, o);
            bounds.set(0, 0, o.outWidth, o.outHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the overlay drawn on every card for cardShaderId; a missing asset leaves
     * shaderBitmap null, and the draw methods then skip the overlay.
     */
    public void loadCardShader() {
        if (shaderBitmap != null) {
            shaderBitmap.recycle();
        }
        shaderBitmap = CardRenderer.decodeAssetSampled("card_shader/" + Integer.toString(cardShaderId) + ".png", activity, 1);
    }

    /**
     * The rank font file is chosen by symbolStyle, so changing the style needs this call or
     * loadCardSymbols to match the layout.
     */
    public void loadRankTypeface() {
        rankTypeface = Typeface.createFromAsset(activity.getAssets(),"card_fonts/" + Integer.toString(symbolStyle) + ".ttf");
    }

    /**
     * Reloads the rank font and the J, Q and K images for the current symbolStyle, then points the
     * deck's cards at the new images. Each old image is recycled before its replacement loads.
     */
    public void loadCardSymbols() {
        loadRankTypeface();
        if (kingBitmap != null) {
            kingBitmap.recycle();
        }
        kingBitmap = CardRenderer.decodeAssetSampled("card_symbol/" + Integer.toString(symbolStyle) + "/" + "k" + ".png", activity, 1);
        if (jackBitmap != null) {
            jackBitmap.recycle();
        }
        jackBitmap = CardRenderer.decodeAssetSampled("card_symbol/" + Integer.toString(symbolStyle) + "/" + "j" + ".png", activity, 1);

        if (queenBitmap != null) {
            queenBitmap.recycle();
        }
        queenBitmap = CardRenderer.decodeAssetSampled("card_symbol/" + Integer.toString(symbolStyle) + "/" + "q" + ".png", activity, 1);
        // Deck cards still refer to the images recycled above, so each J, Q and K card is
        // re-pointed at the new image before it can be drawn again.
        for (int i = 0; i < deck.size(); i++) {
            if (deck.get(i).rank.equalsIgnoreCase("J")) {
                deck.get(i).faceBitmap = jackBitmap;
            }
            if (deck.get(i).rank.equalsIgnoreCase("K")) {
                deck.get(i).faceBitmap = kingBitmap;
            }
            if (deck.get(i).rank.equalsIgnoreCase("Q")) {
                deck.get(i).faceBitmap = queenBitmap;
            }
        }
    }

    /**
     * Reads the saved theme number, default 1, into colorThemeId; applyColorTheme must run
     * afterwards for the colours to change.
     */
    public void loadColorId() {
        SharedPreferences prefs = activity.getSharedPreferences("cards", 0);
        colorThemeId = prefs.getInt("ColorID", 1);
    }


}
