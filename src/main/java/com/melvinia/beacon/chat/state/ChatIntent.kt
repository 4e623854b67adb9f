/*
 * Actions the chat screen sends in as ViewIntent subtypes. Objects are commands without data, such
 * as typing start and stop, closing or reopening. Data classes carry what their action needs: an
 * email to save, message text, a failed item's id, a lifecycle owner, a picked file Uri or a media
 * item to open.
 */
package com.melvinia.beacon.chat.state

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.redux.ViewIntent

/**
 * View intents for Chat.
 */
internal sealed class ChatIntent : ViewIntent {
    object StartTyping : ChatIntent()
    object EndChat : ChatIntent()
    object Close : ChatIntent()
    object Reopen : ChatIntent()
    object StopTyping : ChatIntent()
    object Disconnect : ChatIntent()
    object Dismiss : ChatIntent()
    object SelectAttachment : ChatIntent()
    data class SaveEmail(val email: String) : ChatIntent()
    data class SendMessage(val message: String) : ChatIntent()
    /**
     * Failed messages and failed attachments are resent through separate intents, each keyed by a
     * string id.
     */
    data class ResendFailedMessage(val id: String) : ChatIntent()
    data class ResendFailedAttachment(val id: String) : ChatIntent()
    data class LifecycleStart(val lifecycleOwner: LifecycleOwner) : ChatIntent()
    data class SendSelectedAttachment(val fileUri: Uri) : ChatIntent()
    data class OpenAttachment(val attachment: ChatMediaUi) : ChatIntent()
}
