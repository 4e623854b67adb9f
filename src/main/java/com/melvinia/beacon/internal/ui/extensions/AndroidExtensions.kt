/*
 * Kotlin extensions for views, text fields, menus, app bars and notification intents. They cover
 * visibility toggles, fade animations, Glide image loading and text-change callbacks. The text
 * helpers register a TextWatcher that forwards events to optional lambdas. The fade helpers use
 * the platform short animation time.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.app.RemoteInput
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.google.android.material.appbar.AppBarLayout

/**
 * Returns the watcher so the caller can pass it to removeTextChangedListener later. A callback
 * left null is simply skipped for that event.
 */
fun EditText.addTextWatcher(
    beforeTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onTextChanged: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterTextChanged: ((Editable) -> Unit)? = null
): TextWatcher {

    val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(text, start, count, after)
        }

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(text, start, before, count)
        }

        override fun afterTextChanged(editable: Editable) {
            afterTextChanged?.invoke(editable)
        }

    }
    addTextChangedListener(textWatcher)
    return textWatcher
}

fun EditText.afterTextChanged(action: (Editable) -> Unit) = addTextWatcher(
    afterTextChanged = action
)

// Reports typing on every change and reports it stopped once the timer runs out without further changes.
fun EditText.typingListener(secondsToFinish: Long, isTyping: (isTyping: Boolean) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        // Each listener keeps its own timer, so a new edit can cancel the countdown started by the
        // previous one.
        var timer: CountDownTimer? = null
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
            Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(editable: Editable?) {
            isTyping(true)
            // Cancelling restarts the quiet period, so isTyping(false) fires once, after the last
            // edit.
            timer?.cancel()
            // secondsToFinish is passed directly as the countdown length in milliseconds. The 1500
            // ms tick interval has no effect because onTick does nothing.
            timer = object : CountDownTimer(secondsToFinish, 1500) {
                override fun onTick(millisUntilFinished: Long) = Unit
                override fun onFinish() {
                    isTyping(false)
                }
            }.start()
        }
    })
}


fun EditText.setTextAndSelect(text: String) {
    setText(text)
    // Puts the cursor after the last character.
    setSelection(text.length)
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.show(show: Boolean) {
    if (show) show() else hide()
}

fun View.fadeIn() {
    val longAnimationDuration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    // Setting alpha to zero before showing the view stops it from appearing fully opaque for one
    // frame.
    alpha = 0f
    show()

    animate()
        .alpha(1f)
        .setDuration(longAnimationDuration)
        .setListener(null)
}

/**
 * The receiver fades in while hiding fades out; both use the same duration.
 */
fun View.crossfade(hiding: View) {
    val longAnimationDuration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    alpha = 0f
    show()

    animate()
        .alpha(1f)
        .setDuration(longAnimationDuration)
        .setListener(null)

    hiding.animate()
        .alpha(0f)
        .setDuration(longAnimationDuration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // After the fade, the view is set to GONE so it takes no layout space while
                // invisible.
                hiding.hide()
            }
        })
}

fun ImageView.loadImage(imageUrl: String, target: DrawableImageViewTarget) {
    Glide.with(context)
        .load(imageUrl)
        .apply(RequestOptions().centerCrop())
        .into(target)
}

/**
 * The image is fitted inside the view, and a RoundedCorners transform with radius 8 is also
 * applied.
 */
fun ImageView.fitCenter(imageUrl: String, target: DrawableImageViewTarget) {
    Glide.with(context)
        .load(imageUrl)
        .apply(RequestOptions.fitCenterTransform())
        .apply(RequestOptions.bitmapTransform(RoundedCorners(8)))
        .into(target)
}

/**
 * Returns null when the intent carries no direct-reply results or has nothing under extraKey.
 */
fun Intent.getDirectReplyMessage(extraKey: String): CharSequence? {
    val remoteInput = RemoteInput.getResultsFromIntent(this)
    return remoteInput?.getCharSequence(extraKey)
}

fun MenuItem.hide() {
    isVisible = false
}

fun ImageView.loadAvatar(imageUrl: String?) {
    // A null or empty URL hides the view; any other URL is loaded center-cropped through
    // loadImage.
    if (imageUrl.isNullOrEmpty()) hide()
    else loadImage(imageUrl, object : DrawableImageViewTarget(this) {})
}

fun MenuItem.show() {
    isVisible = true
}

fun AppBarLayout.collapse() {
    this.setExpanded(false, true)
}

fun AppBarLayout.expand() {
    this.setExpanded(true, true)
}
