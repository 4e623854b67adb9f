/*
 * Sends the stored user to the API and saves to the datastore whether identification is still
 * needed, which is true only when the returned status is NOT_CREATED.
 */
package com.melvinia.beacon.internal.ui.common.identity

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus

internal class CustomerIdentifier(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient
) {

    suspend fun identifyCustomer() {
        val user = datastore.beaconUser
        val status = apiClient.identifyCustomer(user)
        val requiresIdentification = status == BeaconCustomerStatus.NOT_CREATED

        datastore.shouldIdentifyCustomer = requiresIdentification
    }
}
