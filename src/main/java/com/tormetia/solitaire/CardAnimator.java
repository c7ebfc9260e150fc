/*
 * Holds one card's data, such as rank, id, state and position, and drives the temporary views that
 * show it during three animations: a slide in animateTo, a flip in flipToFace and
 * startFlipAnimation, and a shake. Each animation wraps the card in a one-card CardPile, adds
 * CardStackView views to the game RelativeLayout, and removeCards takes them out again. While
 * sliding or flipping, the card is listed in activity.movingCards. The end handlers copy
 * targetState into pendingState, clear animating and post finishRunnable, which removes the views,
 * clears active and flipping, and starts a flip if the slide asked for one. The transient fields
 * are not restored when the object is deserialized; attach rebuilds them.
 */
package com.tormetia.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.io.Serializable;

/** Card implementor used in the animation lists.
 *  It is not a view but has a frontCard view that does the drawing */
public class CardAnimator implements Animation.AnimationListener, Serializable
{
	public transient GameActivity activity;
	private transient Handler handler;
	/**
	 * Set from flipWhenDone in animateTo; finishRunnable then flips the card to state 1 and clears
	 * this flag.
	 */
	private boolean restartPending;
	private transient Runnable pendingRunnable;
	private transient FlipAnimation flipAnimation;
	private transient CardPile destination;
	private transient CardStackView frontCard;
	private transient CardStackView backCard;
	/**
	 * The state getState reports; during an animation it keeps the old value until the animation
	 * ends.
	 */
	private int pendingState = 0;
	public int animating = 0;
	/**
	 * The state the running animation will leave in pendingState.
	 */
	private int targetState = 0;
	public int cardId = 0;
	public int width = 0;
	public int height = 0;
	public int startX = 0;
	public int startY = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int offset = 0;
	public String rank = "";
	public int backgroundColor = Color.BLACK;
	public boolean active = false;
	public boolean shaking = false;
	public boolean flipping = false;
	public Bounds bounds = new Bounds(0,0,0,0);
	/**
	 * Refers to this card inside the anonymous Runnables.
	 */
	final CardAnimator self = this;
	public transient Bitmap faceBitmap = null;
	/**
	 * Field initializers do not run on deserialization, so attach assigns an equal Runnable again.
	 */
	private transient Runnable finishRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			CardAnimator.this.removeCards();

			CardAnimator.this.active = false;
			CardAnimator.this.flipping = false;

