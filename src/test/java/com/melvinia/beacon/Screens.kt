package com.melvinia.beacon

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and reads again until [done] holds, for 10 s at most; gives the last value read. */
internal fun <T> eventually(read: () -> T, done: (T) -> Boolean): T {
    // The 10 s cap makes a condition that never holds fail the caller's assertion instead of
    // hanging.
    val deadline = System.currentTimeMillis() + 10_000
    var value = read()
    while (!done(value) && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // 20 ms pauses let work on other threads progress between reads.
        Thread.sleep(20)
        value = read()
    }
    return value
}

/** The texts that a view and its visible children show. */
internal fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
