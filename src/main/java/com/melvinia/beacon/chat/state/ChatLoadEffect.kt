package com.melvinia.beacon.chat.state

import com.melvinia.beacon.redux.ViewState

/**
 * Both objects carry no data and sit beside ChatLoadState as separate view states.
 */
internal sealed class ChatLoadEffect : ViewState {
    object Loading : ChatLoadEffect()
    object Empty : ChatLoadEffect()
}
