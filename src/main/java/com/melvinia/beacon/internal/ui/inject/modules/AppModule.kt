/*
 * Builds the Koin dependency graph for the app: single definitions share one instance of Moshi,
 * strings, colours, the API repository, the event cache and the navigators, while factory
 * definitions build new link, permission and attachment helpers on each request. Constructor
 * arguments come from get(), which Koin resolves by type from the registered definitions.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.navigation.BackNavigator
import com.melvinia.beacon.navigation.ChatNavigator
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.articles.BeaconRepository
import com.melvinia.beacon.search.TimelineEventCache
import com.melvinia.beacon.internal.ui.common.AttachmentFiles
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.ConfigBeaconColours
import com.melvinia.beacon.internal.ui.common.LinkLauncher
import com.melvinia.beacon.internal.ui.common.UriPermissions
import com.squareup.moshi.Moshi
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * With override = false, a second definition of the same type fails instead of replacing the
 * first, and createdAtStart = true builds the singles when Koin starts.
 */
val appModule = module(override = false, createdAtStart = true) {
    single<Moshi> { Moshi.Builder().build() }

    single<BeaconStrings> {
        BeaconStrings(
            context = androidContext(),
            datastore = get()
        )
    }

    single<BeaconColours> {
        ConfigBeaconColours(
            context = androidContext(),
            datastore = get()
        )
    }

    // Each get() here is matched by parameter type, so beaconColours receives the
    // ConfigBeaconColours single.
    single<BeaconApi> {
        BeaconRepository(
            apiClient = get(),
            datastore = get(),
            beaconColours = get(),
            stringResolver = get()
        )
    }

    // Koin hands out the shared TimelineEventCache object here rather than building a new one.
    single<TimelineEventCache> {
        TimelineEventCache
    }

    // Factory definitions return a new instance on every injection.
    factory<LinkLauncher> { LinkLauncher(androidContext(), get()) }

    factory<UriPermissions> { UriPermissions(androidContext()) }

    factory<AttachmentFiles> {
        AttachmentFiles(
            context = androidContext(),
            permissions = get()
        )
    }

    factory<AttachmentManager> { AttachmentManager(get(), get()) }

    // ChatNavigator is registered only under the ContactUsNavigator type.
    single<ContactUsNavigator> { ChatNavigator(get()) }

    single<BackNavigator> { BackNavigator(get()) }
}
