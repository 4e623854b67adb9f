/*
 * Implements ApiClient by turning each call into a request on uiApiService, always passing the
 * beacon id read from datastore and, for per-user endpoints, an authorization header rebuilt from
 * datastore on every access. Article search and article fetch use awaitResult so the raw response
 * can be handed to the cookie parser before the body is returned. Config, agents and suggestions
 * are fetched by full URLs built from the mutable cdnUrl in the companion. Failures surface as
 * exceptions, except where a 404 is mapped to false or zero.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.cookies.SessionCookieParser
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import java.io.FileNotFoundException
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

/**
 * Keeps no state of its own beyond its collaborators; every request reads datastore again, so a
 * changed email, signature or auth type applies to the next call.
 */
internal class BeaconUiApiClient(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val cookiePersister: SessionCookieParser,
    private val attachmentHelper: AttachmentManager
) : ApiClient {

    ///////////////////////////////////////////////////////////////////////////
    // Network requests: Configs and Authentication
    ///////////////////////////////////////////////////////////////////////////

    private val authHeader: String
        get() {
            // Example: basic auth, email a@b and install id X give "Beacon Email=a@b,DeviceId=X";
            // another auth type with signature S gives "Beacon Email=a@b,Signature=S".
            val email = datastore.email

            // Falls back to the install id whenever the auth type is basic or no signature is
            // stored.
            val signature = when {
                datastore.authType == BeaconAuthType.basic || datastore.signature.isEmpty() -> datastore.installId
                else -> datastore.signature
            }

            // This condition is the exact negation of the one above, so the label always matches
            // the value chosen there; changing one without the other would pair a signature with
            // the DeviceId label or the reverse.
            val sig = when {
                datastore.authType != BeaconAuthType.basic && datastore.signature.isNotEmpty() -> ",Signature="
                else -> ",DeviceId="
            }
            return "Beacon Email=$email$sig$signature"
        }

    /**
     * Only called after an unsuccessful response: a 404 becomes false and any other status is
     * thrown as HttpException, so this never returns true.
     */
    private fun handleNotFound(response: Response<ResponseBody>): Boolean {
        return when (response.code()) {
            404 -> false
            else -> throw HttpException(response)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Network requests: Conversations
    ///////////////////////////////////////////////////////////////////////////

    override suspend fun fetchConversations(page: Int): BeaconConversationsApi {
        // The page number is passed through unchanged, with no check on its range.
        return uiApiService.conversations(authHeader, datastore.beaconId, page)
    }

    override suspend fun fetchConversation(conversationId: String): BeaconConversation {
        return uiApiService.conversation(
            header = authHeader,
            beaconId = datastore.beaconId,
            conversationId = conversationId
        )
    }

    override suspend fun fetchConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi {
        return uiApiService.conversationThreads(
            header = authHeader,
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            page = page
        )
    }

    /**
     * Completes without a value on success; a non-2xx status is thrown as HttpException.
     */
    override suspend fun sendReply(
        conversationId: String,
        message: String,
        attachmentIds: MutableList<String>
    ) {
        val body = BeaconConversationReplyBody(
            text = message,
            attachmentIds = attachmentIds
        )
        val response = uiApiService.sendReply(
            header = authHeader,
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            body = body
        )
        if (response.isSuccessful.not()) {
            throw HttpException(response)
        }
    }

    override suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFieldValues: List<BeaconCustomFieldValue>,
        latestEvents: List<TimelineEvent>,
        sessionAttributes: Map<String, String>
    ): String {
        // Timeline events are converted to their API form before going into the body.
        val events = TimelineEvent.convertTimelineEventListForApi(latestEvents)
        val body = BeaconConversationBody(
            name = formFieldValues.name,
            subject = formFieldValues.subject,
            text = formFieldValues.message,
            fields = customFieldValues,
            attachmentIds = formFieldValues.attachments,
            activity = events,
            sessionAttributes = sessionAttributes
        )
        val response = uiApiService.createConversation(
            header = authHeader,
            beaconId = datastore.beaconId,
            body = body
        )
        if (response.isSuccessful.not()) {
            throw HttpException(response)
        }
        // The server-assigned id of the new conversation comes from this header, not from the
        // body; OkHttp matches header names case-insensitively.
        val location = response.headers().get("Resource-ID")
        // If the header is absent, the !! operator throws NullPointerException rather than
        // HttpException.
        return location!!
    }

    /**
     * The annotation declares FileNotFoundException to Java callers.
     */
    @Throws(FileNotFoundException::class)
    override suspend fun uploadAttachment(attachment: Attachment): String {
        val fileName = attachment.nameWithExtension

        val uri = attachment.toUri()
        // The multipart part is named "file".
        val fileBody = attachmentHelper.createFormPart(uri, fileName, "file")
        val response = uiApiService.uploadAttachment(
            header = authHeader,
            beaconId = datastore.beaconId,
            file = fileBody
        )
        if (response.isSuccessful.not()) {
            throw HttpException(response)
        }

        val resourceId = response.headers().get("Resource-Id")
        // A successful response without this header is still turned into an HttpException, so
        // callers get an id or an exception, never null.
        return resourceId ?: throw HttpException(response)
    }

    override suspend fun downloadAttachment(attachmentId: String): ResponseBody {
        // Sends only the attachment id, with no auth header or beacon id, unlike the thread
        // attachment download below.
        return uiApiService.downloadAttachment(attachmentId)
    }

    override suspend fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String
    ): ResponseBody {
        return uiApiService.downloadThreadAttachment(
            header = authHeader,
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            attachmentId = attachmentId
        )
    }

    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        // The device is identified by the install id, the same value the header uses under the
        // DeviceId label.
        val device = BeaconPushDevice(datastore.installId)
        val response = uiApiService.subscribeToConversation(
            header = authHeader,
            beaconId = datastore.beaconId,
            conversationId = conversationId,
            body = device
        )
        // True on success, false on 404, and any other status throws through handleNotFound.
        return when {
            response.isSuccessful -> true
            else -> handleNotFound(response)
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Network requests: Articles
    ///////////////////////////////////////////////////////////////////////////

    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi {
        // Sent without the auth header; identity for article requests travels through the session
        // cookies stored below.
        val call = uiApiService.search(
            beaconId = datastore.beaconId,
            query = query,
            page = page
        )
        // Result.Error carries a non-2xx response and Result.Exception a network or conversion
        // failure; both are rethrown, and cookies are stored only on success.
        return when (val result = call.awaitResult()) {
            is Result.Ok -> {
                cookiePersister.storeSessionCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    override suspend fun fetchArticle(articleId: String): BeaconArticle {
        val call = uiApiService.article(
            beaconId = datastore.beaconId,
            articleId = articleId
        )
        // Same flow as searchArticles: cookies are stored before the article is returned, and both
        // error cases are rethrown.
        return when (val result = call.awaitResult()) {
            is Result.Ok -> {
                cookiePersister.storeSessionCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    override suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion> {
        val url = String.format(suggestionsUrl, datastore.beaconId)
        val call = uiApiService.suggestions(url)
        // getOrThrow throws on either error case; unlike the article calls, no session cookies are
        // stored here.
        val response = call.awaitResult().getOrThrow()
        return response.items
    }

    ///////////////////////////////////////////////////////////////////////////
    // Network requests: Others
    ///////////////////////////////////////////////////////////////////////////

    override suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus {
        val customerBody = BeaconCustomerBody(
            name = user.name,
            company = user.company,
            jobTitle = user.jobTitle,
            avatar = user.avatar,
            attributes = user.attributes
        )
        val response = uiApiService.identifyCustomer(
            header = authHeader,
            beaconId = datastore.beaconId,
            body = customerBody
        )
        // Only the status is returned; the rest of the response is dropped.
        return response.status
    }

    override suspend fun fetchConversationsCount(): Int {
        val response = uiApiService.conversationsCount(
            header = authHeader,
            beaconId = datastore.beaconId
        )
        // A successful response with no body counts as 0, a 404 also counts as 0, and any other
        // failure throws HttpException.
        return when (response.isSuccessful) {
            true -> response.body()?.count ?: 0
            false -> {
                when (response.code()) {
                    404 -> 0
                    else -> throw HttpException(response)
                }
            }
        }
    }

    override suspend fun registerPushToken(pushToken: String): Boolean {
        // The app id and install id sent here tie the token to this installation.
        val response = uiApiService.registerPushToken(
            header = authHeader,
            beaconId = datastore.beaconId,
            appId = datastore.appId,
            deviceId = datastore.installId,
            body = BeaconPushToken(pushToken)
        )
        // Same mapping as subscribeToConversation: true on success, false on 404, otherwise an
        // exception.
        return when {
            response.isSuccessful -> true
            else -> handleNotFound(response)
        }
    }

    override suspend fun fetchBeaconConfig(): BeaconConfig {
        // The beacon id fills the %s left in baseUrl.
        val url = String.format(baseUrl, datastore.beaconId)
        return uiApiService.beacon(url)
    }

    override suspend fun fetchAgents(): List<BeaconAgent> {
        val url = String.format(agentsUrl, datastore.beaconId)
        // Only the items list is returned; any other fields of the response are dropped.
        return uiApiService.agents(url).items
    }

    override suspend fun fetchCustomFields(): List<BeaconCustomField> {
        // Sent without the auth header, like the other beacon-wide lookups.
        return uiApiService.customFields(
            beaconId = datastore.beaconId
        ).items
    }

    override suspend fun fetchChatToken(name: String): String? {
        // The token may be null and is returned as-is to the caller.
        return uiApiService.chatToken(
            header = authHeader,
            beaconId = datastore.beaconId,
            deviceId = datastore.installId,
            name = name
        ).token
    }

    companion object {
        /**
         * The config CDN; mutable so a run can point it elsewhere, ending with a slash.
         */
        var cdnUrl = "https://beacon-cdn.example/"

        /**
         * These are getters, not stored values, so they read cdnUrl on every access and a changed
         * cdnUrl affects every later request; each keeps one %s for the beacon id.
         */
        private val baseUrl: String get() = "${cdnUrl}v1/%s"
        private val agentsUrl: String get() = "${cdnUrl}v1/%s/agents"
        private val suggestionsUrl: String get() =
            "${cdnUrl}v1/%s/docs/suggestions"
    }
}
