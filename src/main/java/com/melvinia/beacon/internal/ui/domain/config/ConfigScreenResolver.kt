package com.melvinia.beacon.internal.ui.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.articles.BeaconApi
import com.melvinia.beacon.form.HelpAction
import com.melvinia.beacon.navigation.ContactUsNavigator
import com.melvinia.beacon.redux.ViewState
import com.melvinia.beacon.internal.chat.domain.chooser.ChatAvailabilityChecker
import com.melvinia.beacon.internal.ui.common.identity.CustomerIdentifier
import com.melvinia.beacon.model.BeaconScreens

internal class ConfigScreenResolver(
    private val datastore: BeaconDatastore,
    private val repository: BeaconApi,
    private val contactUsNavigator: ContactUsNavigator,
    private val identifyCustomerUseCase: CustomerIdentifier,
    private val chatAgentAvailabilityUseCase: ChatAvailabilityChecker,
) {

    /**
     * Any Throwable from the config fetch, customer identification or the argument casts below
     * becomes ViewState.Failure instead of propagating.
     */
    suspend fun loadConfigAndResolve(): ViewState =
        try {
            // The config is fetched first, so a failed fetch yields Failure even when a chat is
            // already active.
            val config = repository.fetchConfig()
            // An active chat overrides the selected screen, and customer identification is skipped
            // on that path.
            if (contactUsNavigator.isChatActive()) {
                HelpAction.Chat
            } else {
                // Identification runs only for users with an email, and always before any screen
                // is resolved.
                if (datastore.userHasEmail()) {
                    identifyCustomerUseCase.identifyCustomer()
                }
                val screen = datastore.beaconSelectedScreen.screen
                resolveScreen(
                    screen = screen,
                    messagingEnabled = config.messagingEnabled,
                    docsEnabled = config.docsEnabled,
                    chatEnabled = config.messaging.chatEnabled,
                )
            }
        } catch (e: Throwable) {
            ViewState.Failure(e)
        }

    private suspend fun resolveScreen(
        screen: BeaconScreens,
        messagingEnabled: Boolean,
        docsEnabled: Boolean,
        chatEnabled: Boolean,
    ): HelpAction {
        return when (screen) {
            BeaconScreens.SEARCH_SCREEN -> {
                val args = datastore.beaconSelectedScreen.args
                HelpAction.Search(
                    query = args[0] as String
                )
            }
            BeaconScreens.ARTICLE_SCREEN -> {
                val args = datastore.beaconSelectedScreen.args
                HelpAction.Article(
                    articleId = args[0] as String
                )
            }
            BeaconScreens.CONTACT_FORM_SCREEN -> {
                resolveContactState(messagingEnabled)
            }
            BeaconScreens.PREVIOUS_MESSAGES -> {
                HelpAction.PreviousConversations
            }
            BeaconScreens.CHAT -> {
                resolveChatState(messagingEnabled, chatEnabled)
            }
            /**
             * Default Case
             *
             * Decide which initial screen to display depending on whether docs
             * and/or messaging are enabled for the account.
             *
             * If docs are enabled, by default it will display on the Home screen.
             * Otherwise, and if only messaging is enabled we'll choose where to go
             * depending on whether a user has conversations or not.
             *
             * LIVE | DOCS | SCREEN
             *  0   |   0  | HelpAction.Initial
             *  0   |   1  | HelpAction.Home
             *  1   |   0  | HelpAction.PreviousConversations | HelpAction.ContactChooser | HelpAction.ContactUs
             *  1   |   1  | HelpAction.Home
             */
            BeaconScreens.DEFAULT -> {
                if (docsEnabled) {
                     HelpAction.Home
                } else {
                    // Reached only when docs are off, so messaging alone decides the start screen.
                    resolveMessagingState(messagingEnabled, chatEnabled)
                }
            }
        }
    }

    /**
     * Check if a user is able to send messages
     *
     * LIVE | BETA | EMAIL | CONTACT
     *  0  |   0  |   0   |  HelpAction.Initial
     *  0  |   1  |   0   |  HelpAction.Initial
     *  1  |   0  |   0   |  HelpAction.ContactUs
     *  1  |   1  |   0   |  HelpAction.ContactUs
     */
    private fun resolveContactState(isContactAvailable: Boolean): HelpAction =
        when (isContactAvailable) {
            true -> HelpAction.ContactUs
            false -> HelpAction.Initial
        }

    /**
     * If messaging is enabled, checks whether the user has previous conversations.
     *
     * If it has, it will display the previous conversations screen, otherwise
     * the contact chooser when chat is enabled, or the contact screen
     */
    private suspend fun resolveMessagingState(
        messagingEnabled: Boolean,
        chatEnabled: Boolean
    ): HelpAction {
        if (!messagingEnabled) {
            return HelpAction.Initial
        }
        // This check runs before the chat flag, so previous conversations win over ContactChooser
        // and ContactUs.
        if (updatePreviousConversations()) {
            return HelpAction.PreviousConversations
        }
        return if (chatEnabled) HelpAction.ContactChooser else HelpAction.ContactUs
    }

    /**
     * If the user has an email, find out whether they have previous
     * conversations. If so, set the datastore flag and return true
     */
    private suspend fun updatePreviousConversations(): Boolean {
        if (datastore.userHasEmail()) {
            // Without an email no fetch is made and the result is false.
            val numberOfMessages = repository.fetchUnreadCount()
            // A count of zero gives false and leaves hasPreviousConversations unchanged; this
            // method never sets it back to false.
            if (numberOfMessages > 0) {
                datastore.hasPreviousConversations = true
                return true
            }
        }
        return false
    }

    /**
     * Check if a user is able to send chat messages
     *
     * LIVE | CHAT | AVAILABILITY | RESULT
     *  *  |   0  |       *       |  HelpAction.Initial
     *  *  |   1  |       1       |  HelpAction.Chat
     *  0  |   1  |       0       |  HelpAction.Initial
     *  1  |   1  |       0       |  HelpAction.ContactUs
     */
    private suspend fun resolveChatState(
        messagingEnabled: Boolean,
        chatEnabled: Boolean
    ): HelpAction {
        if (!chatEnabled) {
            return HelpAction.Initial
        }

        // Agent availability is checked only when chat is enabled; when unavailable,
        // messagingEnabled picks ContactUs or Initial.
        return if (chatAgentAvailabilityUseCase.isChatAvailable()) {
            HelpAction.Chat
        } else {
            resolveContactState(messagingEnabled)
        }
    }
}
