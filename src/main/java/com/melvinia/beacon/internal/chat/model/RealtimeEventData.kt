/*
 * Models the realtime chat events as a closed set of variants, so a `when` over RealtimeEventData
 * can be exhaustive and a new variant must be handled wherever one is used. Variants declared as
 * objects carry no data.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.common.ChatStateManager

internal sealed class RealtimeEventData {
    data class AddMessage(val chatId: String, val eventId: String): RealtimeEventData()
    data class EndChat(
        val chatId: String,
        val reason: ChatStateManager.EndReason
    ): RealtimeEventData()
    data class UpdateMessage(val chatId: String, val eventId: String): RealtimeEventData()

    data class AgentJoined(val agent: UserApi): RealtimeEventData()
    data class AgentLeft(val chatId: String): RealtimeEventData()

    object InactivityCustomer: RealtimeEventData()

    data class AgentTyping(val isNote: Boolean): RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean): RealtimeEventData()

    /**
     * Unsupported and ParsingError are payload-free results that tell an unrecognised event apart
     * from one that failed to parse.
     */
    object Unsupported : RealtimeEventData()
    object ParsingError : RealtimeEventData()
}
