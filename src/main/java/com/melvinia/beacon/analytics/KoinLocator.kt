/*
 * Lets Java and Kotlin callers fetch Koin definitions by Class. Lookups prefer Beacon's own
 * application over the global context, and the choice is made on each access to koin.
 */
package com.melvinia.beacon.analytics

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

object KoinLocator {
    @JvmStatic
    val koin: Koin get() = KoinStarter.getApplication()?.koin ?: GlobalContext.get().koin

    @JvmStatic
    fun <T : Any> inject(clazz: Class<T>): Lazy<T> {
        return lazyGet(clazz)
    }

    @JvmStatic
    fun <T : Any> get(
        clazz: Class<T>,
        qualifier: Qualifier?,
        params: (() -> DefinitionParameters)?
    ): T =
        koin.get(clazz.kotlin, qualifier, params)

    /**
     * Nothing is resolved until the Lazy is first read, so the container used is whichever one is
     * current at that moment, not when lazyGet was called.
     */
    @JvmStatic
    fun <T : Any> lazyGet(
        clazz: Class<T>,
        qualifier: Qualifier? = null,
        parameters: (() -> DefinitionParameters)? = null
    ): Lazy<T> = lazy { get(clazz, qualifier, parameters) }
}
