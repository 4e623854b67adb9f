/*
 * Shows an email prompt whose title, hint and button text come from the injected BeaconStrings,
 * with its button tinted by the injected BeaconColours. The layout is inflated in init, so the
 * lazily found child views resolve only after it exists. A caller registers a callback through
 * setListener, and both a button tap and the keyboard Done action pass the field's current text to
 * it as AuthAction.Login. The caller can then show an error with renderInvalidEmail or
 * renderMissingEmail, and typing clears it.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.form.AuthAction
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.ui.R

/**
 * Used as a wrapper for the Email Prompt UI.
 */
internal class BeaconEmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), KoinAccessor {

    /**
     * Lazy lookups run on first use, which is after init has inflated the layout into this view.
     */
    private val saveEmailButton by lazy { findViewById<Button>(R.id.save_email_button) }

    private val email by lazy { findViewById<TextInputEditText>(R.id.email_prompt_email) }
    private val emailLayout by lazy { findViewById<TextInputLayout>(R.id.email_prompt_layout) }

    private val promptTitle by lazy { findViewById<AppCompatTextView>(R.id.email_prompt_text) }

    /**
     * Resolved from Koin's root scope on first access; every text shown by this view comes from
     * it.
     */
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    private val colours: BeaconColours by getKoin().rootScope.inject()

    // region Setup

    init {
        // attachToRoot is true, so the inflated children become children of this LinearLayout;
        // this must run before the next line touches the lazy email field.
        LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)
        email.afterTextChanged { resetError(email, it) }
    }

    private fun applyStrings() {
        saveEmailButton.text = stringResolver.getContinueToResourceName()
        emailLayout.hint = stringResolver.emailAddress()
        promptTitle.text = stringResolver.getPreviousConversationsEmailConfirmationMessage()
    }

    /**
     * Runs only when this view is inflated from XML, and applies the tint and texts after the
     * children exist.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        saveEmailButton.applyBeaconColor(colours)
        saveEmailButton.applyBeaconTextColour(colours)
        applyStrings()
    }

    // endregion

    fun renderInvalidEmail() {
        emailLayout.error = stringResolver.emailValidationMessage()
    }

    fun renderMissingEmail() {
        emailLayout.error = stringResolver.customFieldsValidationText()
    }


    /**
     * Replaces any earlier click and editor listeners; the text is passed as typed, with no
     * validation here.
     */
    fun setListener(buttonClick: (AuthAction) -> Unit) {
        saveEmailButton.setOnClickListener {
            withAction(buttonClick)
        }

        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                withAction(buttonClick)
            }
            // Returning false leaves the action unconsumed, so the default Done handling still
            // runs after the callback.
            false
        }
    }

    private fun withAction(buttonClick: (AuthAction) -> Unit) {
        buttonClick(
            AuthAction.Login(
                email.text.toString()
            )
        )
    }

    private fun resetError(editText: EditText, charSequence: Editable) {
        // This only clears the error and never sets one. After an error, typing one character such
        // as "a" removes it, while deleting back to empty leaves the field without an error.
        if (charSequence.isNotEmpty()) {
            // renderInvalidEmail and renderMissingEmail set the error on emailLayout.
            emailLayout.error = null
        }
    }
}
