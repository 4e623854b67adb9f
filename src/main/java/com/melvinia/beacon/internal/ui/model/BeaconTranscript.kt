/*
 * Pairs a transcript's list of events with its list of agents.
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconTranscript(val events: List<BeaconTranscriptEvent>, val agents: List<BeaconAgent>)
