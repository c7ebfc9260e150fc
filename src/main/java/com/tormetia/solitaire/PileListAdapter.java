/*
 * Builds one CardView per entry of the items list for an ArrayAdapter-backed list, sizing each
 * card from the longer screen side held by the activity's cardRenderer. The display mode picks the
 * value shown (position or position + 1) and the card shape: mode 5 is square, mode 4 is wide and
 * flat, and the other modes are upright cards. The card's width and height then set the row's
 * minimum size.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class PileListAdapter extends ArrayAdapter {

    private ArrayList<String> items;
    private GameActivity activity = null;
    private int displayMode = 0;

    public PileListAdapter(Context context, int layoutId, ArrayList<String> items, int displayMode) {
        // The list size comes from items through getCount, not from the adapter's own storage.
        super(context, layoutId);
        this.items = items;
        // The context must be a GameActivity, or this cast throws a ClassCastException.
        this.activity = (GameActivity) context;
        this.displayMode = displayMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    //creates a card view for every list item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Sizes are set only when a new view is built. A recycled convertView is kept only when it
        // already shows this position's value; modes 0 and 1 show position + 1.
        if (v == null || ((CardView) v).value != (this.displayMode < 2 ? position + 1 : position)) {

            if (this.displayMode == 2) {
                v = new CardView(activity, position, displayMode);
            }
            if (this.displayMode == 0) {
                v = new CardView(activity, position + 1, displayMode);
            }
            if (this.displayMode == 1) {
                v = new CardView(activity, position + 1, displayMode);
            }
            if (this.displayMode == 4) {
                v = new CardView(activity, position, displayMode);
            }
            // On a 1920x1080 screen, mode 5 gives a 153x153 card, mode 4 a 192x120 card, and the
            // other modes a 96x129 card.
            if (this.displayMode == 5) {
                v = new CardView(activity, position, displayMode);
                ((CardView) v).height = (int) (
                        0.08f * Math.max(activity.cardRenderer.screenHeight, activity.cardRenderer.screenWidth)
                );
                ((CardView) v).width = (int) (
                        0.08f * Math.max(activity.cardRenderer.screenHeight, activity.cardRenderer.screenWidth)
                );
            } else if (this.displayMode != 4) {
                ((CardView) v).width = (int) (
                        0.05f * Math.max(activity.cardRenderer.screenHeight, activity.cardRenderer.screenWidth)
                );
                ((CardView) v).height = (int) (
                        1.35f * ((CardView) v).width
                );
            } else {
                ((CardView) v).width = (int) (
                        0.1f * Math.max(activity.cardRenderer.screenHeight, activity.cardRenderer.screenWidth)
                );
                ((CardView) v).height = (int) (
                        ((CardView) v).width/(1.6f)
                );
            }
            ((CardView) v).type = this.displayMode;
        }

        //the minimum width depends on the display mode
        int minimumWidth = this.displayMode > 0 ? ((CardView) v).width : 0;
        // Mode 0 reserves three card widths, for example 288 for a 96 pixel card; other positive
        // modes reserve one card width.
        minimumWidth = this.displayMode == 0 ? 3 * ((CardView) v).width : minimumWidth;

        // The row is at least one card tall in every mode.
        v.setMinimumHeight(((CardView) v).height);
        v.setMinimumWidth(minimumWidth);
        return v;
    }

}
