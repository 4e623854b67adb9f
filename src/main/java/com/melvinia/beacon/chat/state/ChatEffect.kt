/*
 * Defines the single Ready chat effect, typed as a ViewIntent.
 */
package com.melvinia.beacon.chat.state

import com.melvinia.beacon.redux.ViewIntent

internal sealed class ChatEffect : ViewIntent {
    object Ready : ChatEffect()
}
