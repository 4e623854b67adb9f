/*
 * Identifies a transcript author by id and type. isSelf is true only when the type is exactly
 * "self".
 */
package com.melvinia.beacon.internal.ui.model

internal data class BeaconTranscriptAuthor(val id: Int, val type: String) {
    fun isSelf() = "self" == type
}
