package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import java.io.IOException

/**
 * Persistent store for Beacon configuration, the current user's identity, feature overrides and
 * per-session data such as drafts, prefilled forms and push state.
 */
internal interface BeaconDatastore {

    // Beacon configuration
    var config: BeaconConfig
    val configWithOverrides: BeaconConfig

    // Beacon logs
    var logsEnabled: Boolean

    // Initialize values
    fun setInitialValues()

    /**
     * Beacon currently selected screen, saved as currently being displayed
     */
    var beaconSelectedScreen: BeaconScreenSelector

    /**
     * @return the company name
     */
    val companyName: String

    // AuthType
    val authType: BeaconAuthType

    // # Authenticated user
    val beaconUser: BeaconUser
    /**
     * Feature flags read from the stored configuration; the override getters and setters below
     * keep their own separate values.
     */
    val docsEnabled: Boolean
    val messagingEnabled: Boolean
    val chatEnabled: Boolean
    val displayOptions: Display
    val contactFormOptions: BeaconContactForm
    val chatConfig: ChatConfig

    // # Beacon overrides
    /**
     * Each override is set and read on its own, so turning one feature off leaves the other two
     * unchanged.
     */
    var overrideDocsEnabled: Boolean
    var overrideMessagingEnabled: Boolean
    var overrideChatEnabled: Boolean

    // # Beacon overrides
    var hasPreviousConversations: Boolean
    var showPrefilledCustomFields: Boolean
    /**
     * Overrides are stored and returned as one object, not field by field.
     */
    var beaconConfigOverrides: BeaconConfigOverrides

    // # Unauthenticated user
    /**
     * The visitor flag separates an unauthenticated visitor from a user identified by email and
     * signature.
     */
    var isVisitor: Boolean
    var appId: String
    var signature: String
    var email: String
    var name: String
    /**
     * Avatar, company and job title are empty when the value was never provided.
     */
    var avatar: String
    var company: String
    var jobTitle: String
    /**
     * Keys and values are both plain strings.
     */
    var userAttributes: Map<String, String>
    /**
     * Logs in with the given email and name
     */
    fun login(email: String, name: String)

    /**
     * Sets specific user attributes
     */
    fun addSpecialAttributes(company: String, jobTitle: String, avatar: String)

    fun userHasEmail(): Boolean

    // # Session attributes
    /**
     * Only the getter declares IOException, because reading may fail on the stored form.
     */
    @get:Throws(IOException::class)
    var sessionAttributes: Map<String, String>
    fun clearSessionAttributes()

    // # Identity
    var installId: String

    // # Prefilled message
    @get:Throws(IOException::class)
    var preFilledForm: PreFilledForm
    /**
     * Removes the stored prefilled form.
     */
    fun clearPrefilledForm()

    // # Draft messages
    @get:Throws(IOException::class)
    var contactFormDraft: PreFilledForm
    /**
     * Removes the contact form draft.
     */
    fun clearContactFormDraft()

    // # Suggestion Articles
    @get:Throws(IOException::class)
    var suggestionArticles: List<SuggestedArticle>

    var shouldIdentifyCustomer: Boolean

    // # Push Notifications
    var beaconId: String

    var pushToken: String

    /**
     * Whether the token was registered is tracked apart from the token itself, so a kept token can
     * still be registered again.
     */
    var pushTokenRegistered: Boolean

    /**
     * Wipes all stored values.
     */
    fun clear()

    fun logout()
}
