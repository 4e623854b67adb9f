package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.navigation.BackNavigator
import com.melvinia.beacon.redux.BeaconViewModel
import com.melvinia.beacon.redux.ViewEvent
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * The base of Beacon's screens: it renders the view model's states and events, themes the toolbar
 * with the beacon's colours and hands back and up presses to the BackNavigator.
 */
internal abstract class BaseActivity : AppCompatActivity(), KoinAccessor {

    abstract val viewModel: BeaconViewModel

    protected val stringResolver: BeaconStrings by inject()
    protected val colours: BeaconColours by inject()
    protected val navigator: BackNavigator by inject()
    /**
     * Each activity creates its own NetworkService rather than injecting one.
     */
    protected val networkService = NetworkService()

    /**
     * This is null on screens with no view of that id. setupToolbar then does nothing.
     */
    val toolbar: Toolbar? get() = findViewById(R.id.toolbar)

    /** Where snackbars show. */
    protected val snackbarAnchor: View get() = findViewById(android.R.id.content)

    abstract fun handleState(state: ViewState)

    abstract fun handleEvent(event: ViewEvent)

    /** Sets the screen's texts from the beacon's labels once its views exist. */
    open fun bindLabels() = Unit

    open fun onViewDetached() = Unit

    /**
     * Runs after the subclass's onCreate, so labels are bound to views that already exist. The
     * observers attach only after that.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        bindLabels()
        viewModel.viewStates.observe(this) { handleState(it) }
        viewModel.viewEvents.observe(this) { handleEvent(it) }
    }

    fun setupToolbar() {
        toolbar?.let {
            setSupportActionBar(it)
            // The up arrow shows only on screens where the navigator blocks back.
            supportActionBar?.setDisplayHomeAsUpEnabled(navigator.isBackBlocked(this))
            it.setBackgroundColor(colours.primaryColor)
            it.setTitleTextColor(colours.toolbarTextColor)
        }
    }

    fun showCloseButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only the icon changes. A press still arrives as android.R.id.home and goes to the
        // navigator.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.hs_beacon_ic_close)
    }

    open fun finishWithoutAnimation() {
        finish()
        // Passing 0, 0 turns off the closing transition.
        overridePendingTransition(0, 0)
    }

    fun showOfflineError() = snackbarAnchor.snack(R.string.hs_beacon_error_network)

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Closes Beacon: every Beacon screen in this task goes.
        R.id.hs_beacon_quit -> true.also { finishAffinity() }
        // The navigator's result becomes the value reporting whether the press was handled.
        android.R.id.home -> navigator.onBackPressed(this)
        else -> super.onOptionsItemSelected(item)
    }

    // A blocked back goes where the navigator sends it; otherwise the screen simply closes.
    override fun onBackPressed() {
        // If back is not blocked, the screen closes. If it is blocked and the navigator handles
        // it, nothing more happens. If it is blocked and the navigator declines, the default back
        // runs.
        if (!navigator.isBackBlocked(this) || !navigator.onBackPressed(this)) super.onBackPressed()
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, while the activity is still whole.
        onViewDetached()
        super.onDestroy()
    }

    class NetworkService {
        /**
         * No service or no active network counts as offline.
         */
        @Suppress("DEPRECATION")
        fun isOnline(context: Context): Boolean =
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
    }
}
