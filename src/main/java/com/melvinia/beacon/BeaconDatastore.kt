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
     * @return beacon current selected screen
     */
    fun getBeaconSelectedScreen(): BeaconScreenSelector
    /**
     * Saves beacon currently selected screen
     * @param screen Screen to be saved as currently being displayed
     */
    fun setBeaconSelectedScreen(screen: BeaconScreenSelector)

    /**
     * @return the company name
     */
    fun getCompanyName(): String

    // AuthType
    fun getAuthType(): BeaconAuthType

    // # Authenticated user
    fun getBeaconUser(): BeaconUser
    /**
     * Feature flags read from the stored configuration; the override getters and setters below
     * keep their own separate values.
     */
    fun getDocsEnabled(): Boolean
    fun getMessagingEnabled(): Boolean
    fun getChatEnabled(): Boolean
    fun getDisplayOptions(): Display
    fun getContactFormOptions(): BeaconContactForm
    fun getChatConfig(): ChatConfig

    // # Beacon overrides
    fun getOverrideDocsEnabled(): Boolean
    /**
     * Each override is set and read on its own, so turning one feature off leaves the other two
     * unchanged.
     */
    fun setOverrideDocsEnabled(overrideDocsEnabled: Boolean)
    fun getOverrideMessagingEnabled(): Boolean
    fun setOverrideMessagingEnabled(overrideMessagingEnabled: Boolean)
    fun getOverrideChatEnabled(): Boolean
    fun setOverrideChatEnabled(overrideChatEnabled: Boolean)

    // # Beacon overrides
    fun getHasPreviousConversations(): Boolean
    fun setHasPreviousConversations(hasPreviousConversations: Boolean)
    fun getShowPrefilledCustomFields(): Boolean
    fun setShowPrefilledCustomFields(ignorePreFillCustomFields: Boolean)
    /**
     * Overrides are stored and returned as one object, not field by field.
     */
    fun setBeaconConfigOverrides(beaconConfigOverrides: BeaconConfigOverrides)
    fun getBeaconConfigOverrides(): BeaconConfigOverrides

    // # Unauthenticated user
    fun isVisitor(): Boolean
    /**
     * The visitor flag separates an unauthenticated visitor from a user identified by email and
     * signature.
     */
    fun setVisitor(isVisitor: Boolean)
    fun getAppId(): String
    fun setAppId(appId: String)
    fun getSignature(): String
    fun setSignature(signature: String)
    fun getEmail(): String
    fun setEmail(email: String)
    fun getName(): String
    fun setName(name: String)
    /**
     * Avatar, company and job title are nullable; null means the value was never provided.
     */
    fun getAvatar(): String?
    fun setAvatar(avatar: String?)
    fun getCompany(): String?
    fun setCompany(company: String?)
    fun getJobTitle(): String?
    fun setJobTitle(jobTitle: String?)
    /**
     * Keys and values are both plain strings.
     */
    fun getUserAttributes(): Map<String, String>
    fun setUserAttributes(userAttributes: Map<String, String>)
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
    @Throws(IOException::class)
    fun getSessionAttributes(): Map<String, String>
    /**
     * Only the getter declares IOException, because reading may fail on the stored form.
     */
    fun setSessionAttributes(attributes: Map<String, String>)
    fun clearSessionAttributes()

    // # Identity
    fun getInstallId(): String
    fun setInstallId(installId: String)

    // # Prefilled message
    @Throws(IOException::class)
    fun getPreFilledForm(): PreFilledForm?
    fun setPreFilledForm(preFilledForm: PreFilledForm?)
    /**
     * Removes the stored prefilled form.
     */
    fun clearPrefilledForm()

    // # Draft messages
    @Throws(IOException::class)
    fun getContactFormDraft(): PreFilledForm?
    fun setContactFormDraft(message: PreFilledForm?)
    /**
     * Removes the contact form draft.
     */
    fun clearContactFormDraft()

    // # Suggestion Articles
    @Throws(IOException::class)
    fun getSuggestionArticles(): List<SuggestedArticle>?
    fun setSuggestionArticles(suggestions: List<SuggestedArticle>?)

    fun getShouldIdentifyCustomer(): Boolean
    fun setShouldIdentifyCustomer(shouldIdentify: Boolean)

    // # Push Notifications
    fun getBeaconId(): String
    /**
     * The parameter is named token but it stores the beacon id.
     */
    fun setBeaconId(token: String)

    fun getPushToken(): String
    fun setPushToken(token: String)

    /**
     * Whether the token was registered is tracked apart from the token itself, so a kept token can
     * still be registered again.
     */
    fun getPushTokenRegistered(): Boolean
    fun setPushTokenRegistered(registered: Boolean)

    /**
     * Wipes all stored values.
     */
    fun clear()

    fun logout()
}
