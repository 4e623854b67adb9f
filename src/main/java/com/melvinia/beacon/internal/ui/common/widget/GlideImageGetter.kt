/*
 * Loads images referenced in HTML text through Glide so they can be drawn inside a TextView.
 * getDrawable returns an empty placeholder at once and starts an asynchronous bitmap load. When
 * the bitmap arrives, the target scales it to the TextView's width, hands it to the placeholder
 * and reassigns the text so the view lays it out again.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * A ImageGetter that integrates with Glide to load Images from URL addresses inside TextViews.
 */
class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    var targets: MutableList<DrawablePlaceHolder> = ArrayList()

    override fun getDrawable(source: String?): Drawable {
        val result = PlaceholderDrawable()

        Glide.with(textView.context)
            .asBitmap()
            .load(source)
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .into(DrawablePlaceHolder(textView, result))

        targets.add(
            DrawablePlaceHolder(textView, result)
        )

        return result
    }

    /**
     * Draws nothing until replaceImagePlaceholder sets drawable, and it has empty bounds until
     * then.
     */
    inner class PlaceholderDrawable : BitmapDrawable() {
        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }
    }

    class DrawablePlaceHolder(
        val textView: TextView,
        val placeholder: PlaceholderDrawable
    ) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            replaceImagePlaceholder(BitmapDrawable(textView.resources, resource))
        }

        private fun replaceImagePlaceholder(drawable: BitmapDrawable) {
            // Posting runs the update on the TextView's UI thread, since Glide callbacks may
            // arrive before the view is ready.
            textView.post {
                // Scale the image to the TextView's width, keeping its aspect ratio
                val width = textView.width
                // A 400x200 bitmap in a 1000-pixel-wide TextView gets height 200 * 1000 / 400 =
                // 500. The integer division truncates, and a zero width gives a zero height.
                val height = drawable.intrinsicHeight * width / drawable.intrinsicWidth
                val rect = Rect(0, 0, width, height)

                drawable.bounds = rect
                placeholder.bounds = rect
                placeholder.drawable = drawable
                // Reassigning the same text makes the TextView lay out its image spans again,
                // picking up the placeholder's new bounds.
                textView.text = textView.text
                textView.invalidate()
            }
        }
    }
}
