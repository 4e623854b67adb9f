/*
 * Checks that relativeTime, given a timestamp from late December of an earlier year, gives text
 * that ends in that year.
 */
package com.melvinia.beacon.internal.ui.extensions

import org.junit.Assert.assertTrue
import org.junit.Test

class DateExtensionsTest {

    @Test
    fun `a date from an earlier year shows its calendar year, at the turn of the year too`() {
        assertTrue("2024-12-30T10:00:00Z".relativeTime("Just now").endsWith("2024"))
    }
}
