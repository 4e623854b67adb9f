/*
 * Holds one private KoinApplication for Beacon, built from the UI and chat modules listed here, so
 * Beacon's definitions stay apart from the global Koin context. getApplication returns null until
 * start has run with a Context. While it is null, KoinAccessor and KoinLocator fall back to the
 * global context.
 */
package com.melvinia.beacon.analytics

import android.content.Context
import com.melvinia.beacon.internal.chat.inject.modules.chatApp
import com.melvinia.beacon.internal.chat.inject.modules.chatData
import com.melvinia.beacon.internal.chat.inject.modules.chatDomain
import com.melvinia.beacon.internal.chat.inject.modules.chatPushModule
import com.melvinia.beacon.internal.chat.inject.modules.chatRealtime
import com.melvinia.beacon.internal.chat.inject.modules.provideChatApiModule
import com.melvinia.beacon.internal.ui.inject.modules.appModule
import com.melvinia.beacon.internal.ui.inject.modules.dataModule
import com.melvinia.beacon.internal.ui.inject.modules.domain
import com.melvinia.beacon.internal.ui.inject.modules.networkModule
import com.melvinia.beacon.internal.ui.inject.modules.provideApiClient
import com.melvinia.beacon.internal.ui.inject.modules.pushModule
import com.melvinia.beacon.internal.ui.inject.modules.usecasesModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

internal interface KoinStarter {

    companion object {
        private var application: KoinApplication? = null
        private val lock = Any()
        /**
         * This is the default module set for start; provideApiClient and provideChatApiModule run
         * once, when the companion is initialised.
         */
        private val modules: List<Module> = listOf(
            appModule,
            networkModule,
            dataModule,
            usecasesModule,
            pushModule,
            domain,
            provideApiClient(),
            chatApp,
            provideChatApiModule(),
            chatData,
            chatRealtime,
            chatDomain,
            chatPushModule
        )

        fun getApplication(): KoinApplication? = application

        fun start(context: Context, modules: List<Module> = this.modules) {
            // The lock makes concurrent first calls build exactly one application. Later calls are
            // ignored, even if they pass other modules or another context.
            synchronized(lock) {
                if (application == null) {
                    application = koinApplication {
                        androidContext(context)
                        androidLogger()
                        modules(modules)
                        // Definitions declared eager are created here, still inside the lock,
                        // before start returns.
                        createEagerInstances()
                    }
                }
            }
        }

        fun getModules(): List<Module> = modules
    }
}
