/*
 * Filters a session attribute map, keeping entries whose key is non-blank and at most 200
 * characters and whose value is at most 10,000 characters. The LinkedHashMap keeps surviving
 * entries in input order, and each dropped key is logged at debug level.
 */
package com.melvinia.beacon.internal.core.data

import timber.log.Timber

internal class SessionAttributeMapCleaner {

    fun clean(sessionAttributes: Map<String, String>): MutableMap<String, String> {
        val updatedAttributes = LinkedHashMap<String, String>()
        sessionAttributes.forEach { entry ->
            if (validateSessionAttribute(entry)) {
                updatedAttributes[entry.key] = entry.value
            }
        }
        return updatedAttributes.toMutableMap()
    }

    private fun validateSessionAttribute(entry: Map.Entry<String, String>): Boolean {
        val isValid = isKeyValid(entry.key) && isValueValid(entry.value)
        if (!isValid) {
            Timber.d("Session Attribute {${entry.key}} removed as it failed validation")
        }

        return isValid
    }

    private fun isKeyValid(key: String): Boolean {
        // A key made only of spaces counts as blank and is dropped, while an empty value is still
        // kept.
        return !key.isBlank() && key.length <= KEY_LENGTH
    }

    private fun isValueValid(value: String): Boolean {
        return value.length <= VALUE_LENGTH
    }

    companion object {
        private const val KEY_LENGTH = 200
        private const val VALUE_LENGTH = 10_000
    }
}
