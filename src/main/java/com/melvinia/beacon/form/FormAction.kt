/*
 * Intents for the reply form: load it, close it with a draft, validate message text, send a reply
 * with attachments, and pick a file by Uri.
 */
package com.melvinia.beacon.form

import android.net.Uri
import com.melvinia.beacon.redux.ViewIntent

sealed class FormAction : ViewIntent {

    data class LoadForm(val conversationId: String): FormAction()
    data class CloseScreen(val conversationId: String, val draft: String): FormAction()
    data class ValidateForm(val message: String): FormAction()
    data class SendReply(val conversationId: String, val message: String, val attachments: List<Attachment>): FormAction()
    data class AttachmentSelected(val fileUri: Uri): FormAction()
}
