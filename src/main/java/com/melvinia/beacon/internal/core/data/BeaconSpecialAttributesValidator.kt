/*
 * Checks three profile attributes against length limits and reports the outcome as a
 * BeaconSpecialAttributesCheckResult of three booleans, where true means the value passed. Company
 * and job title only need to fit within 60 characters. The avatar must fit within 200 characters
 * and also pass the injected URL validator. Each failing value is logged at debug level, and
 * nothing is changed or thrown.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.BeaconSpecialAttributesCheckResult
import com.melvinia.beacon.internal.core.util.ValidatesUrlContract
import timber.log.Timber

internal class BeaconSpecialAttributesValidator(val urlValidator: ValidatesUrlContract) {

    fun validateAttributes(company: String, jobTitle: String, avatar: String): BeaconSpecialAttributesCheckResult {
        val safeCompany = validateFieldAttribute(company)
        val safeJobTitle = validateFieldAttribute(jobTitle)
        val safeAvatar = validateUrlAttribute(avatar)

        return BeaconSpecialAttributesCheckResult(safeCompany, safeJobTitle, safeAvatar)
    }

    private fun validateFieldAttribute(value: String): Boolean {
        if (value.length > SPECIAL_ATTRIBUTES_MAX_FIELD) {
            logError(value)
            return false
        }
        return true
    }

    private fun validateUrlAttribute(url: String): Boolean {
        // Length is checked first, so a 201-character string fails without the URL validator being
        // called.
        if (url.length > SPECIAL_ATTRIBUTES_MAX_URL || !urlValidator.isUrlValid(url)) {
            logError(url)
            return false
        }
        return true
    }

    private fun logError(value: String) {
        Timber.d("Special attribute with value: $value removed as it failed validation")
    }

    companion object {
        private const val SPECIAL_ATTRIBUTES_MAX_FIELD = 60
        private const val SPECIAL_ATTRIBUTES_MAX_URL = 200
    }
}
