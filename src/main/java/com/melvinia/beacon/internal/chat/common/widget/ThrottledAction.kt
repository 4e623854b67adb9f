package com.melvinia.beacon.internal.chat.common.widget

/**
 * Runs the code passed to [runIfIntervalElapsed] only if more than [interval] milliseconds
 * have passed since the last run (or since creation).
 */
class ThrottledAction(private val interval: Long = 1000) {
    private var lastRunTime: Long = System.currentTimeMillis()
    fun runIfIntervalElapsed(code: () -> Unit) {
        val runTime = System.currentTimeMillis()
        // The comparison is strictly greater, so a call exactly interval ms later is skipped. The
        // first call within interval of creation is also skipped.
        if (runTime - lastRunTime > interval) {
            lastRunTime = runTime
            code()
        }
    }
}
