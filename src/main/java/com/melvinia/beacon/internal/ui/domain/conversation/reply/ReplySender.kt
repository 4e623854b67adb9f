/*
 * Sends a reply in a conversation and turns the outcome into a form view state. Attachments are
 * uploaded first, then the reply is posted with the upload results, then the attachment cache and
 * that conversation's draft are cleared, and last the customer is identified and subscribed to the
 * conversation's pushes. A failure in upload, send or clearing yields an error state, while
 * cancellation is rethrown.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import com.melvinia.beacon.notification.PushSubscriptionDelegate
import com.melvinia.beacon.redux.ViewState
import kotlinx.coroutines.CancellationException
import timber.log.Timber
import com.melvinia.beacon.attachments.AttachmentUploader
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.FormState
import com.melvinia.beacon.articles.DraftStore
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier

internal class ReplySender(
    private val apiClient: ApiClient,
    private val attachmentUploaderUseCase: AttachmentUploader,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentManager,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val identifyCustomerUseCase: CustomerIdentifier
) {

    suspend fun sendReply(
        conversationId: String,
        message: String,
        attachments: List<Attachment>
    ): ViewState =
        try {
            val uploadAttachments = attachmentUploaderUseCase.uploadAttachments(attachments)
            apiClient.sendReply(conversationId, message, uploadAttachments.toMutableList())
            // This runs only after the API call returns, so a failed upload or send keeps the
            // draft and attachments for a retry.
            clearDraftAndAttachments(conversationId)
            // The reply is sent by now, so a failure in these follow-ups doesn't report it as failed.
            runCatching {
                identifyCustomerUseCase.identifyCustomer()
                pushSubscriptionDelegate.subscribeToConversation(conversationId)
            }.onFailure { Timber.w(it) }

            // This is returned once the send succeeds, whether or not the follow-ups succeeded.
            FormState.Reset
        } catch (error: Throwable) {
            // Rethrowing keeps coroutine cancellation working, because without it a cancelled send
            // would become an error state.
            if (error is CancellationException) throw error
            FormState.Error(error)
        }


    private fun clearDraftAndAttachments(conversationId: String) {
        attachmentHelper.clearCache()
        saveDraft(conversationId)
    }

    private fun saveDraft(conversationId: String) {
        draftsProvider.clearDraft(conversationId)
    }
}
