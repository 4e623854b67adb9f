package com.melvinia.beacon

import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

/**
 * What a host app sets before it opens Beacon; each call hands on to the SDK's datastore.
 */
object Beacon {

    /**
     * Resolved on every access, so each call reaches the datastore BeaconInitProvider created.
     * Before that provider has started, any call here throws SDKInitException.
     */
    private val datastore: BeaconDatastore
        get() = BeaconInitProvider.datastore()

    /**
     * Also plants Timber's debug tree the first time logs are found enabled, so the SDK's log lines
     * that follow are printed.
     */
    @JvmStatic
    fun logsEnabled(): Boolean = datastore.logsEnabled.also {
        // Any tree already planted, by the host app or an earlier call, stops a second DebugTree
        // from being added.
        if (it && Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
    }

    @JvmStatic
    fun setLogsEnabled(enabled: Boolean) {
        // This only stores the flag. The debug tree is planted on the next logsEnabled() call that
        // finds it true.
        datastore.logsEnabled = enabled
    }

    @JvmStatic
    fun setBeaconId(beaconId: String) {
        datastore.beaconId = beaconId
    }

    /**
     * A new token is stored as not yet registered, so it is registered again.
     */
    @JvmStatic
    fun setFirebaseCloudMessagingToken(token: String) {
        // Setting the same token again does nothing and keeps its registered flag.
        if (token != datastore.pushToken) {
            datastore.pushToken = token
            datastore.pushTokenRegistered = false
        }
    }

    @JvmStatic
    fun login(email: String, name: String) = datastore.login(email, name)

    @JvmStatic
    fun logout() = datastore.logout()

    @JvmStatic
    fun setUserAttributes(attributes: Map<String, String>) {
        datastore.userAttributes = attributes
    }

    @JvmStatic
    fun addSpecialAttributes(company: String, jobTitle: String, avatar: String) =
        datastore.addSpecialAttributes(company, jobTitle, avatar)

    @JvmStatic
    fun setSessionAttributes(attributes: Map<String, String>) {
        datastore.sessionAttributes = attributes
    }

    @JvmStatic
    fun setPreFilledForm(form: PreFilledForm) {
        datastore.preFilledForm = form
    }

    @JvmStatic
    fun setSuggestedArticles(articles: List<SuggestedArticle>) {
        datastore.suggestionArticles = articles
    }

    @JvmStatic
    fun setConfigOverrides(overrides: BeaconConfigOverrides) {
        datastore.beaconConfigOverrides = overrides
    }
}
