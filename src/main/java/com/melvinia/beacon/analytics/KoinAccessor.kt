/*
 * Resolves the Koin container from Beacon's own application once it has started, and from the
 * global Koin context until then.
 */
package com.melvinia.beacon.analytics

import org.koin.core.Koin
import org.koin.core.KoinComponent

internal interface KoinAccessor : KoinComponent {

    override fun getKoin(): Koin = KoinStarter.getApplication()?.koin ?: super.getKoin()
}
