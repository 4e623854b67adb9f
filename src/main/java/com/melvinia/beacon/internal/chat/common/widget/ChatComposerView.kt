package com.melvinia.beacon.internal.chat.common.widget

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

/**
 * The chat's composer: the message (or, while the chat waits for one, the email) input, the send
 * button, the attach control, the agent-typing line and a dismissable notice.
 */
internal class ChatComposerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val input: EditText
    private val send: Button
    private val attach: ImageView
    private val typing: TextView
    private val notice: TextView
    /**
     * A no-op until setup supplies the callback, so typing before then reports nothing.
     */
    private var onTyping: (Boolean) -> Unit = {}

    /** What the user has typed. */
    val messageInput: String get() = input.text.toString()

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.hs_beacon_view_chat_composer, this)
        input = findViewById(R.id.chat_composer_input)
        send = findViewById(R.id.chat_composer_send)
        attach = findViewById(R.id.chat_composer_attach)
        typing = findViewById(R.id.chat_composer_typing)
        notice = findViewById(R.id.chat_composer_notice)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Blank text, such as spaces only, keeps send disabled.
                send.isEnabled = !s.isNullOrBlank()
                // Fires on every text change, not only when typing starts or stops, so the
                // callback receives repeated values.
                onTyping(!s.isNullOrBlank())
            }
        })
        // The watcher runs only on a change, so the empty input starts with send disabled here.
        send.isEnabled = false
    }

    fun setup(
        showNotice: Boolean,
        onDismiss: () -> Unit,
        shouldCollectEmail: Boolean,
        onTyping: (Boolean) -> Unit,
        onSend: () -> Unit,
        onAttachment: (Uri) -> Unit
    ) {
        this.onTyping = onTyping
        notice.show(showNotice)
        notice.setOnClickListener {
            notice.hide()
            onDismiss()
        }
        // Email mode drops the multi-line flag, so the address stays on one line.
        input.inputType = if (shouldCollectEmail) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        send.setOnClickListener { onSend() }
        // Content the keyboard commits (an image, say) arrives as a URI.
        ViewCompat.setOnReceiveContentListener(input, arrayOf("image/*")) { _, payload ->
            payload.clip.getItemAt(0).uri?.let(onAttachment)
            // Returning null marks all received content as handled, so none of it is inserted into
            // the text. Only the first item's URI is passed on.
            null
        }
    }

    /** Shows the attach control when the chat allows attachments; a tap asks for a file. */
    fun setAttachmentsEnabled(enabled: Boolean, onAttach: () -> Unit) {
        attach.show(enabled)
        attach.setOnClickListener { onAttach() }
    }

    fun setComposerEnabled(enabled: Boolean) {
        input.isEnabled = enabled
        // Re-enabling keeps send off while the input is blank, matching the watcher's rule.
        send.isEnabled = enabled && messageInput.isNotBlank()
    }

    fun setTyping(text: String) {
        typing.text = text
        // Shown on every call, even with empty text. Only reset() hides it again.
        typing.show()
    }

    /** Clears the input and the typing line once a message has gone. */
    fun reset() {
        // Clearing fires the text watcher, so send is disabled and onTyping(false) is reported.
        input.text.clear()
        typing.hide()
    }
}
