/*
 * Pairs a conversation id with the thread's title.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconThreadInfo(val conversationId: String, val title: String)
