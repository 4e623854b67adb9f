/*
 * Supplies the user-facing text for the Beacon UI from one object. At construction it reads the
 * datastore's config with overrides and keeps its labels only when that config is valid; otherwise
 * the initial Labels() instance stays. Methods in the first region pass a configured label, a
 * string resource id and a literal fallback to resolveLabel, which picks one of the three. The
 * other regions read string resources directly through the held Context. setLabels can swap the
 * labels at any time, and the label-backed getters read the current labels on every call, so no
 * text is cached here.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import androidx.annotation.StringRes
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.ui.extensions.formatName
import com.melvinia.beacon.ui.R
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * Needs a Context for every text lookup; the datastore is only read during construction and is not
 * kept as a field.
 */
internal class BeaconStrings(private val context: Context, datastore: BeaconDatastore) {

    /**
     * Replaced wholesale by setLabels; the label-backed methods read it on each call, so a swap is
     * seen by the next call and not by text already returned.
     */
    private var labels: Labels = Labels()

    init {
        // The config is read once here; later changes in the datastore reach this object only if
        // new labels are passed to setLabels.
        val response = datastore.configWithOverrides
        // With an invalid config the initial Labels() instance stays, and each label-backed method
        // resolves from its string resource, that instance's fields or its literal.
        if (response.isValid) {
            // Goes through setLabels, the same path that later replacements use.
            setLabels(response.labels)
        }
    }

    // ------------------------------------------------------------------------------------- //
    // region Labels + Fallbacks
    // ------------------------------------------------------------------------------------- //

    fun addReply(): String {
        // Each method in this region hands resolveLabel a configured label, a resource id and a
        // literal fallback; the label and the literal are only reached when the resource text is
        // blank, so editing a literal here changes nothing while its resource has text.
        return resolveLabel(labels.addReply, R.string.hs_beacon_reply, "Add a reply")
    }

    fun addYourMessageHint(): String {
        return resolveLabel(
            labels.addYourMessageHere, R.string.hs_beacon_add_your_message_here, "Add your message here..."
        )
    }

    fun answers(): String {
        return resolveLabel(labels.answer, R.string.hs_beacon_answers, "Answers")
    }

    fun attachmentErrorText(): String {
        return resolveLabel(
            labels.attachmentErrorText,
            R.string.hs_beacon_sorry_attachment_failed,
            "There was a problem uploading your attachment. Please try again in a moment."
        )
    }

    fun attachmentSizeError(): String {
        return resolveLabel(
            labels.attachmentSizeErrorText,
            R.string.hs_beacon_message_error_attachment_too_large,
            "Attachments may be no larger than 10MB"
        )
    }

    /**
     * Unlike its neighbours, reads the resource directly, so neither the configured labels nor a
     * literal fallback can change the home title.
     */
    fun homeTitle(): String {
        return context.getString(R.string.hs_beacon_home_title)
    }

    fun attachFile(): String {
        return resolveLabel(labels.attachAFile, R.string.hs_beacon_add_attachment, "Attach a file")
    }

    fun getInTouch(): String {
        return resolveLabel(labels.getInTouch, R.string.hs_beacon_get_in_touch, "Get in touch")
    }

    fun howCanWeHelp(): String {
        return resolveLabel(labels.howCanWeHelp, R.string.hs_beacon_what_help_with, "How can we help?")
    }

    fun lastUpdated(): String {
        return resolveLabel(labels.lastUpdated, R.string.hs_beacon_last_updated, "Last updated ")
    }

    fun messageLabel(): String {
        // Shares its literal fallback with howCanWeHelp but reads a different label field and
        // resource, so the two methods can return different text.
        return resolveLabel(labels.messageLabel, R.string.hs_beacon_message, "How can we help?")
    }

    fun messageButton(): String {
        return resolveLabel(labels.messageButtonLabel, R.string.hs_beacon_message_button, "Message")
    }

    fun messageConfirmationText(): String {
        return resolveLabel(
            labels.messageConfirmationText,
            R.string.hs_beacon_estimated_usually_response,
            "You'll receive an email reply within a few hours."
        )
    }

    fun minimizeChat(): String {
        return resolveLabel(labels.beaconButtonChatMinimize, R.string.hs_beacon_chat_minimize, "Minimize chat")
    }

    fun nameLabel(): String {
        return resolveLabel(labels.nameLabel, R.string.hs_beacon_name, "Name")
    }

    fun previousMessages(): String {
        return resolveLabel(labels.previousMessages, R.string.hs_beacon_previous_messages, "Previous messages")
    }

