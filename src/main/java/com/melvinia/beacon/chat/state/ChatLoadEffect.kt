package com.melvinia.beacon.chat.state

import com.melvinia.beacon.redux.ViewState

/**
 * Whether chat can be offered: both objects carry no data and sit beside ChatLoadState as separate
 * view states.
 */
internal sealed class ChatLoadEffect : ViewState {
    object Available : ChatLoadEffect()
    object Unavailable : ChatLoadEffect()
}
