/*
 * A RelativeLayout that works as the game's main screen background, and as a settings panel when
 * its mode is 2. With mode 0 it paints the renderer's main background bitmap. When attached, it
 * adds a row of buttons: exit, sign-in, sound, rate, mail and options. The options button builds a
 * nested instance as an overlay, with one grid for the background image and one for the color
 * theme. Each choice is written into activity.cardRenderer at once, and the choices are saved to
 * the "cards" preferences when the overlay closes. Sizes, typefaces and colors all come from the
 * GameActivity's cardRenderer, so its screen size must be set before the layout is attached.
 */
package com.tormetia.solitaire;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class _BackgroundLayout extends RelativeLayout {
    /**
     * Set in setup by casting the context, so every non-preview instance needs a GameActivity
     * context; it stays null in edit mode.
     */
    private GameActivity activity = null;
    /**
     * Reused on each onDraw call, so no new Rect is created per frame.
     */
    private Rect drawArea = new Rect(0, 0, 0, 0);
    private Rect textBounds = new Rect(0, 0, 0, 0);
    private final Paint paint = new Paint();

    public _BackgroundLayout(Context context) {
        super(context);
        setup(context);
    }

    public _BackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public _BackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * The settings panel child while it is open, or null; showOverlay sets it and the panel's
     * close button clears it.
     */
    public _BackgroundLayout overlay;

    /**
     * Skipped in edit mode so the layout preview does not need a GameActivity.
     * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default. The id given
     * here is replaced by BG_main_id when a mode 0 instance is attached.
     */
    private void setup(Context c) {
        if (!isInEditMode()) {
            setWillNotDraw(false);
            setId(R.id.BG_layout_id);
            activity = (GameActivity) c;
            paint.setAntiAlias(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) paint.setDither(true);
            paint.setFilterBitmap(true);
            setBackgroundColor(Color.TRANSPARENT);
            // Every instance starts on a hardware layer; instances with a non-zero mode switch to
            // a software layer in onAttachedToWindow.
            setLayerType(LAYER_TYPE_HARDWARE, null);
            invalidate();
        }
    }

    /**
     * 0 means the main screen, with the bitmap and buttons. Any value above 0 draws a large glyph
     * instead and adds no buttons. 2 marks the overlay and picks its glyph.
     */
    public int mode = 0;

    /**
     * From KitKat on, getRealMetrics reports the full physical display, while older versions fall
     * back to getMetrics. The sizes are stored before the background is reloaded and before
     * onLayoutAttached runs, because both onAttachedToWindow and showOverlay size their views from
     * them.
     */
    public void refreshDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        activity.cardRenderer.screenHeight = metrics.heightPixels;
        activity.cardRenderer.screenWidth = metrics.widthPixels;
        activity.cardRenderer.loadMainBackground();
        activity.onLayoutAttached(this);
    }

    public void showOverlay(final OutlinedButton button) {
        overlay = new _BackgroundLayout(activity);
        overlay.mode = 2;
        final int overlayWidth;
        // The panel width is 90% of the width in portrait, and the height divided by 1.3 in
        // landscape. For example, 1080x1920 gives 972, and 1920x1080 gives 830.
        if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight)
            overlayWidth = (int) (activity.cardRenderer.screenWidth * 0.9);
        else overlayWidth = (int) (activity.cardRenderer.screenHeight / 1.3f);

        OutlinedButton close = new OutlinedButton(activity);
        close.setText("s");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The overlay was added to this layout at the end of showOverlay, so it is removed
                // from here. The options button passed in is then shown again and the current
                // choices are saved.
                removeView(overlay);
                overlay = null;
                button.setVisibility(VISIBLE);
                savePreferences();
            }
        });
        // The close button is a square one seventh of the panel width (972 gives 138px), placed at
        // the bottom right inside the panel.
        LayoutParams params1 = new LayoutParams(overlayWidth / 7, overlayWidth / 7);
        params1.addRule(ALIGN_PARENT_RIGHT, TRUE);
        params1.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        params1.setMargins(0, 0, overlayWidth / 6, overlayWidth / 24);
        overlay.addView(close, params1);

        final TextView label = new TextView(activity);
        label.setId(R.id.label2_id);
        label.setText(activity.getString(R.string.id_bgimage));
        label.setTextColor(activity.cardRenderer.accentColor);
        label.setTypeface(activity.cardRenderer.defaultTypeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, overlayWidth * 0.05f);
        LayoutParams paramsLabel = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsLabel.addRule(ALIGN_PARENT_TOP, TRUE);
        paramsLabel.setMargins(overlayWidth / 6, overlayWidth / 18, 0, 0);
        overlay.addView(label, paramsLabel);

        final GridView backgroundGrid = new GridView(activity);
        backgroundGrid.setId(R.id.view2_id);
        backgroundGrid.setNumColumns(3);
        backgroundGrid.setVerticalSpacing(6);
        backgroundGrid.setBackgroundColor(Color.TRANSPARENT);
        ArrayList<String> list = new ArrayList<>();
        // The empty strings only give the grid backgroundCount items; the adapter draws the items
        // itself.
        for (int i = 0; i < activity.cardRenderer.backgroundCount; i++) list.add("");
        backgroundGrid.setAdapter(new PileListAdapter(activity, 0, list, 4));
        backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is used directly as the background id. The bitmap is reloaded,
                // and the grid items are redrawn.
                activity.cardRenderer.backgroundId = position;
                activity.cardRenderer.loadMainBackground();
                backgroundGrid.invalidateViews();
            }
        });
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(BELOW, R.id.label2_id);
        params2.setMargins(overlayWidth / 6, overlayWidth / 24, overlayWidth / 8, 0);
        overlay.addView(backgroundGrid, params2);


        final TextView label2 = new TextView(activity);
        label2.setId(R.id.label3_id);
        label2.setText(activity.getString(R.string.id_Colors));
        label2.setTextColor(activity.cardRenderer.accentColor);
        label2.setTypeface(activity.cardRenderer.defaultTypeface);
        label2.setTextSize(TypedValue.COMPLEX_UNIT_PX, overlayWidth * 0.05f);
        LayoutParams paramsLabel2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsLabel2.addRule(BELOW, R.id.view2_id);
        paramsLabel2.setMargins(overlayWidth / 6, overlayWidth / 24, 0, 0);
        overlay.addView(label2, paramsLabel2);

        final GridView themeGrid = new GridView(activity);
        themeGrid.setId(R.id.view4_id);
        themeGrid.setNumColumns(4);
        themeGrid.setVerticalSpacing(6);
        themeGrid.setBackgroundColor(Color.TRANSPARENT);
        list = new ArrayList<>();
        for (int i = 0; i < activity.cardRenderer.colorThemeCount; i++) list.add("");
        themeGrid.setAdapter(new PileListAdapter(activity, 0, list, 5));
        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both labels took accentColor when they were created, so they must be recolored
                // by hand after applyColorTheme changes it.
                activity.cardRenderer.colorThemeId = position;
                activity.cardRenderer.applyColorTheme();
                label.setTextColor(activity.cardRenderer.accentColor);
                label2.setTextColor(activity.cardRenderer.accentColor);
                backgroundGrid.invalidateViews();
            }
        });
        LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params4.addRule(BELOW, R.id.label3_id);
        params4.setMargins(overlayWidth / 6, overlayWidth / 24, overlayWidth / 8, 0);
        overlay.addView(themeGrid, params4);


        // The panel is 1.21 times as tall as it is wide (972 gives 1176) and is centered in this
        // layout.
        LayoutParams params = new LayoutParams(overlayWidth, (int) (overlayWidth * 1.21f));
        params.addRule(CENTER_IN_PARENT, TRUE);
        addView(overlay, params);
    }

    /**
     * The text size is 3% of the longer screen side, so 1920 gives 57.6px. The view removes itself
     * 3000 ms later through postDelayed on this layout.
     */
    public void showMessage(String message) {
        final TextView view = new TextView(activity);
        view.setText(message);
        view.setTypeface(activity.cardRenderer.defaultTypeface);

        if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.cardRenderer.screenHeight * 0.03f);
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.cardRenderer.screenWidth * 0.03f);

        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.argb(150, 20, 20, 20));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        addView(view, params);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                removeView(view);
            }
        }, 3000);
    }

    /**
     * apply writes in the background, so the call returns before the values reach storage.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("cards", Context.MODE_PRIVATE).edit();
        editor.putInt("BGID", activity.cardRenderer.backgroundId);
        editor.putInt("ColorID", activity.cardRenderer.colorThemeId);
        editor.apply();
    }

    @Override
    public void invalidate() {
        // Only on KitKat, and only for a visible main screen, the hardware layer is rebuilt before
        // the normal invalidate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && isShown() && mode == 0) buildLayer();
        super.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the main screen shows the ad and builds the buttons; overlays just change their
        // layer type and id.
        if (mode == 0) {
            activity.showAd(this);
            setId(R.id.BG_main_id);

            // useDimen is the shorter screen side, so the buttons keep the same size in both
            // orientations. For example, 1080 gives buttons of 154px and margins of 18px.
            int useDimen;
            if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight)
                useDimen = activity.cardRenderer.screenWidth;
            else useDimen = activity.cardRenderer.screenHeight;

            OutlinedButton exit = new OutlinedButton(activity);
            exit.setText("w");
            exit.setId(R.id.view7_id);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    // Check if an overlay is shown
                    // and avoid spawning dialog if so
                    if (mode != 0 || (overlay == null || overlay.getVisibility() != VISIBLE))
                        activity.showExitDialog();
                }
            });
            LayoutParams params_exit = new LayoutParams(useDimen / 7, useDimen / 7);
            params_exit.addRule(ALIGN_PARENT_LEFT, TRUE);
            params_exit.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            params_exit.setMargins(useDimen / 60, 0, 0, useDimen / 60);
            addView(exit, params_exit);

            final OutlinedButton google = new OutlinedButton(activity);
            google.signInStyle = true;
            if (activity.isSignedIn())
                google.setText(activity.getString(R.string.id_signout));
            else google.setText(activity.getString(R.string.id_signin));
            google.setId(R.id.gsign_id);
            google.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    // Check if an overlay is shown
                    // and avoid spawning dialog if so
                    if (mode != 0 || (overlay == null || overlay.getVisibility() != VISIBLE))
                        activity.toggleSignIn();
                }
            });
            // The sign-in button is wider (useDimen/2.9) and shorter (useDimen/9), and sits at the
            // right just above the exit button's row, through the view7_id rule.
            LayoutParams params_google = new LayoutParams((int) (useDimen / 2.9f), useDimen / 9);
            params_google.addRule(ABOVE, R.id.view7_id);
            params_google.addRule(ALIGN_PARENT_RIGHT, TRUE);
            params_google.setMargins(useDimen / 60, 0, 0, useDimen / 70);
            addView(google, params_google);

            final OutlinedButton sound = new OutlinedButton(activity);
            // A missing "sounds" key counts as 1, so sound starts switched on.
            final SharedPreferences prefs = activity.getSharedPreferences("cards", Context.MODE_PRIVATE);
            if (prefs.getInt("sounds", 1) == 1) sound.setText("y");
            else sound.setText("z");

            sound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // i is the value after toggling (1 becomes 0, 0 becomes 1). It sets the button
                    // text and is stored, and the music is restarted with it.
                    int i = 1 - prefs.getInt("sounds", 1);
                    if (i == 1) sound.setText("y");
                    else sound.setText("z");
                    sound.invalidate();
                    editor.putInt("sounds", 1 - prefs.getInt("sounds", 1));
                    editor.apply();
                    activity.stopMusic();
                    activity.playMusic(i);
                    activity.playClickSound();
                }
            });
            LayoutParams params5 = new LayoutParams(useDimen / 7, useDimen / 7);
            params5.addRule(RIGHT_OF, R.id.view7_id);
            params5.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            params5.setMargins(useDimen / 60, 0, 0, useDimen / 60);
            addView(sound, params5);

            OutlinedButton stars = new OutlinedButton(activity);
            stars.setText("b");
            stars.setId(R.id.view6_id);
            stars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    // Check if an overlay is shown
                    // and avoid spawning dialog if so
                    if (mode != 0 || (overlay == null || overlay.getVisibility() != VISIBLE))
                        activity.showRateDialog();
                }
            });
            LayoutParams params_stars = new LayoutParams(useDimen / 7, useDimen / 7);
            params_stars.addRule(ALIGN_PARENT_RIGHT, TRUE);
            params_stars.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            params_stars.setMargins(0, 0, useDimen / 60, useDimen / 60);
            addView(stars, params_stars);

            OutlinedButton mail = new OutlinedButton(activity);
            mail.setText("@");
            mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    // Check if an overlay is shown
                    // and avoid spawning dialog if so
                    if (mode == 0 && overlay != null && overlay.getVisibility() == VISIBLE)
                        return;
                    // ACTION_SEND with the message/rfc822 type offers only apps that handle email.
                    // When no app can take it, the ActivityNotFoundException is caught, so the tap
                    // does nothing. The request code is 1.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.id_emailsubject));
                    try {
                        activity.startActivityForResult(
                                Intent.createChooser(intent, getContext().getString(R.string.id_emailsubject2)),
                                1);
                    } catch (ActivityNotFoundException ex) {
                    }
                }
            });
            LayoutParams params_mail = new LayoutParams(useDimen / 7, useDimen / 7);
            // Placed to the left of the rate button through that button's view6_id.
            params_mail.addRule(LEFT_OF, R.id.view6_id);
            params_mail.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            params_mail.setMargins(0, 0, useDimen / 60, useDimen / 60);
            addView(mail, params_mail);

            final OutlinedButton options = new OutlinedButton(activity);
            options.setText("x");
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    // Check if an overlay is shown
                    // and avoid spawning dialog if so
                    if (mode == 0 && overlay != null && overlay.getVisibility() == VISIBLE)
                        return;
                    // Hidden while the panel is open; the close listener in showOverlay shows it
                    // again through the button reference it received.
                    options.setVisibility(INVISIBLE);
                    showOverlay(options);
                }
            });
            LayoutParams params6 = new LayoutParams(useDimen / 7, useDimen / 7);
            params6.addRule(CENTER_HORIZONTAL, TRUE);
            params6.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            params6.setMargins(0, 0, 0, useDimen / 60);
            addView(options, params6);
        } else {
            // Overlay instances draw on a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setId(R.id.BG_layout_id);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with showAd in onAttachedToWindow, so only a mode 0 instance removes the ad.
        if (mode == 0)
            activity.hideAd(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The preview has no cardRenderer, so the default drawing is used there.
        if (isInEditMode())
            super.onDraw(canvas);
        else {
            // The glyph's size is 1.3 times the view width, with its baseline at the bottom-left
            // corner. It is drawn twice, first in the light color and then in the dark color, the
            // second shifted by 0.2% of the width. For width 972, that is a size of 1263.6px and a
            // shift of about 1.9px.
            if (mode > 0) {
                drawArea.set(0, 0, this.getWidth(), this.getHeight());
                String symbol = "l";
                if (mode == 2) symbol = "k";

                paint.setTypeface(activity.cardRenderer.rankTypeface);
                paint.setTextSize(1.3f * drawArea.width());
                paint.setStyle(Paint.Style.FILL);

                paint.setColor(activity.cardRenderer.lightColor);
                canvas.drawText(symbol, drawArea.left, drawArea.bottom, paint);
                paint.setColor(activity.cardRenderer.darkColor);
                paint.getTextBounds(symbol, 0, 1, textBounds);
                canvas.drawText(symbol, drawArea.left + drawArea.width() * 0.002f,
                        drawArea.bottom + drawArea.width() * 0.002f, paint);
            } else
                canvas.drawBitmap(activity.cardRenderer.mainBackground, 0f, 0f, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches this layout is consumed, so it stops here and does not pass to
        // anything behind it.
        return true;
    }
}