    fun sendLabel(): String {
        return resolveLabel(labels.messageSubmitLabel, R.string.hs_beacon_send, "Send")
    }

    fun sendAMessage(): String {
        return resolveLabel(labels.sendAMessage, R.string.hs_beacon_send_a_message_title, "Send a message")
    }

    fun sendMessage(): String {
        return resolveLabel(labels.sendMessage, R.string.hs_beacon_send_message, "Send message")
    }

    fun responseTime(): String {
        return resolveLabel(
            labels.responseTime, R.string.hs_beacon_respond_within_hours, "We usually respond in a few hours"
        )
    }

    fun noTimeToWaitAround(): String {
        return resolveLabel(
            labels.noTimeToWaitAround,
            R.string.hs_beacon_no_time_to_wait_around,
            "No time to wait around? We usually respond within a few hours"
        )
    }

    fun viewAndUpdateMessage(): String {
        return resolveLabel(
            labels.viewAndUpdateMessage, R.string.hs_beacon_view_and_update, "You can view and update your message in"
        )
    }

    // Chat Button + Heading
    fun chatButtonLabel(): String {
        // The chat methods below follow the same three-step resolution and take no arguments, so
        // their text is fixed for a given labels instance and resource configuration.
        return resolveLabel(labels.chatButtonLabel, R.string.hs_beacon_chat_button, "Chat")
    }

    fun chatButtonDescription(): String {
        return resolveLabel(
            labels.chatButtonDescription, R.string.hs_beacon_chat_button_description, "Talk to our team in real-time"
        )
    }

    fun chatHeadingTitle(): String {
        return resolveLabel(labels.chatHeadingTitle, R.string.hs_beacon_chat_heading, "Chat with our team")
    }

    fun chatHeadingSublabel(): String {
        return resolveLabel(labels.chatHeadingSublabel, R.string.hs_beacon_chat_heading_sublabel, "We’ll be with you soon")
    }


    fun emailValidationMessage(): String {
        return resolveLabel(labels.emailValidationLabel, R.string.hs_beacon_email_not_valid, "Please use a valid email address")
    }

    /**
     * The generic required-field text; onCustomFieldsRequired instead builds its message from a
     * resource that takes the field name.
     */
    fun customFieldsValidationText(): String {
        return resolveLabel(labels.customFieldsValidationLabel, R.string.hs_beacon_error_field_required, "Field required")
    }

    fun waitingForAnAnswerLabel(): String {
        return resolveLabel(labels.waitingForAnAnswer, R.string.hs_beacon_waiting_answer, "Waiting for an answer")
    }

    fun continueEditing(): String {
        return resolveLabel(labels.continueEditing, R.string.hs_beacon_continue_writing, "Continue writing…")
    }

    fun weAreOnItLabel(): String {
        return resolveLabel(labels.weAreOnIt, R.string.hs_beacon_we_are_on_it, "We're on it!")
    }

    fun you(): String {
        return resolveLabel(labels.you, R.string.hs_beacon_you, "You")
    }

    fun emailAddress(): String {
        return resolveLabel(labels.emailLabel, R.string.hs_beacon_email_address, "Email address")
    }

    // END CHAT
    fun endChatLabel(): String {
        return resolveLabel(labels.endChat, R.string.hs_beacon_chat_end, "End chat")
    }

    fun subject(): String {
        return resolveLabel(labels.subjectLabel, R.string.hs_beacon_subject, "Subject")
    }

    // Help Articles + Search
    fun noMatchingSearchResults(): String {
        // Uses the same resource id as noArticlesFoundText, so whenever that resource has text
        // both methods return the same string; their differing label fields and literals only
        // matter when it is blank.
        return resolveLabel(
            labels.nothingFound, R.string.hs_beacon_nothing_found, "Hmm…"
        )
    }

    fun relatedArticles(): String {
        return resolveLabel(
            labels.relatedArticles, R.string.hs_beacon_related_articles, "Related Articles"
        )
    }

    fun search(): String {
        return resolveLabel(
            labels.searchLabel, R.string.hs_beacon_search, "Search"
        )
    }

    fun suggestedForYou(): String {
        return resolveLabel(
            labels.suggestedForYou, R.string.hs_beacon_suggested_for_you, "Suggested for you"
        )
    }

    fun articleSearchErrorText(): String {
        return resolveLabel(
            labels.docsArticleErrorText, R.string.hs_beacon_error_article, "There was a problem retrieving this article. Please double-check your internet connection and try again."
        )
    }

    fun tryBroaderTerm(): String {
        return resolveLabel(
            labels.tryBroaderTerm, R.string.hs_beacon_article_search_empty_try_broader_term, "Try searching a broader term, or"
        )
    }

