/*
 * Shows a circular avatar that falls back from a remote image to text initials to hiding itself.
 * Its child views come from a layout inflated in onFinishInflate, so showAvatar and showInitials
 * depend on that having run first. Border colour and width are read from XML attributes in the
 * three-argument constructor and applied to the image at inflation. Image loads go through a Glide
 * target whose failure callback switches to initials.
 */
package com.melvinia.beacon.internal.chat.common.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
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

internal class ResizableAvatarView : RelativeLayout, KoinAccessor {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Kotlin runs the property initializers below before this body, so the values read here
     * overwrite the WHITE and 0 defaults; the single-argument constructor skips this and keeps
     * them.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val styledAttrs = context.obtainStyledAttributes(
            attrs,
            R.styleable.hs_beacon_AvatarView,
            defStyleAttr,
            0
        )
        borderColor = styledAttrs.getColor(R.styleable.hs_beacon_AvatarView_hs_beacon_border_color, Color.WHITE)
        borderWidth = styledAttrs.getDimensionPixelSize(R.styleable.hs_beacon_AvatarView_hs_beacon_border_width, 0)
        styledAttrs.recycle()
    }

    private val colours: BeaconColours by getKoin().inject()

    private var borderColor = Color.WHITE
    private var borderWidth = 0

    fun showAvatar(initials: String, avatarUrl: String?) {
        // A non-blank URL wins even when the initials are blank; for example a blank URL with
        // initials "AB" shows AB, and both blank hides the view.
        when {
            !avatarUrl.isNullOrBlank() -> {
                // If the load fails, the initials are shown even when they are blank.
                loadAvatarImage(avatarUrl, onFailed = {
                    showInitials(initials)
                })
            }

            initials.isNotBlank() -> {
                showInitials(initials)
            }

            else -> {
                hideAvatar()
            }
        }
    }

    fun showInitials(initials: String) {
        show()
        findViewById<AppCompatTextView>(R.id.avatarInitials).show()
        findViewById<AppCompatTextView>(R.id.avatarInitials).text = initials
        findViewById<AppCompatTextView>(R.id.avatarInitials).setTextColor(colours.toolbarTextColor)
        // Clears any photo an earlier successful load left in the image, so it does not sit under
        // the letters.
        findViewById<CircleImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)
    }

    private fun hideAvatar() {
        hide()
    }

    private fun loadAvatarImage(url: String, onFailed: () -> Unit) {
        show()
        // Initials are hidden up front so they stay off during loading; onResourceReady hides them
        // again, covering a showInitials call made while the load was in flight.
        findViewById<AppCompatTextView>(R.id.avatarInitials).hide()

        val target = object : DrawableImageViewTarget(findViewById<CircleImageView>(R.id.avatarImage)) {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                super.onResourceReady(resource, transition)
                findViewById<AppCompatTextView>(R.id.avatarInitials).hide()
            }

            // Calling super first lets Glide apply its error drawable before the initials fallback
            // runs and clears it.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                onFailed()
            }
        }
        findViewById<CircleImageView>(R.id.avatarImage).loadImage(url, target)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are inflated here rather than in a constructor, so they exist only after the
        // view finishes inflating from XML; the border values read in the constructor are applied
        // right after.
        inflate(context, R.layout.hs_beacon_view_resizable_avatar, this)

        findViewById<CircleImageView>(R.id.avatarImage).setBorderColor(borderColor)
        findViewById<CircleImageView>(R.id.avatarImage).setBorderWidth(borderWidth)
        gravity = Gravity.CENTER
    }
}
