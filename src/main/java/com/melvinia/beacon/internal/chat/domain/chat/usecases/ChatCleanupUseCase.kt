/*
 * Wipes locally held chat data by resetting the chat database, clearing the chat store, cancelling
 * notifications and clearing the attachment cache, in that order; nothing is caught, so a throw
 * from one step skips the later steps.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.chat.repository.ChatStore
import com.melvinia.beacon.notification.AndroidNotifications
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.ui.common.AttachmentManager

internal class ChatCleanupUseCase(
    private val chatDatastore: ChatStore,
    private val chatDatabase: ChatDatabase,
    private val androidNotifications: AndroidNotifications,
    private val attachmentHelper: AttachmentManager
) {
    suspend fun clearChatData() {
        chatDatabase.reset()
        chatDatastore.clear()
        androidNotifications.cancelAll()
        attachmentHelper.clearCache()
    }
}
