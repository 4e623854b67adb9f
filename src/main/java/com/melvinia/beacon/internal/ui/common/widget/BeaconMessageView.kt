/*
 * Shows an image, a title, a description and an optional retry button for empty, error or custom
 * states. The child views come from inflating a layout into this view in onFinishInflate. The lazy
 * lookups for them resolve on first use, so the public setters need that inflation to have run
 * first. Image and text stored in fields are applied at inflation, and strings and colours come
 * lazily from the Koin root scope.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

class BeaconMessageView : LinearLayout, KoinAccessor {

    private val imageIV by lazy {
        findViewById<ImageView>(R.id.beacon_message_image)
    }

    private val titleTV by lazy {
        findViewById<TextView>(R.id.beacon_message_title)
    }

    private val descriptionTV by lazy {
        findViewById<TextView>(R.id.beacon_message_description)
    }

    private val retryButton by lazy {
        findViewById<Button>(R.id.beacon_message_retry_button)
    }

    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    private val colours: BeaconColours by getKoin().rootScope.inject()

    /**
     * Only the three-argument constructor replaces this default; the other constructors keep the
     * error drawable.
     */
    private var imageResource = R.drawable.hs_beacon_ic_error

    private var titleText: String = ""
    private var descriptionText: String = ""

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_MessageView).apply {
            // getResourceId returns 0 when the attribute is unset, and that 0 is stored in place
            // of the default.
            setImageResoruce(getResourceId(R.styleable.hs_beacon_MessageView_hs_beacon_image, 0))
            // The typed array must be recycled after reading; its value has already been copied
            // into imageResource.
            recycle()
        }
    }

    private fun setDescription(text: String) {
        descriptionText = text
    }

    private fun setImageResoruce(resource: Int) {
        imageResource = resource
    }

    /**
     * A null callback hides the button; otherwise it gets the localized label, becomes visible and
     * runs the callback on each click.
     */
    private fun setRetry(retry: (() -> Unit)?) {
        when (retry) {
            null -> retryButton.hide()
            else -> {
                retryButton.text = stringResolver.tryAgainLabel()
                retryButton.show()
                retryButton.setOnClickListener { retry() }
            }
        }
    }

    private fun setTitle(text: String) {
        titleText = text
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children are added here, so any lazy lookup before this line would find nothing.
        inflate(context, R.layout.hs_beacon_view_message, this)

        imageIV.setImageResource(imageResource)

        // An empty field leaves whatever text the inflated layout already holds.
        if (titleText.isNotEmpty()) {
            titleTV.text = titleText
        }
        if (descriptionText.isNotEmpty()) {
            descriptionTV.text = descriptionText
        }

        retryButton.applyBeaconColor(colours)
        retryButton.applyBeaconTextColour(colours)
    }

    /**
     * A null or blank value hides its view, but a non-blank one sets text without calling show, so
     * a view hidden by an earlier call stays hidden.
     */
    fun setCustom(titleText: String?, descriptionText: String?, imageRes: Int) {
        if (titleText.isNullOrBlank()) {
            titleTV.hide()
        } else {
            titleTV.text = titleText
        }

        if (descriptionText.isNullOrBlank()) {
            descriptionTV.hide()
        } else {
            descriptionTV.text = descriptionText
        }

        imageIV.setImageResource(imageRes)
        retryButton.hide()
    }

    /**
     * Unlike setCustom, this makes both text views and the whole view visible.
     */
    fun setEmpty(title: String, description: String) {
        titleTV.text = title
        descriptionTV.text = description
        titleTV.show()
        descriptionTV.show()
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        retryButton.hide()
        show()
    }

    fun setError(error: ViewState.Failure, function: (() -> Unit)?) {
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        titleTV.hide()
        // The message shown is chosen by the string resolver from the failure's exception.
        descriptionTV.text = stringResolver.onApiRequestThrowable(error.exception)
        descriptionTV.show()
        setRetry(function)
        show()
    }
}
