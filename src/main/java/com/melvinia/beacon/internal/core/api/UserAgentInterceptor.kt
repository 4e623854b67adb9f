/*
 * Builds a User-Agent header from the app id, device and app details, and an ASCII-only company
 * name. The device part is fixed when the interceptor is constructed. The app id and company name
 * are read from the datastore on each request, so later changes to them show up in the header.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import java.io.IOException
import java.text.Normalizer
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class UserAgentInterceptor(
    private val datastore: BeaconDatastore,
    deviceInformation: DeviceInformation,
    applicationInformation: ApplicationInformation
) : Interceptor {

    private val userAgentDeviceInfo: String

    /**
     * Computed once, for example "Android/1.2 (Google; Pixel 7; Android 14)".
     */
    init {
        userAgentDeviceInfo = "Android/${applicationInformation.versionName()} (${deviceInformation.brand()}; ${deviceInformation.model()}; Android ${deviceInformation.osVersion()})"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) {
            throw RuntimeException("Interceptor.chain is null")
        }
        val original = chain.request()
        val asciiCompanyName = createAsciiCompanyName()
        // With app id "abc" and company "Café", this gives "abc Android/1.2 (Google; Pixel 7;
        // Android 14) Cafe". A null company leaves a trailing space.
        val userAgent = "${datastore.appId} $userAgentDeviceInfo $asciiCompanyName"

        val request: Request = original.newBuilder()
            .header(userAgentKey, userAgent)
            .build()
        return chain.proceed(request)
    }

    private fun createAsciiCompanyName(): String {
        return datastore.companyName?.let {
            // NFD splits an accented letter into its base letter plus a combining mark. For
            // example, "é" becomes "e" followed by U+0301, so the regex below keeps the "e" and
            // drops only the mark.
            val normalizedCompanyName: String = Normalizer.normalize(it, Normalizer.Form.NFD)
            // Characters with no ASCII base, such as CJK text, are removed entirely and can leave
            // an empty string.
            normalizedCompanyName.replace("[^\\x00-\\x7F]".toRegex(), "")
        } ?: ""
    }

    companion object {
        const val userAgentKey: String = "User-Agent"
    }
}
