/*
 * Maps event action names to known actions; fromActionName returns Unsupported for any name but
 * agent-disconnected, and toString gives back the name.
 */
package com.melvinia.beacon.internal.chat.model

internal enum class EventAction(val actionName: String) {

    AGENT_DISCONNECTED("agent-disconnected"),
    Unsupported("");

    /*
    Other unknown event actions will fall in "Unsupported".
     */

    override fun toString() = actionName

    companion object {
        fun fromActionName(actionName: String) = when (actionName) {
            AGENT_DISCONNECTED.actionName -> AGENT_DISCONNECTED
            else -> Unsupported
        }
    }
}
