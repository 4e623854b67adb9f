/*
 * Registers the SDK's network dependencies with Koin. The OkHttp client gets cookie, user-agent,
 * SDK identifier and device-id interceptors, and the API service is built on that client.
 * DeviceInformation and ApplicationInformation are bound here for those interceptors. The
 * ApiClient binding sits in separate override-enabled modules, and provideApiClient returns one of
 * them by build type.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.SDKIdentifierInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.util.AndroidDeviceInformation
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.BeaconSDKApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.ui.api.ApiClient
import com.melvinia.beacon.internal.ui.api.BeaconUiApiClient
import com.melvinia.beacon.internal.ui.api.BeaconUiApiService
import com.melvinia.beacon.internal.ui.api.MockBeaconApi
import com.melvinia.beacon.ui.BuildConfig
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

internal fun createOkHttpClient(
    logsEnabled: Boolean,
    cookieDatastore: CookieDatastore,
    beaconDatastore: BeaconDatastore,
    deviceInformation: DeviceInformation,
    applicationInformation: ApplicationInformation
): OkHttpClient {
    // The same logsEnabled flag is passed to both withDebugTimeouts and withLogsEnabled, so
    // enabling logs also changes the timeout setup.
    return BeaconOkHttpClientBuilder()
        .withDebugTimeouts(logsEnabled)
        .withLogsEnabled(logsEnabled)
        .withCookieInterceptor(DocsCookieInterceptor(cookieDatastore))
        .withUserAgentInterceptor(UserAgentInterceptor(
            beaconDatastore,
            deviceInformation,
            applicationInformation
        ))
        .withSDKIdentifierInterceptor(SDKIdentifierInterceptor())
        .withDeviceIdInterceptor(DeviceIdInterceptor(beaconDatastore))
        .build()
}

val networkModule = module {
    // Koin singles are created lazily, so Beacon.logsEnabled() is read once, on first resolution,
    // and later changes to it do not affect this client; CookieDatastore and BeaconDatastore must
    // be bound in some other loaded module.
    single {
        createOkHttpClient(
            Beacon.logsEnabled(),
            cookieDatastore = get(),
            beaconDatastore = get(),
            deviceInformation = get(),
            applicationInformation = get()
        )
    }

    single<BeaconUiApiService> {
        // This get() resolves to the OkHttpClient singleton defined above.
        BeaconUiApiService.createService(get())
    }

    single<DeviceInformation> {
        AndroidDeviceInformation()
    }

    single<ApplicationInformation> {
        BeaconSDKApplicationInformation()
    }
}

/**
 * override = true lets this ApiClient binding replace one that is already loaded instead of
 * failing on the duplicate definition.
 */
private val apiClientModule = module(override = true) {
    single<ApiClient> {
        // Each get() is resolved by the type of the matching constructor parameter.
        BeaconUiApiClient(get(), get(), get(), get())
    }
}

private val mockApiClientModule = module(override = true) {
    single<ApiClient> {
        MockBeaconApi()
    }
}

// The build type is fixed at compile time; only a "mock" build gets the mock client.
internal fun provideApiClient(): Module {
    return if (BuildConfig.BUILD_TYPE == "mock") mockApiClientModule else apiClientModule
}