    fun tryAgainLabel(): String {
        return resolveLabel(labels.tryAgain, R.string.hs_beacon_try_again, "Try again")
    }

    fun noArticlesFoundText(): String {
        return resolveLabel(
            labels.docsSearchEmptyText, R.string.hs_beacon_nothing_found, "We couldn't find any articles that match your search."
        )
    }

    // Chatbot
    fun chatbotGreet(): String {
        // The chatbot texts below are plain lookups with no arguments, unlike
        // chatbotAgentDisconnectedMessage, which inserts a name.
        return resolveLabel(
            labels.chatbotGreet, R.string.hs_beacon_chat_bot_greet, "Hi there! You can begin by asking your question below. Someone will be with you shortly."
        )
    }

    fun chatbotPromptEmail(): String {
        return resolveLabel(
            labels.chatbotPromptEmail, R.string.hs_beacon_chat_bot_email_prompt, "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages."
        )
    }

    fun chatbotConfirmMessage(): String {
        return resolveLabel(
            labels.chatbotConfirmationMessage, R.string.hs_beacon_chat_bot_confirm_message, "Thanks! Someone from our team will jump into the chat soon."
        )
    }

    fun chatbotInactivityPrompt(): String {
        return resolveLabel(
            labels.chatbotInactivityPrompt, R.string.hs_beacon_chat_bot_inactivity_prompt, "Since the chat has gone idle, I'll end this chat in a few minutes."
        )
    }

    fun chatbotName(): String {
        return resolveLabel(
            labels.chatbotName, R.string.hs_beacon_chat_bot_name, "Help Bot"
        )
    }

    fun chatbotGenericErrorMessage(): String {
        return resolveLabel(
            labels.chatbotGenericErrorMessage, R.string.hs_beacon_chat_bot_generic_error, "Something went wrong sending your message, please try again in a few minutes."
        )
    }

    fun chatbotAgentDisconnectedMessage(name: String): String {
        // formatName is applied to the configured label and to the literal before resolveLabel
        // chooses, so the name is already in whichever of those two wins; the resource text is
        // fetched by id with no format arguments and returned as it is. The two literal pieces are
        // joined before formatName runs on the whole.
        return resolveLabel(
            labels.chatbotAgentDisconnectedMessage.formatName(name), R.string.hs_beacon_chat_bot_agent_disconnected_message, ("{{ name }} has disconnected from the chat. It’s possible they lost their internet connection, " + "so I’m looking for someone else to take over. Sorry for the delay!").formatName(name)
        )
    }

    // Chat End Callouts
    fun getChatEndCallOutHeaderSuccess(): String {
        // Success and unassigned variants read separate labels and resources, so each end-of-chat
        // outcome can be configured on its own.
        return resolveLabel(
            labels.chatEndCalloutHeading, R.string.hs_beacon_chat_end_chat_header_success, "All done!"
        )
    }

    fun getChatEndCallOutHeaderUnassigned(): String {
        return resolveLabel(
            labels.chatEndUnassignedCalloutHeading, R.string.hs_beacon_chat_end_chat_unassigned_header, "Sorry about that"
        )
    }

    fun getChatEndCallOutDescriptionSuccess(): String {
        return resolveLabel(
            labels.chatEndCalloutMessage, R.string.hs_beacon_chat_end_chat_description_success, "A copy of this conversation will land in your inbox shortly"
        )
    }

    fun getChatEndCallOutDescriptionUnassigned(): String {
        return resolveLabel(
            labels.chatEndUnassignedCalloutMessage, R.string.hs_beacon_chat_end_chat_description_unassigned, "It looks like nobody made it to your chat. We'll send you an email response as soon as possible."
        )
    }

    fun getChatEndCallOutLink(): String {
        return resolveLabel(
            labels.chatEndCalloutLink, R.string.hs_beacon_chat_end_call_out_link, "Return home"
        )
    }

    fun getChatEndWaitingMessage(): String {
        return resolveLabel(
            labels.chatEndWaitingCustomerMessage, R.string.hs_beacon_chat_end_waiting_message, "Your question has been added to our email queue and we'll get back to you shortly."
        )
    }

    // Customer Stuff
    fun getChatReceivedMessage(): String {
        // The literal keeps a trailing space, as does the one in lastUpdated, so text appended
        // right after it stays separated.
        return resolveLabel(
            labels.received, R.string.hs_beacon_received, "Received. "
        )
    }

    fun getJustNow(): String {
        return resolveLabel(
            labels.justNow, R.string.hs_beacon_just_now, "Just Now"
        )
    }

