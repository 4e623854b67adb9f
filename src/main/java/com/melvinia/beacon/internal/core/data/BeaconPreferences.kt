/*
 * Keeps the Beacon SDK's state in one private SharedPreferences file: user identity, push token,
 * forms, attribute maps, the fetched config and local overrides. Each value is a property whose
 * getter reads the store and whose setter writes it; structured values are stored as JSON through
 * Moshi. The effective config is rebuilt on every read by merging the stored config with the
 * stored overrides, and the docs, messaging and chat flags, auth type, contact form, chat and
 * display options all come from that merge. Construction ensures an install id exists, and clear
 * and logout wipe data and then create a new one.
 */
package com.melvinia.beacon.internal.core.data

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.extensions.isValidForEmail
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.core.model.ChatConfig
import com.melvinia.beacon.internal.core.model.Display
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.URLValidator
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID
import timber.log.Timber

/**
 * Both collaborators have defaults, so a Context is enough to build it; the cleaner filters every
 * session attribute map before it is stored, and the validator decides which special attributes
 * addSpecialAttributes keeps.
 */
internal class BeaconPreferences(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeMapCleaner = SessionAttributeMapCleaner(),
    private val beaconSpecialAttributesValidator: BeaconSpecialAttributesValidator = BeaconSpecialAttributesValidator(URLValidator())
) :
    BeaconDatastore {

    companion object {
        private const val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    }

    /**
     * These strings are the stored keys, so renaming any of them makes values already saved under
     * the old key unreachable.
     */
    private val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    private val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    private val EMAIL = "com.melvinia.beacon.EMAIL"
    private val NAME = "com.melvinia.beacon.NAME"
    private val COMPANY = "com.melvinia.beacon.COMPANY"
    private val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
    private val AVATAR = "com.melvinia.beacon.AVATAR"
    private val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
    private val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
    private val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    private val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    private val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
    private val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
    private val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
    private val APP_ID = "com.melvinia.beacon.APP_ID"
    private val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
    private val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
    private val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
    private val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
    private val CONFIG = "com.melvinia.beacon.CONFIG"
    private val BEACON_SCREEN_SELECTOR = "com.melvinia.beacon.BEACON_SCREEN_SELECTOR"
    /**
     * The stored key differs from the property name; existing suggestion data lives under this
     * longer key.
     */
    private val ARTICLE_SUGGESTION_OVERRIDES =
        "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
    private val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
    private val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"

    /**
     * Every property reads and writes this single file, opened in private mode so only this app
     * can read it.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * The SuggestedArticleAdapter registered here is used when suggestionArticles is read and
     * written; the other types use Moshi's default lookup.
     */
    private val moshi: Moshi = Moshi.Builder().add(SuggestedArticleAdapter()).build()

    /**
     * Creates a random UUID only when no install id is stored, so repeated calls keep the same id
     * until clear or logout empties it.
     */
    override fun setInitialValues() {
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    /**
     * This init must stay below prefs and the key fields: Kotlin runs initializers in source
     * order, and moving it above them would leave prefs unset when setInitialValues reads
     * installId.
     */
    init {
        setInitialValues()
    }

    override fun userHasEmail(): Boolean {
        return email.isNotEmpty()
    }

    /**
     * isVisitor is cleared before the email is set, so if the email setter rejects the value the
     * user is marked as non-visitor while the previously stored email stays.
     */
    override fun login(email: String, name: String) {
        isVisitor = false
        this.name = name
        this.email = email
    }

    /**
     * Each attribute is checked on its own; an invalid one is skipped and leaves its earlier
     * stored value in place rather than clearing it.
     */
    override fun addSpecialAttributes(company: String, jobTitle: String, avatar: String) {
        val specialAttributeValidationResult =
            beaconSpecialAttributesValidator.validateAttributes(company, jobTitle, avatar)

        if (specialAttributeValidationResult.isCompanyValid) {
            this.company = company
        }

        if (specialAttributeValidationResult.isJobTitleValid) {
            this.jobTitle = jobTitle
        }

        if (specialAttributeValidationResult.isAvatarURLValid) {
            this.avatar = avatar
        }
    }

    override var beaconId: String
        get() = prefs.getStringOrEmpty(BEACON_ID)
        set(value) {
            prefs.edit().putString(BEACON_ID, value).apply()
        }

    override var email: String
        get() = prefs.getStringOrEmpty(EMAIL)
        set(value) {
            // A valid address is stored; an empty value removes the key so the getter returns
            // empty; any other invalid value is dropped with a warning and the old email remains.
            if (value.isValidForEmail()) {
                prefs.edit().putString(EMAIL, value).apply()
            } else {
                if (value.isEmpty()) {
                    prefs.edit()
                        .remove(EMAIL)
                        .apply()
                    Timber.w("Email is empty so removing")
                } else {
                    Timber.w("Email: $value *not* saved as was invalid")
                }
            }
        }

    override var name: String
        get() = prefs.getStringOrEmpty(NAME)
        set(value) {
            prefs.edit().putString(NAME, value).apply()
        }

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(HAS_PREVIOUS_CONVERSATIONS, false)
        set(value) {
            prefs.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS, value).apply()
        }

    override var company: String
        get() = prefs.getStringOrEmpty(COMPANY)
        set(value) {
            prefs.edit().putString(COMPANY, value).apply()
        }

    override var jobTitle: String
        get() = prefs.getStringOrEmpty(JOB_TITLE)
        set(value) {
            prefs.edit().putString(JOB_TITLE, value).apply()
        }

    override var avatar: String
        get() = prefs.getStringOrEmpty(AVATAR)
        set(value) {
            prefs.edit().putString(AVATAR, value).apply()
        }

    /**
     * Defaults to true, so a store that was never written, or was just cleared, reports a visitor.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR, true)
        set(value) {
            prefs.edit().putBoolean(IS_VISITOR, value).apply()
        }

    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, true)
        set(value) {
            prefs.edit().putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, value).apply()
        }

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(LOGS_ENABLED, value).apply()
        }

    /**
     * Read through the merged config, so a false override hides docs even when the fetched config
     * enables them; each access parses both JSON values again.
     */
    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    override var overrideMessagingEnabled: Boolean
        get() {
            // A null field in the stored overrides means no override was set, which this reports
            // as true.
            return beaconConfigOverrides.messagingEnabled ?: true
        }
        set(value) {
            // Read-modify-write: the whole overrides object is loaded, one field replaced and the
            // full JSON written back, so two setters racing on different threads can lose an
            // update.
            beaconConfigOverrides = beaconConfigOverrides.copy(messagingEnabled = value)
        }

    override var overrideChatEnabled: Boolean
        get() {
            return beaconConfigOverrides.chatEnabled ?: true
        }
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(chatEnabled = value)
        }

    override var overrideDocsEnabled: Boolean
        get() {
            return beaconConfigOverrides.docsEnabled ?: true
        }
        set(value) {
            beaconConfigOverrides = beaconConfigOverrides.copy(docsEnabled = value)
        }

    override var signature: String
        get() = prefs.getStringOrEmpty(SIGNATURE)
        set(value) {
            prefs.edit().putString(SIGNATURE, value).apply()
        }

    override var installId: String
        get() = prefs.getStringOrEmpty(INSTALL_ID)
        set(value) {
            prefs.edit().putString(INSTALL_ID, value).apply()
        }

    /**
     * Taken from the merged config's messaging section, like contactFormOptions and chatConfig
     * below.
     */
    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) {
            prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()
        }

    override var userAttributes: Map<String, String>
        get() {
            val jsonString = prefs.getStringOrEmpty(USER_ATTRIBUTES)
            // No stored JSON yields a new empty map; stored JSON is parsed as a String-to-String
            // map.
            return if (jsonString.isEmpty()) {
                mutableMapOf()
            } else {
                val type = Types.newParameterizedType(
                    MutableMap::class.java,
                    String::class.java,
                    String::class.java
                )
                val adapter = moshi.adapter<Map<String, String>>(type)
                // The not-null assertion throws if the stored JSON decodes to null, for example
                // the literal null.
                adapter.fromJson(jsonString)!!
            }
        }
        set(value) {
            val type = Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                String::class.java
            )
            val adapter = moshi.adapter<Map<String, String>>(type)

            val json = adapter.toJson(value)

            prefs.edit().putString(USER_ATTRIBUTES, json).apply()
        }

    override var sessionAttributes: Map<String, String>
        get() {
            val jsonString = prefs.getStringOrEmpty(SESSION_ATTRIBUTES)
            return if (jsonString.isEmpty()) {
                mutableMapOf()
            } else {

                val type = Types.newParameterizedType(
                    MutableMap::class.java,
                    String::class.java,
                    String::class.java
                )

                val adapter = moshi.adapter<Map<String, String>>(type)

                adapter.fromJson(jsonString)!!
            }
        }
        set(value) {

            // The map that is stored is the cleaner's output, so reading back can return fewer or
            // different entries than were set.
            val cleanedAttributes = sessionAttributeMapCleaner.clean(value)

            val type = Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                String::class.java
            )
            val adapter = moshi.adapter<Map<String, String>>(type)

            val json = adapter.toJson(cleanedAttributes)

            prefs.edit().putString(SESSION_ATTRIBUTES, json).apply()
        }

    override var preFilledForm: PreFilledForm
        get() {
            val jsonString = prefs.getStringOrEmpty(PREFILL_FORM)
            return if (jsonString.isEmpty()) {
                emptyPreFilledForm()
            } else {
                val adapter = moshi.adapter(PreFilledForm::class.java)
                // Unlike contactFormDraft, this throws instead of falling back when the JSON
                // decodes to null.
                adapter.fromJson(jsonString)!!
            }
        }
        set(value) {
            val adapter = moshi.adapter(PreFilledForm::class.java)
            val json = adapter.toJson(value)
            prefs.edit().putString(PREFILL_FORM, json).apply()
        }

    override var beaconConfigOverrides: BeaconConfigOverrides
        get() {
            val jsonString = prefs.getStringOrEmpty(CONFIG_OVERRIDES)
            if (jsonString.isEmpty()) {
                return emptyBeaconConfigOverrides()
            }
            val adapter = moshi.adapter(BeaconConfigOverrides::class.java)
            // Missing or null-decoding JSON both fall back to empty overrides, which the override
            // getters report as true.
            return adapter.fromJson(jsonString) ?: emptyBeaconConfigOverrides()
        }
        set(value) {
            val adapter = moshi.adapter(BeaconConfigOverrides::class.java)
            val json = adapter.toJson(value)
            prefs.edit().putString(CONFIG_OVERRIDES, json).apply()
        }

    override val contactFormOptions: BeaconContactForm
        get() = configWithOverrides.messaging.contactForm

    override val chatConfig: ChatConfig
        get() = configWithOverrides.messaging.chat

    override val displayOptions: Display
        get() = configWithOverrides.display

    override var appId: String
        get() = prefs.getStringOrEmpty(APP_ID)
        set(value) {
            prefs.edit().putString(APP_ID, value).apply()
        }

    /**
     * Uses the raw stored config, not configWithOverrides, so overrides never change the company
     * name.
     */
    override val companyName: String
        get() = config.companyName.orEmpty()

    override var pushToken: String
        get() = prefs.getStringOrEmpty(PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()
        }

    override var suggestionArticles: List<SuggestedArticle>
        get() = prefs.getStringOrEmpty(ARTICLE_SUGGESTION_OVERRIDES).let {
            if (it.isEmpty()) {
                emptyList()
            } else {
                // Decodes with the parameterized List of SuggestedArticle type so each element
                // goes through the registered adapter; null decoding gives an empty list.
                moshi.adapter<List<SuggestedArticle>>(
                    Types.newParameterizedType(List::class.java, SuggestedArticle::class.java)
                ).fromJson(it) ?: emptyList()
            }
        }
        set(value) {
            prefs.edit().putString(ARTICLE_SUGGESTION_OVERRIDES, moshi.adapter(List::class.java).toJson(value)).apply()
        }

    override var beaconSelectedScreen: BeaconScreenSelector
        get() {
            val jsonString = prefs.getStringOrEmpty(BEACON_SCREEN_SELECTOR)

            return if (jsonString.isEmpty()) {
                // With nothing stored, the default selector is returned and nothing is written.
                BeaconScreenSelector.default()
            } else {
                val adapter = moshi.adapter(BeaconScreenSelector::class.java)
                adapter.fromJson(jsonString)!!
            }
        }
        set(value) {
            val adapter = moshi.adapter(BeaconScreenSelector::class.java)
            val json = adapter.toJson(value)
            prefs.edit().putString(BEACON_SCREEN_SELECTOR, json).apply()
        }

    override var contactFormDraft: PreFilledForm
        get() {
            val jsonString = prefs.getStringOrEmpty(SAVED_CONTACT_FORM_DRAFT)
            return if (jsonString.isEmpty()) {
                emptyPreFilledForm()
            } else {
                val adapter = moshi.adapter(PreFilledForm::class.java)
                // Null decoding falls back to an empty form, so a corrupt draft never throws here.
                adapter.fromJson(jsonString) ?: emptyPreFilledForm()
            }
        }
        set(value) {
            val adapter = moshi.adapter(PreFilledForm::class.java)
            val json = adapter.toJson(value)
            prefs.edit().putString(SAVED_CONTACT_FORM_DRAFT, json).apply()
        }

    override var config: BeaconConfig

        get() {
            val jsonString = prefs.getStringOrEmpty(CONFIG)
            return if (jsonString.isEmpty()) {
                // Before any config is saved, or if it decodes to null, readers get
                // invalidBeacon() rather than null.
                invalidBeacon()
            } else {
                val adapter = moshi.adapter(BeaconConfig::class.java)
                adapter.fromJson(jsonString) ?: invalidBeacon()
            }
        }

        set(value) {
            val adapter = moshi.adapter(BeaconConfig::class.java)
            val json = adapter.toJson(value)
            // commit writes synchronously and returns a success flag that is ignored here; every
            // other setter uses apply, which writes to disk in the background.
            prefs.edit().putString(CONFIG, json).commit()
        }

    override val configWithOverrides: BeaconConfig
        get() {
            // Nothing is cached: every call reads and parses both the config and the overrides,
            // then merges them.
            return config.withOverrides(beaconConfigOverrides)
        }

    /**
     * Built from the current stored values on each access, so a copy taken earlier does not see
     * later changes.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(
            name, email, company, jobTitle, avatar, signature, userAttributes
        )

    override fun clear() {
        // Removes every key, including config, overrides, beacon id and app id; commit finishes
        // before setInitialValues runs, so the new install id is not wiped by this clear.
        prefs.edit().clear().commit()
        setInitialValues()
    }

    /**
     * Resets only user-related values; config, overrides, beacon id, app id, logs flag, selected
     * screen, suggestions, showPrefilledCustomFields and shouldIdentifyCustomer remain.
     */
    override fun logout() {
        // An empty email takes the setter's removal path instead of storing an empty string.
        email = ""
        signature = ""
        name = ""
        company = ""
        jobTitle = ""
        avatar = ""
        userAttributes = mutableMapOf()
        // Goes through the sessionAttributes setter, so even the empty map passes through the
        // cleaner.
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = emptyPreFilledForm()
        contactFormDraft = emptyPreFilledForm()
        isVisitor = true
        // Must be emptied before setInitialValues, which creates a new id only when the stored one
        // is empty; after logout the device therefore gets a fresh install id.
        installId = ""
        hasPreviousConversations = false
        setInitialValues()
    }

    override fun clearContactFormDraft() {
        // Stores the JSON of an empty form rather than removing the key; the getter returns an
        // empty form either way.
        contactFormDraft = emptyPreFilledForm()
    }

    override fun clearPrefilledForm() {
        preFilledForm = emptyPreFilledForm()
    }

    override fun clearSessionAttributes() {
        // Stores an empty map's JSON after cleaning, so the key stays present but reads back as
        // empty.
        sessionAttributes = mutableMapOf()
    }
}