			if (CardAnimator.this.restartPending)
			{
				CardAnimator.this.targetState = 1;
				CardAnimator.this.flipToFace();
				CardAnimator.this.restartPending = false;
			}
		}
	};

	public CardAnimator(Context context, int width, int height)
	{
		this.activity = (GameActivity)context;
		this.height = height;
		this.width = width;
		this.handler = new Handler(this.activity.getMainLooper());
	}

	protected CardAnimator copy()
	{
		// The copy gets zero size and no position; only rank, face, id, state and colour carry
		// over.
		CardAnimator result = new CardAnimator(this.activity, 0, 0);
		result.rank = this.rank;
		result.faceBitmap = this.faceBitmap;
		result.cardId = this.cardId;
		result.setState(this.getState(), false);
		result.backgroundColor = this.backgroundColor;
		return result;
	}

	/** Animate the card to a new position using the sliding animation */
	public void animateTo(int xPosition, int yPosition, CardPile destination, boolean showBack, boolean flipWhenDone, int newState, int duration)
	{
		final RelativeLayout layout = (RelativeLayout) this.activity.findViewById(R.id.game_layout_id);
		// Without the game layout, nothing is animated and no state changes.
		if (layout != null)
		{
			// Registers this card in the activity's movingCards list while it moves. The end action
			// removes it again.
			this.activity.movingCards.add(this);
			this.targetState = newState;
			this.animating = 1;
			this.active = true;
			this.destination = destination;
			this.restartPending = flipWhenDone;
			CardPile stack = new CardPile(0, 0);
			stack.add(this);
			// Removes any views left from an earlier animation before this one adds its own.
			this.removeCards();
			this.frontCard = new CardStackView(this.activity, stack, this.width, this.height, 0);
			this.frontCard.showSymbols = false;
			this.frontCard.showBack = showBack;
			this.frontCard.setVisibility(View.VISIBLE);
			layout.addView(this.frontCard);
			// Moves by the distance from the start to the target: with startX 100 and xPosition
			// 250, the view slides 150 px right.
			this.frontCard.animate().setDuration(duration).translationXBy(xPosition - this.startX).translationYBy(yPosition - this.startY).withEndAction(new Runnable()
			{
				@Override
				public void run()
				{
					// The card may already have left the list, so removal is guarded.
					if (CardAnimator.this.activity.movingCards.indexOf(self) > -1)
					{
						CardAnimator.this.activity.movingCards.remove(CardAnimator.this.activity.movingCards.indexOf(self));
					}
					CardAnimator.this.animating = 0;
					CardAnimator.this.pendingState = CardAnimator.this.targetState;

					if (CardAnimator.this.destination != null)
					{
						// The card joins its destination pile only after the slide ends.
						CardAnimator.this.destination.addCard(CardAnimator.this.self);
					}

					CardAnimator.this.destination = null;
					// The temporary view is removed 50 ms later, after the card has been handed to
					// the pile.
					CardAnimator.this.handler.postDelayed(CardAnimator.this.finishRunnable, 50);

					GameLayout game = (GameLayout)CardAnimator.this.activity.findViewById(R.id.game_layout_id);
					if (game != null)
					{
						game.checkWin();
					}
				}
			}).withStartAction(new Runnable() {
				@Override
				public void run()
				{
					CardAnimator.this.activity.playSlideSound();
				}
			}).start();

		}
	}

	public void setState(int state, boolean animate)
	{
		// Animates only on a real change from state 0 for a card that has a position (startX > 0).
		// For example, setState(1, true) with pendingState 0 and startX 120 flips; any other case
		// just sets the state.
		if (animate && this.pendingState != state && this.pendingState == 0 && this.startX > 0)
		{
			this.targetState = state;
			this.flipToFace();
		}
		else
		{
			this.pendingState = state;
		}
	}

	public void loadFace(Context context)
	{
		this.faceBitmap = null;
		// Only J, K and Q ranks, in either case, get a face bitmap; other ranks keep null.
		if(this.rank.equalsIgnoreCase("J"))
		{
			this.faceBitmap = this.activity.cardRenderer.jackBitmap;
		}
		if(this.rank.equalsIgnoreCase("K"))
		{
			this.faceBitmap = this.activity.cardRenderer.kingBitmap;
		}
		if(this.rank.equalsIgnoreCase("Q"))
		{
			this.faceBitmap = this.activity.cardRenderer.queenBitmap;
		}
	}

	public void shake()
	{
		// On API level 19, shaking is skipped entirely.
		if (Build.VERSION.SDK_INT == 19)
			return;

		RelativeLayout layout = (RelativeLayout) this.activity.getWindow().getDecorView().getRootView().findViewById(R.id.game_layout_id);
		// Create a stack and add the target face... could have multiple faces otherwise
		CardPile stack = new CardPile(0, 0);
		stack.add(this);

		this.removeCards();

		this.shaking = true;
		this.animating = 1;
		this.frontCard = new CardStackView(this.activity, stack, this.width, this.height, 0);
		this.frontCard.showSymbols = false;
		this.frontCard.showBack = false;
		this.frontCard.setVisibility(View.VISIBLE);
		layout.addView(this.frontCard);
		Animation shake = AnimationUtils.loadAnimation(this.activity, R.anim.shake);
		// With this listener, onAnimationStart plays the invalid sound and onAnimationEnd clears
		// shaking.
		shake.setAnimationListener(this);
		this.frontCard.startAnimation(shake);
	}

	public void attach(Context context)
	{
		this.activity = (GameActivity)context;
		this.handler = new Handler(this.activity.getMainLooper());
		this.loadFace(context);
		this.finishRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				CardAnimator.this.removeCards();

				CardAnimator.this.active = false;
				CardAnimator.this.flipping = false;

				if (CardAnimator.this.restartPending)
				{
					CardAnimator.this.targetState = 1;
					CardAnimator.this.flipToFace();
					CardAnimator.this.restartPending = false;
				}
			}
		};
	}

	public int getState()
	{
		return this.pendingState;
	}

	@Override protected Object clone()
	{
		return this.copy();
	}

	public void flipToFace()
	{
		// A card with no position (startX 0) is never flipped, and its state stays unchanged.
		if (this.startX > 0)
		{
			if (Build.VERSION.SDK_INT != 19)
			{
				this.flipping = true;
				this.startFlipAnimation();
				this.animating = 1;
			}
			else
			{
				// On API level 19, the state jumps to the target with no animation.
				this.pendingState = this.targetState;
			}
		}
	}

	public void startFlipAnimation()
	{
		RelativeLayout layout = (RelativeLayout) this.activity.getWindow().getDecorView().getRootView().findViewById(R.id.game_layout_id);
		// Create a stack and add the target face... could have multiple faces otherwise
		CardPile stack = new CardPile(0, 0);
		stack.add(this);
		this.activity.movingCards.add(this);
		this.removeCards();
		// Create the two views the flip animation switches between
		this.frontCard = new CardStackView(this.activity, stack, this.width, this.height, 0);
		this.frontCard.showSymbols = false;
		this.backCard = new CardStackView(this.activity, stack, this.width, this.height, 0);
		this.backCard.showSymbols = false;
		this.backCard.showBack = true;
		layout.addView(this.frontCard);
		// The front view starts hidden so that only the back shows when the flip begins.
		this.frontCard.setVisibility(View.INVISIBLE);
		layout.addView(this.backCard);
		// A targetX of 0 means no target position, so the flip happens where the card starts.
		if (this.targetX == 0)
		{
			// Shifted up and left by a tenth of the width: width 100 and startX 300 give x 290.
			this.frontCard.setX(this.startX - this.width * 0.1f);
			this.frontCard.setY(this.startY - this.width * 0.1f);
			this.backCard.setX(this.startX - this.width * 0.1f);
			this.backCard.setY(this.startY - this.width * 0.1f);
		}
		else
		{
			this.frontCard.setX(this.targetX - this.width * 0.1f);
			this.frontCard.setY(this.targetY - this.width * 0.1f);
			this.backCard.setX(this.targetX - this.width * 0.1f);
			this.backCard.setY(this.targetY - this.width * 0.1f);
		}
		this.flipAnimation = new FlipAnimation(this.backCard, this.frontCard);
		this.flipAnimation.setAnimationListener(this);
		this.flipAnimation.setDuration(400);
		this.frontCard.startAnimation(this.flipAnimation);
		this.backCard.startAnimation(this.flipAnimation);
	}

	public void removeCards()
	{
		RelativeLayout layout = (RelativeLayout) this.activity.findViewById(R.id.game_layout_id);
		if (layout != null)
		{
			// Only VISIBLE views are removed and cleared; a hidden one stays in the layout and
			// keeps its reference.
			if (this.backCard != null && this.backCard.getVisibility() == View.VISIBLE)
			{
				layout.removeView(this.backCard);
				this.backCard = null;
			}
			if (this.frontCard != null && this.frontCard.getVisibility() == View.VISIBLE)
			{
				layout.removeView(this.frontCard);
				this.frontCard = null;
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// flipping tells a finished flip apart from a finished shake, since both report here.
		if (this.flipping)
		{
			if (this.activity.movingCards.indexOf(this.self) > -1)
			{
				this.activity.movingCards.remove(this.activity.movingCards.indexOf(this.self));
			}

			this.pendingState = this.targetState;
			this.animating = 0;
			this.handler.removeCallbacks(this.pendingRunnable);
		}
		else
		{
			this.animating = 0;
			this.shaking = false;
		}
		// Remove the temporary views shortly afterwards
		this.handler.postDelayed(this.finishRunnable, 15);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override public void onAnimationStart(Animation animation)
	{
		// Only a shake plays a sound when it starts.
		if (this.shaking)
		{
			this.activity.playInvalidSound();
		}
	}
}
