package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens
import java.io.Serializable

/**
 * The screen Beacon opens on, with its arguments (a search query or an article id).
 */
data class BeaconScreenSelector(
    val screen: BeaconScreens,
    val args: List<String> = emptyList()
) : Serializable {

    companion object {
        /**
         * Opens BeaconScreens.DEFAULT with no arguments.
         */
        fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT)
    }
}
