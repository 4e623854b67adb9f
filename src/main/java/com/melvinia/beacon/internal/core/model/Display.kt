/*
 * Holds a display color string and a flag for showing the powered-by mark.
 */
package com.melvinia.beacon.internal.core.model

data class Display(
    val color: String,
    val showPoweredBy: Boolean
)

/**
 * Internal fallback display with a fixed color string and powered-by shown.
 */
internal fun defaultDisplay() = Display(color = "#2C5EAD", showPoweredBy = true)
