/*
 * Turns a send-message action into a conversation on the server and reports the outcome as a view
 * state. It sends the non-empty custom field values, the recent timeline events and the session
 * attributes. It then marks the datastore as having conversations and wipes the session data.
 * Customer identification and push subscription run last, and their failures are only logged.
 */
package com.melvinia.beacon.internal.ui.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.form.MessageFormAction
import com.melvinia.beacon.form.MessageFormState
import com.melvinia.beacon.search.TimelineEventCache
import com.melvinia.beacon.notification.PushSubscriptionDelegate
import com.melvinia.beacon.redux.ViewState
import timber.log.Timber
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue

internal class CreateConversationUseCase(
    private val apiClient: ApiClient,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineEventCache,
    private val identifyCustomerUseCase: CustomerIdentifier
) {

    suspend fun createConversation(action: MessageFormAction.SendMessage): ViewState {
        return try {
            val customFieldValues = collectCustomFieldValues(action)
            val latestEvents = tracker.getRecentEvents()
            // A name already stored in the datastore wins over the one typed into the form; an
            // empty stored name falls back to the form's value.
            val formFieldValuesWithName = action.formFieldValues.copy(
                name = if (datastore.name.isNotEmpty()) datastore.name else action.formFieldValues.name
            )
            val conversationId = apiClient.createConversation(
                formFieldValues = formFieldValuesWithName,
                customFieldValues = customFieldValues,
                latestEvents = latestEvents,
                sessionAttributes = datastore.sessionAttributes
            )
            // Runs only after the request returned an id, so a request that throws leaves the
            // session events, attributes and prefilled form untouched.
            datastore.hasPreviousConversations = true
            clearSessionData()
            // The conversation exists by now, so a failure in these follow-ups doesn't report it as
            // failed.
            runCatching {
                identifyCustomerUseCase.identifyCustomer()
                pushSubscriptionDelegate.subscribeToConversation(conversationId)
            }.onFailure { Timber.w(it) }
            // Loading is the success result; SendMessageUseCase checks for exactly this state
            // before clearing drafts.
            MessageFormState.Loading
        } catch (throwable: Throwable) {
            // A failed request lands here before anything was created.
            MessageFormState.Error(throwable)
        }
    }

    private fun collectCustomFieldValues(action: MessageFormAction.SendMessage): List<BeaconCustomFieldValue> {
        return action.formFieldValues.customFields.keys.mapNotNull {
            val value = action.formFieldValues.customFields[it]
            // Entries equal to emptyCustomFieldValue() are dropped, so fields the user never set
            // aren't sent.
            if (value != emptyCustomFieldValue()) value!! else null
        }
    }

    private fun clearSessionData() {
        tracker.clear()
        datastore.clearSessionAttributes()
        datastore.clearPrefilledForm()
    }
}
