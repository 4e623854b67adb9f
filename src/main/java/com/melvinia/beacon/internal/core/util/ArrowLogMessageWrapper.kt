package com.melvinia.beacon.internal.core.util

/**
 * Frames a developer error between lines of arrows so it stands out in the log, one log line per
 * line of the message.
 */
internal class ArrowLogMessageWrapper {

    fun wrap(message: String): List<String> {
        val arrows = "↓".repeat(ARROWS)
        // For example, "a\nb" gives four lines: 40 down arrows, "a", "b" and 40 up arrows.
        return listOf(arrows) + message.lines() + arrows.replace('↓', '↑')
    }

    private companion object {
        const val ARROWS = 40
    }
}