    fun getChatConnected(name: String): String {
        // Same order as chatbotAgentDisconnectedMessage: the name goes into the label and the
        // literal first, and the resource text is returned unformatted when it has content.
        return resolveLabel(
            labels.chatConnected.formatName(name), R.string.hs_beacon_chat_connected, "Connected to {{ name }}".formatName(name)
        )
    }

    fun getChatEnded(name: String): String {
        return resolveLabel(
            labels.chatEnded.formatName(name), R.string.hs_beacon_chat_ended, "{{ name }} ended the chat".formatName(name)
        )
    }

    // endregion Labels + Fallbacks

    // ------------------------------------------------------------------------------------- //
    // region Android Strings Resources
    // ------------------------------------------------------------------------------------- //

    fun onChatMessageFailedMessage(): String {
        // Methods from here on read string resources only; labels and setLabels have no effect on
        // them, and there is no literal fallback.
        return context.getString(R.string.hs_beacon_chat_message_failed)
    }

    fun replySentMessage(): String {
        return context.getString(R.string.hs_beacon_reply_sent)
    }

    fun onMaxAttachmentsReachedMessage(): String {
        return context.getString(R.string.hs_beacon_chat_max_attachments_reached)
    }

    fun viewConversation(): String {
        return context.getString(R.string.hs_beacon_chat_view_conversation)
    }

    fun onApiRequestThrowable(exception: Throwable): String {
        // Branch order matters: SocketTimeoutException is itself an IOException, so testing it
        // first is what gives timeouts their own message, and with the IOException branch first a
        // timeout would show the network text. Retrofit's HttpException is not an IOException, so
        // its branch is reached regardless of that order; any other Throwable gets the
        // unknown-error text.
        return when (exception) {
            is SocketTimeoutException -> context.getString(R.string.hs_beacon_error_timeout)
            is IOException -> context.getString(R.string.hs_beacon_error_network)
            is HttpException -> context.getString(R.string.hs_beacon_error_server)
            else -> context.getString(R.string.hs_beacon_error_unknown)
        }
    }

    fun onLoadingMoreError(): String {
        return context.getString(R.string.hs_beacon_error_loading_more)
    }

    fun onAttachmentUploadError(filename: String): String {
        // The filename is passed as a format argument, so the resource text decides where it
        // appears.
        return context.getString(R.string.hs_beacon_message_error_uploading_attachment, filename)
    }

    fun attachmentDownloadingMessage(filename: String): String {
        // Same format-argument pattern as onAttachmentUploadError, with a different resource.
        return context.getString(R.string.hs_beacon_attachment_downloading_please_wait, filename)
    }

    // ------------------------------------------------------------------------------------- //
    // region Message/Chat Screens
    // ------------------------------------------------------------------------------------- //
    fun getNoPreviousMessagesFound(): String {
        return context.getString(R.string.hs_beacon_message_error_no_previous_messages_found)
    }

    fun getAttachmentsSectionTitle(totalAttachments: Int): String {
        // The count goes in as a format argument; the resource text decides how it is shown.
        return context.getString(R.string.hs_beacon_message_attachments_section_title, totalAttachments)
    }

    fun getChatEmailHint(): String {
        return context.getString(R.string.hs_beacon_chat_email_hint)
    }

    fun getChatEndChatDialogHeader(): String {
        return context.getString(R.string.hs_beacon_chat_end_chat_dialog_header)
    }

    fun getContinueToResourceName(): String {
        return context.getString(R.string.hs_beacon_continue_to)
    }

    fun onCustomFieldsRequired(fieldName: String): String {
        // fieldName is passed as a format argument to the resource.
        return context.getString(R.string.hs_beacon_custom_fields_required, fieldName)
    }

    fun getDiscard(): String {
        return context.getString(R.string.hs_beacon_discard)
    }

    fun onInvalidExtension(ext: String): String {
        // Reads a different resource from getInvalidAttachmentExtensionMessage, though both take
        // the extension as a format argument; which text a screen shows depends on the method it
        // calls.
        return context.getString(R.string.hs_beacon_chat_attachment_invalid_extension_error, ext)
    }

    fun getChatDownloadError(): String {
        return context.getString(R.string.hs_beacon_chat_download_error)
    }

    fun getDownloadingImageAttachmentFailed(): String {
        return context.getString(R.string.hs_beacon_chat_downloading_image_attachment_failed)
    }

    fun getDownloadingImageAttachment(): String {
        return context.getString(R.string.hs_beacon_chat_downloading_image_attachment)
    }

