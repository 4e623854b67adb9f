/*
 * Reply notification data, built from a string key-value map through from().
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconConversationReplyNotification(
    val action: String,
    val conversationId: String,
    val title: String,
    val mailboxId: String?,
    val body: String
) : BeaconNotification {

    companion object {
        /**
         * getValue throws NoSuchElementException if twi_action, conversationId, twi_title or
         * twi_body is missing; a missing mailboxId just yields null.
         */
        fun from(data: Map<String, String>) = BeaconConversationReplyNotification(
            action = data.getValue("twi_action"),
            conversationId = data.getValue("conversationId"),
            title = data.getValue("twi_title"),
            mailboxId = data["mailboxId"],
            body = data.getValue("twi_body")
        )
    }
}
