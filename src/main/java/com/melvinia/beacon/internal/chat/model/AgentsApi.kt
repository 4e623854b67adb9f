/*
 * Wraps a list of BeaconAgent entries in one object.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.BeaconAgent

internal data class AgentsApi(val agents: List<BeaconAgent>)
