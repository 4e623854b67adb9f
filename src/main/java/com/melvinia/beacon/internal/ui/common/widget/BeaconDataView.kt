/*
 * Shows one screen area as a loading spinner, a message (empty or error) or a vertical list,
 * inflating those three children into itself once its own XML inflation finishes. The child fields
 * are lateinit and set in onFinishInflate, so that must run before any show or bind call. Each
 * show method hides the other children. The list gets item spacing and an overscroll glow tinted
 * with the injected primary colour.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.analytics.KoinAccessor
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import timber.log.Timber

class BeaconDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinAccessor {

    /**
     * Resolved lazily from the Koin root scope; the first read happens when the list creates an
     * edge effect.
     */
    private val beaconColours: BeaconColours by getKoin().rootScope.inject()

    lateinit var loadingView: ProgressBar
    lateinit var messageView: BeaconMessageView
    lateinit var recyclerView: RecyclerView

    /**
     * The children only exist after this runs; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        View.inflate(context, R.layout.hs_beacon_view_data_view, this)
        messageView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@BeaconDataView.context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(ListPaddingDecoration(this@BeaconDataView.context))
            edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
                override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                    return EdgeEffect(view.context).apply {
                        color = beaconColours.primaryColor
                    }
                }
            }
        }
    }

    /**
     * Binding an adapter switches straight to the list state, hiding the spinner and message.
     */
    fun <VH : RecyclerView.ViewHolder?> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
        showList()
    }

    /**
     * Direction -1 asks whether the list can still scroll up, so false means it is at the top.
     */
    fun canScroll(): Boolean = ViewCompat.canScrollVertically(recyclerView, -1)

    fun showEmpty(title: String, description: String) {
        messageView.setEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    fun showError(errorState: ViewState.Failure, callback: (() -> Unit)?) {
        show()
        loadingView.hide()
        recyclerView.hide()
        messageView.setError(errorState, callback)

        // The failure is logged only when Beacon logging is turned on.
        if (Beacon.logsEnabled()) {
            Timber.w(errorState.exception, "Beacon errorState: ${errorState.exception.message}")
        }
    }

    fun showList() {
        show()
        loadingView.hide()
        messageView.hide()
        recyclerView.show()
    }

    fun showLoading() {
        show()
        loadingView.show()
        messageView.hide()
        recyclerView.hide()
    }

    /**
     * Gives each item half the margin above and below, so neighbours are a full margin apart,
     * while the first and last items get a full margin at the list's outer edges. At density 2.0,
     * 8dp becomes 16px: inner items get 8px top and bottom, and the first item gets 16px top.
     */
    class ListPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
        val margin_in_dp = 8f
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            margin_in_dp,
            context.resources.displayMetrics
        ).toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val itemPosition = parent.getChildAdapterPosition(view)
            // Check if Item was already removed
            if (itemPosition == RecyclerView.NO_POSITION) {
                return
            }
            outRect.top = margin / 2
            // Copied before the first-item override, so the bottom stays at half the margin.
            outRect.bottom = outRect.top
            if (itemPosition == 0) {
                outRect.top = margin
            }
            // With a single item (count 1), it gets the full margin on both top and bottom.
            if (parent.adapter != null && itemPosition == parent.adapter!!.itemCount - 1) {
                outRect.bottom = margin
            }
        }
    }
}
