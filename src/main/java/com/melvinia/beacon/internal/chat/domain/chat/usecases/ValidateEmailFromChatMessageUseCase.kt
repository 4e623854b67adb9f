/*
 * Accepts an email typed into the chat only if isValidForEmail passes. It is then stored in
 * beaconDatastore, added as a message with localOnly status, and true is returned; otherwise
 * nothing is stored and false is returned.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecases

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.core.extensions.isValidForEmail

internal class ValidateEmailFromChatMessageUseCase(
        private val beaconDatastore: BeaconDatastore,
        private val sendChatMessageUseCase: SendChatMessageUseCase
) {

    suspend fun saveEmail(value: String): Boolean {
        return if (value.isValidForEmail()) {
            beaconDatastore.email = value

            sendChatMessageUseCase.sendMessage(value, ChatEventStatus.localOnly)

            true
        } else {
            false
        }
    }
}
