/*
 * A view animation that turns its target about a vertical axis through (centerX, centerY), moving
 * the angle from the start value to the end value. With reverse set, every angle is negated, so
 * the view turns the other way.
 */
package fr.talrira.ui.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A rotation about the vertical axis through a centre; reversed, it turns the other way.
 */
public class ReversingRotationYAnimation extends Animation {
   private final float mFrom;
   private final float mTo;
   private final float mCenterX;
   private final float mCenterY;
   private final boolean mReverse;
   private final Camera mCamera = new Camera();

   public ReversingRotationYAnimation(float from, float to, float centerX, float centerY, boolean reverse) {
      mFrom = from;
      mTo = to;
      mCenterX = centerX;
      mCenterY = centerY;
      mReverse = reverse;
   }

   @Override
   protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Linear in the interpolated time: for example, from 0 to 90 at 0.5 gives 45 degrees.
      float degrees = mFrom + (mTo - mFrom) * interpolatedTime;
      Matrix matrix = t.getMatrix();
      // save and restore keep the shared Camera unrotated between frames, so each frame rotates
      // from zero rather than adding to the last frame.
      mCamera.save();
      mCamera.rotateY(mReverse ? -degrees : degrees);
      mCamera.getMatrix(matrix);
      mCamera.restore();
      // Moving the centre to the origin before the rotation and back after it makes the turn
      // happen about the centre instead of the view's corner.
      matrix.preTranslate(-mCenterX, -mCenterY);
      matrix.postTranslate(mCenterX, mCenterY);
   }
}
