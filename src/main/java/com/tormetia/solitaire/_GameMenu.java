/*
 * A carousel that lets the player pick a game, drawn as cards. The card at currentIndex sits
 * centred at half the view width. Earlier games recede to the left and later ones to the right,
 * each step shrinking width by 20% and pulling 30% closer to the edge. Dragging shifts and shrinks
 * the centre card and enlarges the neighbour being dragged in. A long drag or release moves
 * currentIndex by one, and a tap on the centre card selects it and opens that game 400ms later.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class _GameMenu extends View {

	// member variables
	private GameActivity activity;
	private Rect slotBounds = new Rect(0,0,0,0);
	private Rect textBounds = new Rect(0,0,0,0);
	private RectF cardRect = new RectF(0,0,0,0);
	private RectF shadowRect = new RectF(0,0,0,0);
	private final Paint paint = new Paint();
	/**
	 * Index into activity.gameNames of the centred card. It is reset from activity.gameIndex on
	 * every attach.
	 */
	public short currentIndex = 0;
	/**
	 * Zero means no drag is in progress, so onDraw uses the resting layout.
	 */
	int dragCount = 0;
	/**
	 * Set by a tap on the centre card, which is then drawn at 90% size.
	 */
	boolean selected = false;
	
	public _GameMenu(Context context) {
		super(context);
		init(context);
	}
	
	public _GameMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public _GameMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		if(!isInEditMode()) {
			activity = (GameActivity) context;
			paint.setAntiAlias(true);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) paint.setDither(true);
			paint.setFilterBitmap(true);
			
			// HW support for Canvas
			setLayerType(View.LAYER_TYPE_HARDWARE,null);
					
			invalidate();
		}
	}
	
	
	public void openGame(int position) 
	{
		
		activity.loadGame(position, 1);
	}
	
	/**
	 * The screenshot starts a third of the way down the card, inset 5% each side, with its height
	 * keeping the bitmap's aspect ratio. For example, a 200px card gives a 180px-wide shot, and a
	 * 640x360 bitmap then becomes 101px tall. The game name is centred horizontally with its
	 * baseline one text height above the card bottom.
	 */
	protected void drawItem(Canvas canvas, Rect itemTargetRect, Paint paint, int i) {
		paint.setAntiAlias(true);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) paint.setDither(true);
		paint.setFilterBitmap(true);
		

		// The deck entry is chosen by i%4, so the card backgrounds cycle through the first four
		// deck cards.
		drawCard(canvas,itemTargetRect,activity.cardRenderer.deck.get(i%4),false);
		
		if(activity.cardRenderer.gameShots.get(i)!=null)
		{
			textBounds.left = itemTargetRect.left + (int)(itemTargetRect.width()*0.05f);
			textBounds.right = itemTargetRect.right - (int)(itemTargetRect.width()*0.05f);
			textBounds.top  = itemTargetRect.top + itemTargetRect.height()/3;
			textBounds.bottom  = textBounds.top +(int)((float)activity.cardRenderer.gameShots.get(i).getHeight()/(float)activity.cardRenderer.gameShots.get(i).getWidth()*(float)textBounds.width());
			paint.setAlpha(220);
			canvas.drawBitmap(activity.cardRenderer.gameShots.get(i), null, textBounds, paint);
			paint.setAlpha(255);

		}
		paint.setTypeface(activity.cardRenderer.defaultTypeface);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(itemTargetRect.width()*0.10f);
		paint.setColor(Color.argb(240, 10, 10, 10));
		paint.getTextBounds(activity.gameNames.get(i), 0, activity.gameNames.get(i).length(), textBounds);
		canvas.drawText(activity.gameNames.get(i),
				itemTargetRect.left + itemTargetRect.width() / 2 - textBounds.width() / 2, 
				itemTargetRect.bottom - textBounds.height(), 
				paint);
		
		paint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Draws a shadow offset up-left by 3% of the width, then a white card with a corner radius of
	 * 10% of the width, then the optional shader. After that come the rank at top-left, the suit
	 * label for the card's cardId at top-right, and the face bitmap in the area from 20% across
	 * and about 36% down to 3% from the right and bottom.
	 */
	public void drawCard(Canvas canvas, Rect rect, CardAnimator card, boolean dragged) {
		
		paint.setStyle(Paint.Style.FILL);
		
		paint.setTypeface(activity.cardRenderer.rankTypeface);
		
		// draw shadow
		cardRect.set(rect.left, rect.top, rect.right, rect.bottom);
		shadowRect.set(cardRect);
		shadowRect.offset(-(rect.width()) * 0.03f, -(rect.width()) * 0.03f);
		paint.setColor(Color.argb(180, 20, 20, 20));
		canvas.drawRoundRect(shadowRect, rect.width() * 0.1f, rect.width() * 0.1f, paint);
		
		if(dragged) paint.setShadowLayer(rect.width()/28,-rect.width()/56,-rect.width()/56, Color.BLACK);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(cardRect, rect.width() * 0.1f, rect.width() * 0.1f, paint);
		
		// shade
		if (activity.cardRenderer.shaderBitmap != null)
		{
			canvas.drawBitmap(activity.cardRenderer.shaderBitmap, null, rect, paint);
		}
		
		// draw text
		paint.setColor(card.backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(rect.width() * 0.44f);
		canvas.drawText(card.rank, rect.left + rect.width() * 0.05f, rect.top
				+ rect.width() * 0.35f, paint);
		paint.setTextSize(rect.width() * 0.4f);
		paint.getTextBounds(activity.cardRenderer.suitLabels.get(card.cardId), 0, 1, textBounds);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(activity.cardRenderer.suitLabels.get(card.cardId), rect.right - (textBounds.width() + rect.width() * 0.05f), rect.top
				+ rect.width() * 0.05f + textBounds.height(), paint);

		if (card.faceBitmap != null) {
			// draw image
				textBounds.set(rect.left + (int) (rect.width() * 0.20f),
						rect.top + (int) (rect.width() * 0.33f)+ (int) (rect.width() * 0.03f),
						rect.right - (int) (rect.width() * 0.03f),
						rect.bottom - (int) (rect.width() * 0.03f));
				canvas.drawBitmap(card.faceBitmap, null, textBounds, paint);
			
		}
		
	}


	@Override
	public void invalidate() {
		// Only on API 19, and only while shown, the hardware layer set in init is rebuilt before
		// the usual invalidation.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && isShown()) 
			this.buildLayer();
		super.invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		currentIndex = (short) activity.gameIndex;
		super.onAttachedToWindow();
		if(!isInEditMode()) {
			RelativeLayout.LayoutParams rlp;
			// In portrait the view is a square the screen's width. Otherwise it is a square four
			// fifths of the screen's height. Either way it is centred in its RelativeLayout
			// parent. For example, 1080x1920 gives 1080x1080, and 1920x1080 gives 864x864.
			if(activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) 
				rlp = new RelativeLayout.LayoutParams(activity.cardRenderer.screenWidth, activity.cardRenderer.screenWidth);
					else
				rlp = new RelativeLayout.LayoutParams(4*activity.cardRenderer.screenHeight/5, 4*activity.cardRenderer.screenHeight/5);
					
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			setLayoutParams(rlp);
			
			setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		 
		if(isInEditMode()) {
			super.onDraw(canvas);
			return;
		}
		
		int width;
		int height;
		
		// draw left cards
		for(int i=0;i<currentIndex;i++)
		{
			width = getWidth()/2;
			int xSpacing = (getWidth() - width) / 2;
			int dragShift=0;
			
			for (int j=i;j<currentIndex;j++)
			{
				width =(int)( width*0.8f);
				xSpacing-=(int)(xSpacing*0.3f);
			}
		
			
			// While dragging right, the nearest left card slides 30% of the drag, capped so its
			// left edge stops at the centre card's resting left edge. It also grows by 40% of the
			// drag, up to half the view width.
			if(i == currentIndex-1 && dragCount > 0 && dragDelta > 0 ) 
			{
				dragShift = (int)(dragDelta*0.3f);
				if(xSpacing+dragShift > (getWidth() - getWidth()/2) / 2) dragShift = (getWidth() - getWidth()/2) / 2 - xSpacing;
				width= Math.min(width + (int)(dragDelta*0.4f), getWidth()/2);
				
			}
			height = (int) (width * 1.35f);
			
			
			slotBounds.set(
					xSpacing+dragShift,
					(getHeight() - height) / 2,
					dragShift + (xSpacing + width),
					(getHeight() - height) / 2 + height);
	
			drawItem(canvas, slotBounds, paint, i);
		}
		
		// draw right cards
		for (int i = activity.gameNames.size()-1; i > currentIndex; i--)
		{
			width = getWidth()/2;
			int xSpacing = (getWidth() - width) / 2;
			int dragShift=0;
			
			for (int j=currentIndex;j<i;j++)
			{
				xSpacing-=(int)(xSpacing*0.3f);
				width =(int)( width*0.8f);
			}

			// While dragging left, dragShift is negative. The cap stops this card's left edge at
			// the centre card's resting left edge.
			if(i == currentIndex+1 && dragCount > 0 && dragDelta < 0 ) 
			{
				dragShift = (int)(dragDelta*0.3f);
				width= Math.min(width - (int)(dragDelta*0.4f), getWidth()/2);
				if(getWidth()-xSpacing+dragShift -width < (getWidth() - getWidth()/2) / 2) dragShift = (getWidth() - getWidth()/2) / 2 - (getWidth()-xSpacing-width);
			}
			height = (int) (width * 1.35f);
			
			slotBounds.set(
					getWidth()-xSpacing+dragShift - width,
					(getHeight() - height) / 2,
					dragShift + (getWidth()-xSpacing),
					(getHeight() - height) / 2 + height);
	
			drawItem(canvas, slotBounds, paint, i);
		}
		
		
		// draw current card
		int dragShift = 0;
		width = getWidth()/2;
		height = (int) (width * 1.35f);
		if (dragCount > 0)
		{
			// The shift follows the drag but is capped at half the resting side margin, so 100px
			// at 800px wide.
			if (dragDelta > 0) dragShift = Math.min(  (int) ((getWidth() - width) / 2 * 0.5f) , (int) dragDelta );
				else
					dragShift = Math.max ( (int) (-1f * (( getWidth() - width) / 2 * 0.5f)) , (int) dragDelta);
			// The card shrinks by 2% for every 3% of half the width dragged, down to a floor of
			// 80%. For example, at 800px a 60px drag gives 90%, a width of 360.
			width = (int)(width * ( Math.max(80f, 100f - 2*(Math.abs(dragDelta) / ((getWidth()/2) *0.03f))) / 100f));
			height = (int) (width * 1.35f);
		}
			
		if(selected) {
			width = (int)( 0.9f * width);
			height = (int) (width * 1.35f);
		}
		
		slotBounds.set(
				dragShift + (getWidth() - width) / 2,
				(getHeight() - height) / 2,
				dragShift + (width + (getWidth() - width) / 2),
				height + (getHeight() - height) / 2);
		drawItem(canvas, slotBounds, paint, currentIndex);
		
	}
	

	
	float downX,lastX,currentX,dragDelta;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// While the background layout is in mode 0 with its overlay visible, touches are consumed
		// and ignored.
		if(activity.findViewById(R.id.BG_main_id)!=null) if(((_BackgroundLayout)activity.findViewById(R.id.BG_main_id)).mode==0)
			if(((_BackgroundLayout)activity.findViewById(R.id.BG_main_id)).overlay!=null)
				if(((_BackgroundLayout)activity.findViewById(R.id.BG_main_id)).overlay.getVisibility()==View.VISIBLE) return true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			downX = event.getX();
			lastX =  event.getX();
			dragCount = 0;
			selected = false;
			break;
		case MotionEvent.ACTION_MOVE:

			if (dragCount == 0) dragCount = 1;
			currentX = event.getX();
			dragDelta = currentX - downX;
			// At either end, a drag toward a neighbour that does not exist is ignored, with no
			// redraw or index change.
			if ((dragDelta > 0 && currentIndex == 0) || (dragDelta <= 0 && currentIndex == activity.gameNames.size() - 1)) break;			
				// Redraws and counts a step only after the finger moves more than 1% of half the
				// width since the last redraw.
				if (Math.abs(currentX - lastX) > (getWidth()/2)*0.01f){
				invalidate();
				dragCount++;
				lastX = currentX;
				}
				// After more than 20 counted steps, a drag beyond 40% of half the width (160px at
				// 800) moves one card, clamped to the list range. It then restarts the drag from
				// the current x.
				if (Math.abs(dragDelta) > (getWidth()/2)*0.4f && dragCount > 20)
				{
					if(currentX > downX) currentIndex=(short)Math.max(0, currentIndex-1);
						else currentIndex=(short)Math.min(activity.gameNames.size()-1,currentIndex+1);
					dragCount = 0;
					downX = event.getX();
				}
			break;
		
		case MotionEvent.ACTION_UP: 
			dragCount = 0;
			currentX = event.getX();
			dragDelta = currentX - downX;
			
			// A release within 10px of the down point is treated as a possible tap.
			if (dragCount < 5 && Math.abs(dragDelta) < 10)
			{
				int width = getWidth()/2;
				int height2 = (int) (width * 1.35f);
				// The hit test uses the resting centre-card rectangle, whatever the drag or
				// selection drew.
				slotBounds.set(
						(getWidth() - width) / 2,
						(getHeight() - height2) / 2,
						width + (getWidth() - width) / 2,
						height2 + (getHeight() - height2) / 2);
				// A tap counts only inside the undragged centre-card rectangle; it shrinks the
				// card to 90%, starts the particle effect and opens the tapped game 400ms later.
				if(slotBounds.contains((int)event.getX(), (int)event.getY())) {
					
					selected = true;
					
					invalidate();
					new com.a.a.d(activity,25, R.drawable.star, 600L)                    
					.a(-0.1f,  0.1f, -0.1f, 0.1f)                 
					.a(0.00000010f, 90) 
					.a( 0, 360)   
					.b(120f)                                   
					.a(new com.a.a.b.b(0.1f, 0.9f, 0L, 900L))        
					.a(this, 25);
					
					// Captures the index so later drags during the delay do not change which game
					// opens.
					final short tappedIndex = currentIndex;
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// A second tap's game is not opened once the first has replaced this menu.
							if (getWindowToken() != null) openGame(tappedIndex);
						}
					}, 400);
					
				} else {
					// A release beyond 30% of half the width (120px at 800) moves one card toward
					// the drag.
					if(Math.abs(dragDelta) > (getWidth()/2)*0.3f)
					{
						if(currentX > downX) currentIndex=(short)Math.max(0, currentIndex-1);
							else currentIndex=(short)Math.min(activity.gameNames.size()-1,currentIndex+1);
					}
					invalidate();
				}
			}
			else
			{
				
				if(Math.abs(dragDelta) > (getWidth()/2)*0.3f)
				{
					if(currentX > downX) currentIndex=(short)Math.max(0, currentIndex-1);
						else currentIndex=(short)Math.min(activity.gameNames.size()-1,currentIndex+1);
				}
				invalidate();
			}
			
			
			
			break;
		}
		
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}
}
