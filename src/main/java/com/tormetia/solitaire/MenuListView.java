/*
 * Shows a popup list of MenuItem rows next to the game menu, sized from that menu's size and the
 * screen orientation once attached, and handles taps by item kind. Kind 0 rows close the popup and
 * run a menu action. Kind 1 rows cycle a setting in place and report the change. Kind 2 rows close
 * the popup and report the choice. The item list from the constructor is shared with the adapter,
 * so values changed on tap are the ones the adapter reads. onDraw paints one rank-typeface glyph
 * twice, light and then dark, slightly offset.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuListView extends ListView {

	public GameActivity activity = null;
	MenuAdapter menuAdapter;
	public Boolean enlarged=false;
	
	private GameLayout gameLayout;
	public  ArrayList<MenuItem> items;
	/**
	 * Popup offsets used as margins. In portrait anchorX is the left margin and 1.05 times anchorY
	 * the bottom margin; in landscape 1.05 times anchorX is the left margin and anchorY the top
	 * margin.
	 */
	private int anchorX;
	private int anchorY;
	private Rect bounds = new Rect(0, 0, 0, 0);
	private Rect textBounds = new Rect(0, 0, 0, 0);
	private final Paint paint = new Paint();

	public MenuListView(Context context,ArrayList<MenuItem> menu,int leftM,int topM)
	{
		super(context);
		items = menu;
		anchorX = leftM;
		anchorY = topM;
		init(context);
	}
	
	public void init(Context context){
		// In the layout editor preview the GameActivity cast, the resource id and the paint setup
		// are all skipped.
		if (this.isInEditMode()) {
			return;
		}
		setId(R.id.game_menu_id);
		activity = (GameActivity) context;
		this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		paint.setAntiAlias(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			paint.setDither(true);
		}
		paint.setFilterBitmap(true);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The menu view's width and height are read here, after attach, rather than in the
		// constructor.
		gameLayout  =(GameLayout) activity.findViewById(R.id.game_layout_id);
		float popupWidth;
		
		// Portrait sizes from the menu view's height, landscape from its width; e.g. a portrait
		// menu height of 50 px gives popupWidth 160, and enlarged raises it to 184.
		if(activity.cardRenderer.screenWidth<activity.cardRenderer.screenHeight) {
			popupWidth = (int) (3.2f*((GameMenuView)activity.findViewById(R.id.game_menu_id)).getHeight());
		}
		else
		{
			popupWidth = (int) (3.2f*((GameMenuView)activity.findViewById(R.id.game_menu_id)).getWidth());
			// The list type is taken from the first item, so items must not be empty; kind 2 lists
			// use a factor of 3.0 instead of 3.2.
			if(items.get(0).kind==2)
				popupWidth = (int) (3.0f*((GameMenuView)activity.findViewById(R.id.game_menu_id)).getWidth());
		}
		if(enlarged)
			popupWidth *= 1.15f;
		RelativeLayout.LayoutParams params;
		if(activity.cardRenderer.screenWidth<activity.cardRenderer.screenHeight) {
			// Height is 1.21 times the width; a popupWidth of 100 px gives a 100 x 121 popup.
			params = new RelativeLayout.LayoutParams((int) (popupWidth), (int) (popupWidth * 1.21f));
			params.addRule(  RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params.setMargins(anchorX, 0,0, (int)(1.05f*anchorY ));
		}
		else
		{
			params = new RelativeLayout.LayoutParams((int) (popupWidth), (int) (popupWidth * 1.21f));
			params.addRule(  RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.setMargins( (int)(1.05f*anchorX ),anchorY,0,0);
		}
		
		// At popupWidth 160 the side padding is 16 and the bottom padding is 12, which is 12.8
		// truncated; the top padding is 16 for kind 2 lists and 6 otherwise.
		if(items.get(0).kind==2) {
			setPadding((int) (popupWidth * 0.1f), (int) (popupWidth * 0.1f),
					(int) (popupWidth * 0.1f), (int) (popupWidth * 0.08f));
		}
		else
		{
			setPadding((int) (popupWidth * 0.1f), (int) (popupWidth * 0.04f),
					(int) (popupWidth * 0.1f), (int) (popupWidth * 0.08f));
		}
		
		setLayoutParams(params);
		setBackgroundColor(Color.TRANSPARENT);
		menuAdapter = new MenuAdapter(activity,android.R.layout.simple_list_item_1,items);	
		setAdapter(menuAdapter);
		setDivider(new ColorDrawable(activity.cardRenderer.lightColor));
		setDividerHeight(1);
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				activity.playClickSound();
				// Kind 0 closes the popup before running the action, using the tapped position.
				if(items.get(position).kind==0){
					((GameMenuView)activity.findViewById(R.id.game_menu_id)).dismissPopup();
					((GameMenuView)activity.findViewById(R.id.game_menu_id)).handleMenuAction(position);
				}
				// Mode 2 flips value between 0 and 1. Mode 1 steps through options and wraps, so
				// with 3 options value 2 becomes 3, which is past index 2 and resets to 0.
				if(items.get(position).kind==1) {
					if(items.get(position).mode==2)
						items.get(position).value=1-items.get(position).value;
					if(items.get(position).mode==1){
						items.get(position).value++;
						if(items.get(position).value>items.get(position).options.size()-1)
							items.get(position).value=0;
					}
					// The tapped row's option text is set directly on its view; the adapter is not
					// notified.
					if(items.get(position).mode==2) {
						if(items.get(position).value==0)
							((TextView)view.findViewById(R.id.optiontext)).setText("o");
						if(items.get(position).value==1)
							((TextView)view.findViewById(R.id.optiontext)).setText("n");
					}
					if(items.get(position).mode==1)
						((TextView)view.findViewById(R.id.optiontext)).setText(items.get(position).options.get(items.get(position).value));
					((GameMenuView)activity.findViewById(R.id.game_menu_id)).onSettingChanged(position);
				}
				if(items.get(position).kind==2) {
					((GameMenuView)activity.findViewById(R.id.game_menu_id)).dismissPopup();
					((GameMenuView)activity.findViewById(R.id.game_menu_id)).notifyItemChosen(position);
				}
			}
			
		});
	}

	/**
	 * The glyph is sized at 1.3 times the view width. The light copy sits at the bottom-left
	 * corner, and the dark copy is shifted 0.5% of the width right and down.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(this.isInEditMode()){
			super.onDraw(canvas);
			return;
		}
		bounds.set(0, 0, getWidth(), getHeight());
		paint.setTypeface(activity.cardRenderer.rankTypeface);
		paint.setTextSize(1.3f*bounds.width());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(activity.cardRenderer.lightColor);
		canvas.drawText("k",bounds.left,bounds.bottom, paint);
		paint.setColor(activity.cardRenderer.darkColor);
		paint.getTextBounds("k", 0, 1, textBounds);
		canvas.drawText("k",
				bounds.left+0.005f*bounds.width(),
				bounds.bottom+0.005f*bounds.width(),
				paint);
	}
	
}
