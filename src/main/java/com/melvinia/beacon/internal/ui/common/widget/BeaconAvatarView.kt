/*
 * Renders a circular avatar as a remote image, as initials drawn over the primary colour, or not
 * at all. Border colour, border width and initials text size come from styled attributes in the
 * three-argument constructor, with defaults otherwise, and are applied to the child views in
 * onFinishInflate right after the layout is inflated. renderOrHide and renderOrInitials choose a
 * path by whether the image URL is null or blank. Image loading goes through a
 * DrawableImageViewTarget whose failure callback runs a caller-supplied fallback, which either
 * hides the view or shows the initials.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.loadImage
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView

internal class BeaconAvatarView : RelativeLayout, KoinAccessor {

    private val colours: BeaconColours by getKoin().rootScope.inject()

    private var borderColor: Int = DEFAULT_BORDER_COLOR
    private var initialsTextSize: Int = DEFAULT_INITIALS_TEXT_SIZE
    private var borderWidth: Int = DEFAULT_BORDER_WIDTH

    companion object {
        private const val DEFAULT_BORDER_COLOR = Color.WHITE
        /**
         * Applied as a pixel size, so this default means 15 px, not 15 sp.
         */
        private const val DEFAULT_INITIALS_TEXT_SIZE = 15
        private const val DEFAULT_BORDER_WIDTH = 0
    }

    /**
     * Passes no attributes, so the default border and text size stay in effect.
     */
    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0)
        borderColor = attributes.getColor(R.styleable.hs_beacon_AvatarView_hs_beacon_border_color, DEFAULT_BORDER_COLOR)
        borderWidth = attributes.getDimensionPixelSize(R.styleable.hs_beacon_AvatarView_hs_beacon_border_width, DEFAULT_BORDER_WIDTH)
        initialsTextSize =
            attributes.getDimensionPixelSize(R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size, DEFAULT_INITIALS_TEXT_SIZE)
        // Must come after all three reads, because the TypedArray cannot be read once it is
        // recycled.
        attributes.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_avatar, this)
        findViewById<CircleImageView>(R.id.avatarImage).borderColor = borderColor
        findViewById<CircleImageView>(R.id.avatarImage).borderWidth = borderWidth
        // getDimensionPixelSize has already converted the attribute to pixels, so the size is set
        // in PX units to avoid scaling it a second time.
        findViewById<AppCompatTextView>(R.id.avatarInitials).setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    fun renderInitials(initials: String) {
        show()
        findViewById<AppCompatTextView>(R.id.avatarInitials).show()
        findViewById<AppCompatTextView>(R.id.avatarInitials).text = initials
        findViewById<AppCompatTextView>(R.id.avatarInitials).setTextColor(colours.toolbarTextColor)
        // Fills the circle with the primary colour so the initials sit on a solid background
        // instead of any previous image.
        findViewById<CircleImageView>(R.id.avatarImage).setImageDrawable(ColorDrawable(colours.primaryColor))
    }

    fun renderOrHide(imageUrl: String?) {
        // A URL such as "  " counts as missing, and the whole avatar is hidden.
        if (imageUrl == null || imageUrl.isBlank()) renderNoImageOrInitials()
        else render(imageUrl) { renderNoImageOrInitials() }
    }

    fun renderOrInitials(initials: String, imageUrl: String?) {
        if (imageUrl == null || imageUrl.isBlank()) {
            // With no URL, blank initials hide the avatar, while initials "AB" are drawn instead.
            if (initials.isBlank()) renderNoImageOrInitials() else renderInitials(initials)
        } else {
            // If the image fails to load, the initials are shown in its place.
            render(imageUrl) { renderInitials(initials) }
        }
    }

    private fun render(imageUrl: String, fallback: () -> Unit) {
        show()
        // Hides any initials left from an earlier render so they do not show while the image
        // loads.
        findViewById<AppCompatTextView>(R.id.avatarInitials).hide()
        findViewById<CircleImageView>(R.id.avatarImage).loadImage(
            imageUrl,
            object : DrawableImageViewTarget(findViewById<CircleImageView>(R.id.avatarImage)) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    super.onResourceReady(resource, transition)
                    // Hides the initials again on success, in case a fallback showed them in the
                    // meantime.
                    findViewById<AppCompatTextView>(R.id.avatarInitials).hide()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    fallback()
                }
            }
        )
    }

    private fun renderNoImageOrInitials() {
        // Hides the whole avatar, not just the image or initials.
        hide()
    }
}
