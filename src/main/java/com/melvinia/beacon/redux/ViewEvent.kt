/*
 * Marker type for one-shot UI events, with Idle carrying no data.
 */
package com.melvinia.beacon.redux

interface ViewEvent {
    object Idle : ViewEvent
}
