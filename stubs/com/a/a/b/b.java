package com.a.a.b;

/**
 * Stand-in for a particle-effect library's scale modifier: scales a particle linearly from one
 * factor to another between two times of its life.
 */
public class b {

	private final float fromScale;
	private final float toScale;
	private final long startMillis;
	private final long endMillis;

	public b(float fromScale, float toScale, long startMillis, long endMillis) {
		this.fromScale = fromScale;
		this.toScale = toScale;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}

	/** The scale at the given age in milliseconds: fromScale before the start, toScale after the end. */
	public float a(long ageMillis) {
		float fraction = endMillis > startMillis ? (ageMillis - startMillis) / (float) (endMillis - startMillis) : 1f;
		fraction = Math.max(0f, Math.min(1f, fraction));
		return fromScale + (toScale - fromScale) * fraction;
	}
}
