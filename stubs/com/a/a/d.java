package com.a.a;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stand-in for a particle-effect library's particle system: a(anchor, count) bursts copies of a
 * drawable from the anchor's centre over the activity's content, moving each with its speed and
 * the acceleration, turning and scaling it, and removes them after the time to live. Speeds are in
 * dp per ms, acceleration in dp per ms squared, rotation speed in degrees per second.
 */
public class d {

	private final Activity activity;
	private final int maxParticles;
	private final Drawable drawable;
	private final long timeToLive;
	private final Random random = new Random();
	private final ArrayList<com.a.a.b.b> scaleModifiers = new ArrayList<com.a.a.b.b>();
	private float speedMinX, speedMaxX, speedMinY, speedMaxY;
	private float acceleration;
	private int accelerationAngle;
	private int rotationMin, rotationMax;
	private float rotationSpeed;

	public d(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
		this.activity = activity;
		this.maxParticles = maxParticles;
		this.drawable = activity.getResources().getDrawable(drawableRes);
		this.timeToLive = timeToLive;
	}

	/** Speed range by components. */
	public d a(float speedMinX, float speedMaxX, float speedMinY, float speedMaxY) {
		this.speedMinX = speedMinX;
		this.speedMaxX = speedMaxX;
		this.speedMinY = speedMinY;
		this.speedMaxY = speedMaxY;
		return this;
	}

	/** Acceleration and its direction in degrees (0 right, 90 down). */
	public d a(float acceleration, int angle) {
		this.acceleration = acceleration;
		this.accelerationAngle = angle;
		return this;
	}

	/** Initial rotation range in degrees. */
	public d a(int rotationMin, int rotationMax) {
		this.rotationMin = rotationMin;
		this.rotationMax = rotationMax;
		return this;
	}

	/** Rotation speed in degrees per second. */
	public d b(float rotationSpeed) {
		this.rotationSpeed = rotationSpeed;
		return this;
	}

	public d a(com.a.a.b.b scaleModifier) {
		scaleModifiers.add(scaleModifier);
		return this;
	}

	/** Emits count particles (at most the maximum) at once from the anchor's centre. */
	public void a(View anchor, int count) {
		final ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		int[] anchorLocation = new int[2];
		int[] parentLocation = new int[2];
		anchor.getLocationInWindow(anchorLocation);
		parent.getLocationInWindow(parentLocation);
		float startX = anchorLocation[0] - parentLocation[0] + anchor.getWidth() / 2f;
		float startY = anchorLocation[1] - parentLocation[1] + anchor.getHeight() / 2f;
		float density = activity.getResources().getDisplayMetrics().density;
		double angle = Math.toRadians(accelerationAngle);
		final float accelerationX = (float) (acceleration * density * Math.cos(angle));
		final float accelerationY = (float) (acceleration * density * Math.sin(angle));
		int particles = Math.min(count, maxParticles);
		// Per particle: start x, start y, speed x, speed y (px per ms), start rotation.
		final float[][] state = new float[particles][];
		for(int i = 0; i < particles; i++) {
			state[i] = new float[] { startX, startY,
					(speedMinX + random.nextFloat() * (speedMaxX - speedMinX)) * density,
					(speedMinY + random.nextFloat() * (speedMaxY - speedMinY)) * density,
					rotationMin + random.nextInt(rotationMax - rotationMin + 1) };
		}
		final long[] age = new long[1];
		final View particleView = new View(activity) {
			@Override
			protected void onDraw(Canvas canvas) {
				long t = age[0];
				float scale = 1f;
				for(com.a.a.b.b modifier : scaleModifiers)
					scale = modifier.a(t);
				int halfWidth = drawable.getIntrinsicWidth() / 2;
				int halfHeight = drawable.getIntrinsicHeight() / 2;
				drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
				for(float[] particle : state) {
					canvas.save();
					canvas.translate(particle[0] + particle[2] * t + accelerationX * t * t / 2,
							particle[1] + particle[3] * t + accelerationY * t * t / 2);
					canvas.rotate(particle[4] + rotationSpeed * t / 1000f);
					canvas.scale(scale, scale);
					drawable.draw(canvas);
					canvas.restore();
				}
			}
		};
		parent.addView(particleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final long startTime = SystemClock.uptimeMillis();
		// About 60 frames a second until the time to live is over.
		particleView.postDelayed(new Runnable() {
			@Override
			public void run() {
				age[0] = SystemClock.uptimeMillis() - startTime;
				if(age[0] >= timeToLive) {
					parent.removeView(particleView);
				} else {
					particleView.invalidate();
					particleView.postDelayed(this, 16);
				}
			}
		}, 16);
	}
}
