/*
 * Handles the config screen's beacon requests. It stores the requested screen selector and
 * signature in the datastore, then resolves the configuration off the main thread and posts the
 * result as the new view state. handle accepts only GetBeacon and GetSecureBeacon; any other
 * intent returns before anything is saved or loaded.
 */
package com.melvinia.beacon.internal.ui.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.redux.StateEventViewModel
import com.melvinia.beacon.redux.ViewIntent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.form.BeaconAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BeaconConfigPresenter(
    private val useCase: ConfigScreenResolver,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : StateEventViewModel() {

    private fun saveScreenSelector(screen: BeaconScreenSelector) {
        datastore.beaconSelectedScreen = screen
    }

    private fun saveSignature(signature: String) {
        datastore.signature = signature
    }

    private fun loadState() {

        // Runs in GlobalScope, so the work is not cancelled along with this view model. The
        // resolve runs on ioContext, and the result is posted back on uiContext.
        GlobalScope.launch(uiContext) {
            val state = withContext(ioContext) {
                useCase.loadConfigAndResolve()
            }

            postViewState(state)
        }
    }

    override fun handle(action: ViewIntent, previousState: ViewState) {
        // An unsigned request clears any stored signature
        val signatureToSave = when (action) {
            is BeaconAction.GetBeacon -> {
                saveScreenSelector(action.screenSelector)
                ""
            }
            is BeaconAction.GetSecureBeacon -> {
                saveScreenSelector(action.screenSelector)
                action.signature
            }
            else -> return
        }

        // Both writes happen before loadState, so the datastore already holds this request's
        // selector and signature when loading starts.
        saveSignature(signatureToSave)
        loadState()
    }
}
