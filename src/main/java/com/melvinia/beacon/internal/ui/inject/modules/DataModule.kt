/*
 * Registers Koin singletons for storage: the Beacon datastore, a cookie datastore built from the
 * Android context, a session cookie parser given that cookie datastore, and a draft store.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.articles.DraftStore
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieParser
import com.melvinia.beacon.internal.ui.common.cookies.SharedPrefsCookieDatastore
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

internal val dataModule = module {
    single<BeaconDatastore> {
        BeaconInitProvider.datastore()
    }

    single<CookieDatastore> {
        SharedPrefsCookieDatastore(androidContext())
    }
    single<SessionCookieParser> {
        // Resolves the CookieDatastore singleton above, so the parser and other users share one
        // instance.
        val datastore = get<CookieDatastore>()
        SessionCookieParser(datastore)
    }
    single {
        DraftStore(androidContext())
    }
}
