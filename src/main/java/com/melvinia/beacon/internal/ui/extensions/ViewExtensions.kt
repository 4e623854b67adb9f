/*
 * Extension functions that colour views with BeaconColours, set RecyclerView item margins given in
 * dp, turn a TextView's text into HTML with images and links, hide the keyboard and show
 * snackbars. The colour helpers share the luminance check and Drawable.tint, and every margin
 * helper converts its value through toPixels.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.widget.GlideImageGetter
import com.melvinia.beacon.ui.R
import kotlin.math.roundToInt

/**
 * Compared with the rounded weighted sum of the colour channels, whose maximum (white) is 790 *
 * 255 / 1000 = 201.45.
 */
private const val luminanceThreshold = 138

/**
 * Tints the existing background so its shape is kept, and falls back to a plain ColorDrawable only
 * when there is no background.
 */
internal fun Button.applyBeaconColor(beaconColours: BeaconColours) {
    val background = background
    if (background != null) {
        DrawableCompat.setTint(background, beaconColours.primaryColor)
    } else {
        this.background = ColorDrawable(beaconColours.primaryColor)
    }
}

internal fun ImageView.applyBeaconColor(beaconColours: BeaconColours) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColours.primaryColor))
}

internal fun ProgressBar.applyBeaconColor(beaconColours: BeaconColours) {
    indeterminateTintList = ColorStateList.valueOf(beaconColours.primaryColor)
}

/**
 * The background takes the primary colour and the icon takes toolbarTextColor so the icon stays
 * readable on it; whichever drawable is null is skipped.
 */
internal fun FloatingActionButton.applyBeaconColor(beaconColours: BeaconColours) {
    val primaryColor = beaconColours.primaryColor
    val textColor = beaconColours.toolbarTextColor
    this.contentBackground?.tint(primaryColor)
    this.drawable?.tint(textColor)
}

/**
 * A bright primary colour gives a light tint, so statusBarColor is used for the icon instead.
 */
internal fun ImageView.applyBeaconColorWhenOnLightBackground(beaconColours: BeaconColours) {
    val imageTintColour = if (beaconColours.primaryColor.isLuminanceMoreThanVisualThreshold()) {
        beaconColours.statusBarColor
    } else {
        beaconColours.primaryColor
    }

    ImageViewCompat.setImageTintList(
        this,
        ColorStateList.valueOf(imageTintColour)
    )
}

internal fun TextView.applyBeaconTextColour(beaconColours: BeaconColours) {
    setTextColor(beaconColours.toolbarTextColor)
}

/**
 * Each changeMargin helper sets one side and zeroes the other three, and throws ClassCastException
 * unless the parent is a RecyclerView. Assigning layoutParams back to itself requests a layout so
 * the new margin takes effect.
 */
internal fun ViewGroup.changeMarginBottom(bottom: Float) {
    (this.layoutParams as RecyclerView.LayoutParams).setMargins(0, 0, 0, bottom.toPixels(this.resources))
    layoutParams = layoutParams
}

internal fun ViewGroup.changeMarginLeft(left: Float) {
    (this.layoutParams as RecyclerView.LayoutParams).setMargins(left.toPixels(this.resources), 0, 0, 0)
    layoutParams = layoutParams
}

internal fun ViewGroup.changeMarginRight(right: Float) {
    (this.layoutParams as RecyclerView.LayoutParams).setMargins(0, 0, right.toPixels(this.resources), 0)
    layoutParams = layoutParams
}

internal fun ViewGroup.changeMarginTop(top: Float) {
    (this.layoutParams as RecyclerView.LayoutParams).setMargins(0, top.toPixels(this.resources), 0, 0)
    layoutParams = layoutParams
}

/**
 * Does nothing on null or empty text. From API 24 the list tags are rewritten before parsing.
 * Links are added after the parsed text is assigned, because that assignment replaces the text.
 */
internal fun TextView.formatTextAsHtmlWithImages() {
    this.text?.takeIf { it.isNotEmpty() }?.let {
        val imageGetter = GlideImageGetter(this)
        this.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HtmlCompat.fromHtml(
                HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this.text.toString()),
                HtmlCompat.FROM_HTML_MODE_LEGACY,
                imageGetter,
                HtmlListTagHandler()
            )
        } else {
            HtmlCompat.fromHtml(
                this.text.toString(),
                HtmlCompat.FROM_HTML_MODE_LEGACY,
                imageGetter,
                HtmlListTagHandler()
            )
        }
        LinkifyCompat.addLinks(this, Linkify.ALL)
    }
}

/**
 * Hides the soft keyboard of the window this view is attached to, using no flags.
 */
internal fun View.hideKeyboard() {
    val inputManager: InputMethodManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Alpha is ignored. Example: pure green gives 522 * 255 / 1000 = 133.11, which rounds to 133 and
 * returns false; white gives 201, which returns true.
 */
internal fun Int.isLuminanceMoreThanVisualThreshold(): Boolean {
    val red = Color.red(this)
    val green = Color.green(this)
    val blue = Color.blue(this)

    val luminance = (219.0 * red + 522.0 * green + 49.0 * blue) / 1000.0

    return Math.rint(luminance) >= luminanceThreshold
}

/**
 * Clears the error only once text is entered; empty input keeps any error that is shown.
 */
internal fun TextInputLayout.resetIfNotEmpty(textValue: Editable) {
    if (textValue.isNotEmpty()) {
        error = null
    }
}

/**
 * When disabled, the background is tinted with the disabled colour resource rather than cleared.
 */
internal fun Button.setEnabledAndApplyBackgroundColor(enabled: Boolean, beaconColours: BeaconColours) {
    isEnabled = enabled
    if (enabled) {
        applyBeaconColor(beaconColours)
    } else {
        DrawableCompat.setTint(
            background,
            ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg)
        )
    }
}

/**
 * Converts dp to whole pixels. Example: 8f at density 2.0 gives 16; 1.5f at density 1.5 gives
 * 2.25, which rounds to 2.
 */
internal fun Float.toPixels(resources: Resources): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics).roundToInt()
}

/**
 * Resolves the string resource and then delegates to the String overload.
 */
internal fun View.snack(messageRes: Int, length: Int = Snackbar.LENGTH_LONG) {
    this.snack(resources.getString(messageRes), length)
}

internal fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(this, message, length).show()
}

/**
 * SRC_ATOP keeps the drawable's alpha shape and replaces its colours. The drawable is changed in
 * place.
 */
internal fun Drawable.tint(@ColorInt color: Int) {
    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * Each icon is mutated before tinting so that other users of the same icon resource keep their
 * colours; items without an icon are skipped.
 */
internal fun Menu.tintItems(@ColorInt colour: Int) {
    for (i in 0 until size()) {
        getItem(i).icon?.let {
            it.mutate()
            it.tint(colour)
        }
    }
}
