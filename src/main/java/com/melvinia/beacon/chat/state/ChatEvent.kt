/*
 * One-shot chat notifications, each a ViewEvent subtype; most carry no data, while OpenLocalFile
 * holds a file Uri and AgentAssigned holds the agent.
 */
package com.melvinia.beacon.chat.state

import android.net.Uri
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.redux.ViewEvent

internal sealed class ChatEvent : ViewEvent {
    object AttachmentDownloadFailed : ChatEvent()
    object Opened : ChatEvent()
    object Closed : ChatEvent()
    object ResetComposer : ChatEvent()
    object InvalidEmail : ChatEvent()
    object Resumed : ChatEvent()
    object Disconnected : ChatEvent()
    object MaxAttachmentsReached : ChatEvent()
    data class OpenLocalFile(val uri: Uri) : ChatEvent()
    /**
     * Uses the same AuthorUi type as ChatSessionState.Started.assignedAgent.
     */
    data class AgentAssigned(val agent: AuthorUi) : ChatEvent()
}
