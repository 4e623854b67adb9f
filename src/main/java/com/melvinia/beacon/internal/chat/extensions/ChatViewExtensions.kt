/*
 * Loops an animated vector drawable in an ImageView by restarting it each time it ends.
 */
package com.melvinia.beacon.internal.chat.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

internal fun ImageView.applyLoopingAnimatedVectorDrawable(@DrawableRes avdResId: Int) {
  val svgAnimation = AnimatedVectorDrawableCompat.create(context, avdResId)

  svgAnimation?.registerAnimationCallback(
    object : Animatable2Compat.AnimationCallback() {
      override fun onAnimationEnd(drawable: Drawable?) {
        // Posting moves the restart to after this end callback has returned.
        this@applyLoopingAnimatedVectorDrawable.post { svgAnimation.start() }
      }
    }
  )

  // If creation returned null, this clears the image and nothing animates.
  setImageDrawable(svgAnimation)
  svgAnimation?.start()
}
