/*
 * Animates a card flip by rotating about the vertical axis through fromView's centre. fromView
 * turns for the first half of the animation. At the halfway point it is hidden and toView is shown
 * and brought to front, so the second half shows toView turning into place. initialize must run
 * before applyTransformation because it creates the Camera and the pivot.
 */
package com.tormetia.solitaire;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private View fromView;
    private View toView;
    private boolean reverseDirection = true;
    private float pivotX;
    private float pivotY;
    private Camera camera;
    
    public FlipAnimation(View fromView, View toView) {
      this.fromView = fromView;
      this.toView = toView;
      this.setFillAfter(false);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // The expression reduces to interpolatedTime * 180 degrees, e.g. 0.25 gives 45 and 0.75
      // gives 135.
      float fromDeg = (float)(Math.PI * interpolatedTime * 180.0 / Math.PI);
      if (interpolatedTime >= 0.5f) {
        // After the halfway point the angle is shifted back by 180, e.g. 135 becomes -45, so
        // toView starts edge-on and turns flat rather than appearing mirrored.
        fromDeg -= 180.0f;
        // The visibility check makes the swap happen once, on the first frame past halfway.
        if(toView.getVisibility() != View.VISIBLE)
        {
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
            toView.bringToFront();
        }
      }
      // reverseDirection starts true and is never changed here, so the angle is negated.
      float rotationDegrees = reverseDirection ? -fromDeg : fromDeg;
      Matrix matrix = t.getMatrix();
      camera.save();
      camera.rotateY(rotationDegrees);
      camera.getMatrix(matrix);
      camera.restore();
      // Translating to the pivot before and back after makes the rotation turn about the pivot
      // instead of the matrix origin.
      matrix.preTranslate(-pivotX, -pivotY);
      matrix.postTranslate(pivotX, pivotY);
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
      // The pivot is fromView's position in its parent plus half its size, i.e. its centre.
      this.pivotX = (fromView.getX() + (fromView.getWidth() / 2));
      this.pivotY = (fromView.getY() + (fromView.getHeight() / 2));
      this.camera = new Camera();
    }
  }
