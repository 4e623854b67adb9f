/*
 * Implements ApiClient without any network access. Each call either parses one of the fixed JSON
 * strings in the companion object into the model type the caller expects, or returns a fixed
 * value, and most calls also suspend for 1.5 seconds through simulateLatency. The Moshi instance
 * is the only instance state and every parsing method shares it, while the JSON strings are
 * constants shared by all instances. No request argument, whether page number, id, query or form
 * value, is read anywhere, so repeated calls return equal results. Methods parse either before or
 * after the wait, which decides whether a parse failure surfaces at once or only after the delay.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.form.Attachment
import com.melvinia.beacon.form.FormFieldValues
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import com.squareup.moshi.Moshi
import kotlinx.coroutines.delay
import okhttp3.ResponseBody

/**
 * Offline stand-in for the Beacon API that answers every call with canned JSON after a short delay.
 */
internal class MockBeaconApi : ApiClient {

    /**
     * Built with no extra adapters or factories. Each fetch method asks it for an adapter of its
     * target model type and then parses one companion string with it.
     */
    private val moshi = Moshi.Builder().build()

    /**
     * Keeping the strings in a private companion means they exist once per class, not once per
     * instance, and nothing outside this class can read them.
     */
    private companion object {

        // Holds a single "token" field, read only by fetchChatToken through TokenApi, which
        // returns the value unchanged as a String.
        val tokenJson = """
        {
            "token":"eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIyNlFwdGZNTVM4dHVrNnVPRTBocnpjZnRoYmNJRWpPODNBdTBnUFp0RzdDbHJJeE41eGFvZjFKdllnMjJSV2tldzRTcE1qSFJRRzkyV0JJQ2xGcEFwS2JSeTYvamsxcUNBMFVOelI5UnU2N2N1Lzk2QThlWllna2xHbTl3VjVHejRUcUFXUFZlWUM5cUdZY3VtNEJuUkZGNnFvQUZHRXlwOUJDMXVjV3FoZHhNT0tEZ3AzS0RKRUkzQXpKUmlreENEdzhQZHZDK0ZyK055UzRhK0VYSVBaM1NtRURtY3BReUY4bjBPRHZ3N1Vhekl5UGdmU2srNVRuSUJPNVFwYUZSOUMwN3JEakFiNmE2VXg5RERPS0tYTXdVSXlLdGhkRXpCUUZicEFiUE1kNVJ3MUhqWmxSc0VFRkx3NXdzckJTMlVaK2pNeWxSSzRGNGVxaEN5UHJRYXI3RzdkYTM0RmREeFdNVkJjQ1gxZ09razNIYm15NUpGR3hmS3h0ZVVndjNYK1NrZ3ZLR1ZFY2pKejJVKzNJdEtwODM4eXpjU09aQUZJQnY0a25jekxOM3JwazlOL0dHMktsTmlWT016RjJod0F0QkRMNndNVEQzcXlvUm9hT3NNeHpJUFlzOGw0MFZTOVp5U29PYzBJVEhzd0F1ZVN2TjFBQVk3NmkyNUd1ckNQZzJINjE1UDJyc2hFT2I0NmphaDdSTWF4eWNldlNmVy9ObHB4VmwyemlReXBWeVdId1hQSXpxdG1NZjl4SUptMkpVVzhJdUZvYUVJVVAyc3RTTEpGUFA5S0hzVGxobWI4dlFCV1FGcU1wcnBPSE5FUytNSUVzNlhHc3U5MHZhamozdU02L3l2dG9sUit1Nkx1LzJraWRQV2VEckR5bDQzMkVWZkVnUkpFNFFweDI0VjFycU44ZWR0YUVKK2hVTXhUMzlQZVkzMERGSU1RdXU0Kytjd3p1eTZuZXl4WGRFdVZWay8wQTBqalBCUW5lVlNnRks6Vm9KbE1RL3Rla0Jna1dOYyIsImlzcyI6ImJlYWNvbi1hcGkiLCJleHAiOjE1NTY3MTgxMDAsImlhdCI6MTU1NjcxNDUwMCwianRpIjoiOWU0MzczNmUtNjliNi00MWNkLWJiYTctN2U2MWUwZDcyMDc2In0.kJ1C4kE9EJfc6NCOIMgOSlkUj1Fn9V9-G5qBT_PA7uw"
        }
        """

        // Parsed by fetchBeaconConfig. The JSON sets docsEnabled, messagingEnabled, chatEnabled,
        // allowAttachments and customFieldsEnabled to true, and sets showName and showSubject to
        // false.
        val configJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true,
                    "showGetInTouch":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        // fetchArticle returns this single article for any articleId. The "text" field carries an
        // HTML body, and "related" lists two entries, each with id, name and url.
        val articleJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Sample Desk",
                        "url":"http://docs.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.example/article/229-multiple-docs-sites"
            }
        """

        // Five suggestions in one line. The three of type "article" carry id, name and url inside
        // "suggestion", while the two of type "link" carry only url and text, so the two kinds use
        // different keys under the same field.
        val articleSuggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://kb.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://kb.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://kb.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://company.example","text":"Sample Desk"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        // Only two items are present, but paging reports page 1 of 4 with count 75 at pageSize 20.
        // Since 75 / 20 rounds up to 4, the paging block agrees with itself. The same result is
        // returned for every query and page.
        val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Sample Desk conversations via your email client...",
                 "url":"http://docs.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Sample Desk",
                 "preview":"A mailbox in Sample Desk is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        // Two conversations, both with id 1234 and threadCount 5. The paging count of 75 matches
        // conversationsCountJson, so a counter and this list agree. The blank lines before the
        // closing quotes are only whitespace after the final brace, which the JSON reader skips.
        val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Sam Carter",
                        "initials": "SC",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Robin Hale",
                        "initials": "RH",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Robin Hale",
                      "initials":"RH",
                      "image":"https://cdn.example/users/120359.49685.png"
                    },
                    {
                      "name":"Kim Porter",
                      "initials":"KP",
                      "image":"https://cdn.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Sam Carter",
                        "initials": "SC",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Robin Hale",
                        "initials": "RH",
                        "image": "https://avatars.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Robin Hale",
                      "initials":"RH",
                      "image":"https://cdn.example/users/120359.49685.png"
                    },
                    {
                      "name":"Kim Porter",
                      "initials":"KP",
                      "image":"https://cdn.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        // Three message threads, ordered newest first by createdAt (09:19:16, then 09:16:11, then
        // 08:59:46). All have createdBy type "self", customerViewed false and empty attachments.
        // Paging says page 3 of 4 at pageSize 10 with count 32, and 32 / 10 rounds up to 4.
        val threadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Casey",
                    "initials": "C",
                    "image": "https://cdn.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Casey",
                    "initials": "C",
                    "image": "https://cdn.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Casey",
                    "initials": "C",
                    "image": "https://cdn.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        // A single conversation whose threads are nested under "threads", with their own items and
        // paging block. threadsJson, by contrast, is the paged list alone. Each of the two threads
        // lists one entry under "uploadAttachmentStates".
        val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Robin Hale",
              "initials":"RH",
              "image":"https://media.example/users/1.1.jpg"
            },
            {
              "name":"Kim Porter",
              "initials":"KP",
              "image":"https://media.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Robin Hale",
                      "initials": "RH",
                      "image": "https://avatars.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Jo Bennett",
                      "initials": "JB",
                      "image": "https://cdn.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        // Five agents, each with only name, initials and image. fetchAgents returns them in this
        // order.
        val agentsJson = """
        {
            "items": [
                {
                    "name": "Taylor Reed",
                    "initials": "TR",
                    "image": "https://avatars.example/users/4338.494.jpg"
                },
                {
                    "name": "Morgan Blake",
                    "initials": "MB",
                    "image": "https://avatars.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://avatars.example/users/4351.538.jpg"
                },
                {
                    "name": "Drew Ellis",
                    "initials": "DE",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Avery Lane",
                    "initials": "AL",
                    "image": "https://avatars.example/users/4351.538.jpg"
                }
            ]
        }
        """

        // Two fields. Id 5 is an optional singleline field with empty options, and id 2 is a
        // required dropdown with options 1 and 5. Option ids are numbered apart from field ids,
        // which is why 5 appears as both.
        val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        // Holds only the count, 75. fetchConversationsCount reads it.
        val conversationsCountJson = """
            {
                "count" : 75
            }
            """
    }

    /**
     * The page argument is ignored, so every page gets the same page-1 data. Inside with(moshi),
     * adapter() resolves on moshi, and the block's last expression becomes the result, so the
     * inferred return type is the non-null BeaconConversationsApi. Parsing happens before the
     * delay, so a malformed string throws at once with no wait.
     */
    override suspend fun fetchConversations(page: Int) = with(moshi) {
        val adapter = adapter(BeaconConversationsApi::class.java)
        val conversations = adapter
            .fromJson(conversationsJson)
        simulateLatency()
        // fromJson yields a nullable value. !! turns a null result into a NullPointerException
        // rather than handing null to callers.
        conversations!!
    }

    /**
     * The attachment is never read, so every upload yields the same id string after the 1.5 second
     * wait.
     */
    override suspend fun uploadAttachment(attachment: Attachment): String {
        simulateLatency()
        return "MOCK_ATTACHMENT_ID"
    }

    /**
     * All four arguments are ignored. Every call waits and then returns the same conversation id,
     * no matter what form values, custom fields, events or session attributes were passed.
     */
    override suspend fun createConversation(
        formFieldValues: FormFieldValues,
        customFieldValues: List<BeaconCustomFieldValue>,
        latestEvents: List<TimelineEvent>,
        sessionAttributes: Map<String, String>
    ): String {
        simulateLatency()
        return "MOCK_CONVO_ID"
    }

    /**
     * Returns UPDATED for any user, after the wait.
     */
    override suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus {
        simulateLatency()
        return BeaconCustomerStatus.UPDATED
    }

    /**
     * Neither query nor page is used, so every search returns the same two results with the same
     * paging block.
     */
    override suspend fun searchArticles(
        query: String,
        page: Int
    ): BeaconArticleSearchApi {
        return with(moshi) {
            val adapter = adapter(BeaconArticleSearchApi::class.java)
            val results = adapter.fromJson(articleSearchJson)
            simulateLatency()
            results!!
        }
    }

    /**
     * Not an override of ApiClient. It only waits and then returns Unit, discarding the id, path
     * and tags.
     */
    suspend fun updateTags(conversationId: String, path: String, tags: List<String>) {
        simulateLatency()
    }

    override suspend fun downloadThreadAttachment(conversationId: String, attachmentId: String): ResponseBody {
        simulateLatency()
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Any articleId gives the same parsed article. As in fetchConversations, the parse runs before
     * the delay and !! turns a null parse into an exception.
     */
    override suspend fun fetchArticle(articleId: String) =
        with(moshi) {
            val adapter = adapter(BeaconArticle::class.java)
            val article = adapter
                .fromJson(articleJson)
            simulateLatency()
            article!!
        }

    /**
     * ?. followed by !! means either a null parse result or a null items list ends in a
     * NullPointerException. When both are present, the five parsed suggestions are returned in
     * their JSON order.
     */
    override suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion> {
        val suggestions = moshi.adapter(BeaconArticlesSuggestionsApi::class.java).fromJson(articleSuggestionsJson)
        simulateLatency()
        return suggestions?.items!!
    }

    /**
     * conversationId and page are ignored, so every request gets the same third page of three
     * threads.
     */
    override suspend fun fetchConversationThreads(conversationId: String, page: Int) = with(moshi) {
        val adapter = adapter(BeaconConversationThreadsApi::class.java)
        val threads = adapter.fromJson(threadsJson)
        simulateLatency()
        threads!!
    }

    /**
     * also runs the delay and then yields its receiver, so the function returns true after 1.5
     * seconds. The return type is inferred as Boolean.
     */
    suspend fun markAsRead(conversationId: String) = true.also { simulateLatency() }

    /**
     * Here the delay comes before the parse, so a parse failure surfaces only after the full wait.
     */
    override suspend fun fetchBeaconConfig(): BeaconConfig {
        simulateLatency()
        return moshi.adapter(BeaconConfig::class.java).fromJson(configJson)!!
    }

    /**
     * Unlike the other calls this one never waits for simulated latency, so it returns right after
     * parsing; the name is ignored and every customer shares the same token.
     */
    override suspend fun fetchChatToken(name: String): String {
        // with(moshi) scopes the adapter lookup, and api stays nullable because nothing here
        // forces it non-null.
        val api = with(moshi) {
            adapter(TokenApi::class.java).fromJson(tokenJson)
        }
        // Rather than throwing like the !! calls elsewhere, a null parse result falls back to the
        // literal "N/A".
        return api?.token ?: "N/A"
    }

    /**
     * Always yields 75, the value in conversationsCountJson. A null parse throws at countApi!!
     * before count is read.
     */
    override suspend fun fetchConversationsCount() = with(moshi) {
        val adapter = adapter(BeaconConversationsCountApi::class.java)
        val countApi = adapter.fromJson(conversationsCountJson)
        simulateLatency()
        countApi!!.count
    }

    /**
     * Like markAsRead, this waits and then returns true for any attachmentId.
     */
    suspend fun removeAttachment(attachmentId: String) = true.also { simulateLatency() }

    /**
     * The wait comes first, then the two fields are parsed and returned in order: id 5, then id 2.
     * ?.items!! throws if either the wrapper or its list is null.
     */
    override suspend fun fetchCustomFields(): List<BeaconCustomField> {
        simulateLatency()
        return moshi.adapter(BeaconCustomFieldApi::class.java).fromJson(customFieldsJson)?.items!!
    }

    override suspend fun downloadAttachment(attachmentId: String): ResponseBody {
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * The wait comes first, and then the five agents are returned in JSON order. A null wrapper or
     * null items list throws a NullPointerException.
     */
    override suspend fun fetchAgents(): List<BeaconAgent> {
        simulateLatency()
        return moshi.adapter(BeaconAgentsApi::class.java).fromJson(agentsJson)?.items!!
    }

    /**
     * Every conversationId yields the same conversation with id 1234 and two nested threads. The
     * parse runs before the wait.
     */
    override suspend fun fetchConversation(conversationId: String) = with(moshi) {
        val adapter = adapter(BeaconConversation::class.java)
        val conversation = adapter.fromJson(conversationJson)
        simulateLatency()
        conversation!!
    }

    /**
     * Waits and returns Unit. The message and the attachment id list are never read, so the
     * mutable list is left as passed.
     */
    override suspend fun sendReply(conversationId: String, message: String, attachmentIds: MutableList<String>) {
        simulateLatency()
    }

    /**
     * Returns true after the wait for any conversationId.
     */
    override suspend fun subscribeToConversation(conversationId: String) = true.also { simulateLatency() }

    /**
     * Returns true after the wait for any push token.
     */
    override suspend fun registerPushToken(pushToken: String) = true.also { simulateLatency() }

    /**
     * delay(1500) suspends the calling coroutine for 1500 ms without blocking its thread. If the
     * coroutine is cancelled during the wait, delay throws CancellationException, so the caller's
     * steps after this call never run.
     */
    private suspend fun simulateLatency() = delay(1500)
}
