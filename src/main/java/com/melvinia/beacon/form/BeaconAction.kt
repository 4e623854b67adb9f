/*
 * Intents that request the beacon, plainly or with a signature string; both default to
 * BeaconScreenSelector.default().
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.redux.ViewIntent

sealed class BeaconAction : ViewIntent {
    data class GetBeacon(val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()) : BeaconAction()

    data class GetSecureBeacon(
        val signature: String,
        val screenSelector: BeaconScreenSelector = BeaconScreenSelector.default()
    ) : BeaconAction()
}
