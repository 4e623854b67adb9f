/*
 * Describes one beacon's settings and merges local overrides onto the values from the API.
 * withOverrides passes itself to applyLocalOverrides. For each field, that method takes the
 * override when it is non-null and otherwise keeps the API value, then rebuilds display, messaging
 * and the contact form. Fields with no override, such as id, name, labels and companyName, are
 * carried over unchanged by copy. A beacon whose id is "-1" counts as invalid.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconConfigOverrides

internal data class BeaconConfig(
    val id: String,
    val name: String,
    val display: Display = defaultDisplay(),
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: BeaconMessaging = invalidBeaconMessaging(),
    val labels: Labels = invalidLabels(),
    val companyName: String? = ""
) {

    fun withOverrides(configOverrides: BeaconConfigOverrides) =
        applyLocalOverrides(configOverrides, this)

    /**
     * Only the id "-1", which invalidBeacon sets, marks a config as invalid; any other id,
     * including an empty one, counts as valid.
     */
    val isValid: Boolean
        get() = id != "-1"

    private fun applyLocalOverrides(
        configOverrides: BeaconConfigOverrides,
        configFromApi: BeaconConfig
    ): BeaconConfig {
        val messagingEnabled =
            configOverrides.messagingEnabled ?: configFromApi.messagingEnabled
        val docsEnabled = configOverrides.docsEnabled ?: configFromApi.docsEnabled
        val display = Display(
            color = configOverrides.color ?: configFromApi.display.color,
            showPoweredBy = configFromApi.display.showPoweredBy
        )

        val contactForm = applyLocalContactFormOverrides(
            configOverrides.contactForm,
            configFromApi.messaging.contactForm
        )

        val messaging = BeaconMessaging(
            expectedResponseTime = configFromApi.messaging.expectedResponseTime,
            authType = configFromApi.messaging.authType,
            chatEnabled = configOverrides.chatEnabled ?: configFromApi.messaging.chatEnabled,
            contactForm = contactForm,
            chat = configFromApi.messaging.chat ?: ChatConfig()
        )

        return configFromApi.copy(
            messagingEnabled = messagingEnabled,
            docsEnabled = docsEnabled,
            display = display,
            messaging = messaging
        )
    }

    /**
     * If contactOverrides is null, every contact-form field stays as the API sent it; otherwise
     * each field is overridden only where its own override is non-null.
     */
    private fun applyLocalContactFormOverrides(
        contactOverrides: BeaconContactForm?,
        contactFormFromApi: BeaconContactForm
    ): BeaconContactForm {
        val showName =
            contactOverrides?.showName ?: contactFormFromApi.showName
        val showSubject =
            contactOverrides?.showSubject ?: contactFormFromApi.showSubject
        val showGetInTouch =
            contactOverrides?.showGetInTouch ?: contactFormFromApi.showGetInTouch

        return contactFormFromApi.copy(
            showName = showName,
            showSubject = showSubject,
            allowAttachments = contactOverrides?.allowAttachments
                ?: contactFormFromApi.allowAttachments,
            customFieldsEnabled = contactOverrides?.customFieldsEnabled
                ?: contactFormFromApi.customFieldsEnabled,
            showGetInTouch = showGetInTouch
        )
    }
}

internal fun invalidBeacon() = BeaconConfig(id = "-1", name = "")