    fun getTapToRetry(): String {
        return context.getString(R.string.hs_beacon_chat_tap_to_retry)
    }

    fun getAttachmentImageDownload(): String {
        return context.getString(R.string.hs_beacon_chat_attachment_image_download)
    }

    fun getAttachmentUploadError(): String {
        return context.getString(R.string.hs_beacon_chat_attachment_upload_error)
    }

    fun getCustomFieldSelectOption(): String {
        return context.getString(R.string.hs_beacon_customfield_select_option)
    }

    fun getCustomFieldDropdownLeaveBlank(): String {
        return context.getString(R.string.hs_beacon_customfield_dropdown_leave_blank)
    }

    fun getConfigError(): String {
        return context.getString(R.string.hs_beacon_error_config)
    }

    fun getInvalidAttachmentExtensionMessage(ext: String): String {
        return context.getString(R.string.hs_beacon_message_error_invalid_attachment_extension, ext)
    }

    fun getTooManyFilesMessage(): String {
        return context.getString(R.string.hs_beacon_message_error_too_many_files)
    }

    fun getArticleNotFoundError(): String {
        return context.getString(R.string.hs_beacon_error_article_not_found)
    }

    fun getOpenActivityNotFoundMessage(): String {
        return context.getString(R.string.hs_beacon_error_open_activity_not_found)
    }

    fun getOpenUnknownError(): String {
        return context.getString(R.string.hs_beacon_error_open_unknown)
    }

    fun getPreviousConversationsEmailConfirmationMessage(): String {
        return context.getString(R.string.hs_beacon_confirm_email_address_to_view_conversations)
    }

    /**
     * A fixed resource title, unlike getChatEnded, which resolves a label and inserts a name.
     */
    fun getChatEndedTitle(): String {
        return context.getString(R.string.hs_beacon_chat_ended_title)
    }

    fun chatAgentTyping(): String {
        return context.getString(R.string.hs_beacon_chat_agent_typing)
    }


    // endregion Message/Chat Screens

    // ------------------------------------------------------------------------------------- //
    // region Notification Strings
    // ------------------------------------------------------------------------------------- //

    fun getMarkAsReadActionLabel(): String {
        // Notification action labels and channel values come straight from resources, so
        // configured labels never change them.
        return context.getString(R.string.hs_beacon_notification_mark_as_read_action_label)
    }

    fun getReplyActionLabel(): String {
        return context.getString(R.string.hs_beacon_notification_reply_action_label)
    }

    fun getAgentRepliedDefaultTitle(): String {
        return context.getString(R.string.hs_beacon_chat_notification_agent_replied_default_title)
    }

    fun getDefaultAgentName(): String {
        return context.getString(R.string.hs_beacon_chat_notification_default_agent_name)
    }

    fun getInactivityTitle(): String {
        return context.getString(R.string.hs_beacon_chat_notification_inactivity_title)
    }

    fun getChatChannelId(): String {
        // Reads the same resource id as getChatNotificationChannelId, so the two methods always
        // return equal strings; getNotificationChannelId reads a separate id.
        return context.getString(R.string.hs_beacon_chat_notification_channel_id)
    }

    fun getChatNotificationChannelId(): String {
        return context.getString(R.string.hs_beacon_chat_notification_channel_id)
    }

    fun getNotificationChannelId(): String {
        return context.getString(R.string.hs_beacon_notification_channel_id)
    }

    fun getNotificationChannelName(): String {
        return context.getString(R.string.hs_beacon_notification_channel_name)
    }

    fun getNotificationDefaultUsersName(): String {
        return context.getString(R.string.hs_beacon_notification_default_users_name)
    }

    /**
     * The new object replaces the old one entirely rather than merging fields, so a label that is
     * blank in it falls back to the resource or literal even if the previous labels had a value.
     */
    fun setLabels(labels: Labels) {
        this.labels = labels
    }

    // ------------------------------------------------------------------------------------- //
    // region Utils
    // ------------------------------------------------------------------------------------- //

    // A non-blank string resource wins; otherwise the configured label, then the built-in default.
    private fun resolveLabel(labelText: String?, @StringRes defaultString: Int, finalDefault: String): String {
        // Looked up on every call, so the text follows the Context's current resources rather than
        // a value captured at construction.
        val baseLabel = context.getString(defaultString)
        if (baseLabel.isNullOrBlank()) {
            // A label made only of whitespace counts as missing; a configured label of a single
            // space, for example, yields finalDefault.
            return if (labelText.isNullOrBlank()) finalDefault else labelText
        }
        return baseLabel
    }

// endregion Utils
}
