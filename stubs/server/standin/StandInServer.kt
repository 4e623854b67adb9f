// Stand-in for the servers the SDK talks to and that can't be had here: the Beacon API with its docs
// endpoints, the config CDN, the chat API and (in PusherSocket) the Pusher socket. Written from the
// SDK's Retrofit interfaces, models and callers. State lives in memory, seeded from data.json.
package standin

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

typealias Json = MutableMap<String, Any?>

class StandInServer(dataFile: File = File(System.getProperty("standin.data", "stubs/server/data.json"))) {

    class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
        val auth get() = headers["authorization"].orEmpty()
    }

    class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray)

    class StoredFile(val name: String, val mime: String, val bytes: ByteArray)

    private val data = normalize(json.fromJson(dataFile.readText())) as Json
    private val beacon = data["beacon"] as Json
    private val articles = data["articles"] as List<Json>
    private val agents = data["agents"] as List<Json>
    private val customFields = data["customFields"] as List<Json>

    val customers = ConcurrentHashMap<String, Json>()
    val pushTokens = CopyOnWriteArrayList<Map<String, Any?>>()
    val subscribers = CopyOnWriteArrayList<Map<String, Any?>>()
    val conversations = CopyOnWriteArrayList<Json>()
    private val files = ConcurrentHashMap<String, StoredFile>()
    private val chatTokens = ConcurrentHashMap<String, Json>()
    val chats = ConcurrentHashMap<String, Json>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val pusher = PusherSocket(PUSHER_KEY, PUSHER_SECRET)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private val routes = listOf<Pair<String, (Call, List<String>) -> Reply>>(
        "GET /cdn/v1/([^/]+)" to { _, p -> withBeacon(p[0]) { ok(beacon) } },
        "GET /cdn/v1/([^/]+)/agents" to { _, p -> withBeacon(p[0]) { ok(mapOf("items" to agents)) } },
        "GET /cdn/v1/([^/]+)/docs/suggestions" to { _, p -> withBeacon(p[0]) { ok(mapOf("items" to suggestions())) } },
        "GET /v1/([^/]+)/docs/search" to { c, p -> withBeacon(p[0]) { search(c) } },
        "GET /v1/([^/]+)/docs/articles/([^/]+)" to { _, p -> withBeacon(p[0]) { article(p[1]) } },
        "GET /v1/([^/]+)/fields/contact-form" to { _, p -> withBeacon(p[0]) { ok(mapOf("items" to customFields)) } },
        "GET /v1/([^/]+)/chat/token" to { c, p -> signedIn(c, p[0]) { chatToken(c, it) } },
        "PUT /v1/([^/]+)/customers" to { c, p -> signedIn(c, p[0]) { customer(c, it) } },
        "PUT /v1/([^/]+)/mobile-apps/([^/]+)/push-tokens/([^/]+)" to { c, p ->
            signedIn(c, p[0]) { pushTokens.add((json.fromJson(c.text) as Json) + mapOf("app" to p[1], "device" to p[2], "owner" to it)); ok(emptyMap<String, Any>()) }
        },
        "PUT /v1/([^/]+)/conversations/([^/]+)/mobile-subscriber" to { c, p ->
            signedIn(c, p[0]) { owner -> conversation(owner, p[1])?.let { subscribers.add((json.fromJson(c.text) as Json) + mapOf("conversation" to p[1])); ok(emptyMap<String, Any>()) } ?: Reply(404) }
        },
        "GET /v1/([^/]+)/conversations/count" to { c, p -> signedIn(c, p[0]) { ok(mapOf("count" to owned(it).size)) } },
        "GET /v1/([^/]+)/conversations" to { c, p -> signedIn(c, p[0]) { listConversations(c, it) } },
        "POST /v1/([^/]+)/conversations" to { c, p -> signedIn(c, p[0]) { createConversation(c, it) } },
        "GET /v1/([^/]+)/conversations/([^/]+)" to { c, p ->
            signedIn(c, p[0]) { owner -> conversation(owner, p[1])?.let { ok(summary(it) + ("threads" to threadsOf(it).take(THREADS_PAGE))) } ?: Reply(404, error(404, "Conversation not found")) }
        },
        "POST /v1/([^/]+)/conversations/([^/]+)/reply" to { c, p -> signedIn(c, p[0]) { reply(c, it, p[1]) } },
        "GET /v1/([^/]+)/conversations/([^/]+)/threads" to { c, p -> signedIn(c, p[0]) { threads(c, it, p[1]) } },
        "GET /v1/([^/]+)/conversations/([^/]+)/attachments/([^/]+)" to { c, p -> signedIn(c, p[0]) { file(p[2]) } },
        "POST /v1/([^/]+)/attachments" to { c, p -> signedIn(c, p[0]) { upload(c, "Resource-Id") } },
        "GET /v1/([^/]+)/attachments/([^/]+)" to { _, p -> file(p[1]) },
        "GET /files/([^/]+)" to { _, p -> file(p[0]) },
        "GET /chat/v2/beacon/([^/]+)/agents" to { _, p -> withBeacon(p[0]) { ok(mapOf("agents" to agents.filter { it["available"] == true })) } },
        "POST /chat/v1/pusher/auth" to { c, _ -> chatUser(c) { pusherAuth(c, it) } },
        "PUT /chat/v1/chats/([^/]+)" to { c, p -> chatUser(c) { startChat(c, it, p[0]) } },
        "GET /chat/v1/chats/([^/]+)" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> ok(chat["envelope"]) } } },
        "GET /chat/v1/chats/([^/]+)/events" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> events(c, chat) } } },
        "GET /chat/v1/chats/([^/]+)/events/count" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> ok(mapOf("results" to mapOf(p[0] to events(chat).size))) } } },
        "GET /chat/v1/chats/([^/]+)/events/([^/]+)" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> events(chat).find { it["id"] == p[1] }?.let { ok(it) } ?: Reply(404) } } },
        "PUT /chat/v1/chats/([^/]+)/messages/([^/]+)" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> customerMessage(c, chat, p[1]) } } },
        "POST /chat/v1/chats/([^/]+)/attachments" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> chatAttachment(c, chat) } } },
        "PUT /chat/v1/chats/([^/]+)/leave" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> end(chat, "chat-ended"); ok(chat["envelope"]) } } },
        "PUT /chat/v1/chats/([^/]+)/beacon-closed" to { c, p -> chatUser(c) { withChat(p[0]) { chat -> ok((chat["envelope"] as Json)["customer"]) } } },
        "POST /agent/chats/([^/]+)/join" to { c, p -> withChat(p[0]) { chat -> agentJoins(c, chat) } },
        "POST /agent/chats/([^/]+)/messages" to { c, p -> withChat(p[0]) { chat -> agentMessage(c, chat) } },
        "POST /agent/chats/([^/]+)/end" to { _, p -> withChat(p[0]) { chat -> end(chat, "chat-ended"); ok(chat["envelope"]) } }
    ).map { (route, handler) ->
        val (method, pattern) = route.split(" ", limit = 2)
        Triple(method, Regex(pattern), handler)
    }

    init {
        http.createContext("/") { exchange -> exchange.use { respond(it, dispatch(read(it))) } }
    }

    fun start(): StandInServer = apply {
        http.start()
        pusher.start()
    }

    fun stop() {
        http.stop(0)
        pusher.stop()
    }

    fun dispatch(call: Call): Reply {
        for ((method, pattern, handler) in routes) {
            val match = pattern.matchEntire(call.path) ?: continue
            if (method == call.method) return handler(call, match.groupValues.drop(1))
        }
        return Reply(404, error(404, "No route for ${call.method} ${call.path}"))
    }

    // --- Beacon API --------------------------------------------------------------------------

    private fun withBeacon(beaconId: String, reply: () -> Reply) =
        if (beaconId == beacon["id"]) reply() else Reply(404, error(404, "Unknown beacon $beaconId"))

    /** The owner a Beacon Authorization header names: its email, or its device when it has none. */
    private fun signedIn(call: Call, beaconId: String, reply: (String) -> Reply): Reply {
        val match = AUTH.matchEntire(call.auth) ?: return Reply(401, error(401, "Missing or malformed Authorization"))
        val (email, kind, value) = match.destructured
        return withBeacon(beaconId) { reply(email.ifEmpty { "$kind:$value" }) }
    }

    private fun suggestions() = articles.filter { it["suggested"] == true }.map {
        mapOf("type" to "article", "suggestion" to mapOf("id" to it["id"], "name" to it["name"], "url" to it["url"], "text" to preview(it)))
    }

    private fun search(call: Call): Reply {
        val words = call.query["query"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = articles.filter { article -> words.isNotEmpty() && words.all { "${article["name"]} ${stripHtml(article["text"])}".lowercase().contains(it) } }
        return ok(paged(found.map { mapOf("id" to it["id"], "name" to it["name"], "preview" to preview(it), "url" to it["url"]) }, call, DOCS_PAGE))
            .withCookies()
    }

    private fun article(articleId: String): Reply {
        val article = articles.find { it["id"] == articleId } ?: return Reply(404, error(404, "Article not found"))
        val text = article["text"] as String
        val linked = articles.filter { it !== article && text.contains(it["url"] as String) }.associate { it["url"] to it["id"] }
        val related = (article["related"] as List<*>? ?: emptyList<Any>()).mapNotNull { id -> articles.find { it["id"] == id } }
            .map { mapOf("id" to it["id"], "name" to it["name"], "url" to it["url"], "preview" to preview(it)) }
        return ok(mapOf("id" to articleId, "name" to article["name"], "text" to text, "related" to related, "url" to article["url"], "linkedArticleIds" to linked))
            .withCookies()
    }

    private fun Reply.withCookies() = Reply(code, body, type, headers + ("Set-Cookie" to "beacon_docs_session_id=${UUID.randomUUID()}; Path=/"))

    private fun customer(call: Call, owner: String): Reply {
        val known = customers.put(owner, json.fromJson(call.text) as Json) != null
        return ok(mapOf("status" to if (known) "UPDATED" else "CREATED"))
    }

    private fun owned(owner: String) = conversations.filter { it["owner"] == owner }.sortedByDescending { it["id"] as String }

    private fun conversation(owner: String, id: String) = conversations.find { it["id"] == id && it["owner"] == owner }

    private fun createConversation(call: Call, owner: String): Reply {
        val body = json.fromJson(call.text) as Json
        val id = (conversations.size + 1001).toString()
        val thread = thread("self", body["name"] as String? ?: owner, body["text"] as String, body["attachmentIds"] as List<*>?)
        conversations += mutableMapOf("id" to id, "owner" to owner, "subject" to body["subject"], "request" to body, "threads" to mutableListOf(thread))
        return Reply(201, headers = mapOf("Resource-ID" to id))
    }

    private fun reply(call: Call, owner: String, id: String): Reply {
        val conversation = conversation(owner, id) ?: return Reply(404, error(404, "Conversation not found"))
        val body = json.fromJson(call.text) as Json
        threadsOf(conversation).add(0, thread("self", owner, body["text"] as String, body["attachmentIds"] as List<*>?))
        return Reply(201)
    }

    private fun thread(type: String, name: String, body: String, attachmentIds: List<*>?) = mapOf(
        "id" to UUID.randomUUID().toString(), "createdAt" to now(), "body" to body, "type" to "message",
        "createdBy" to mapOf("type" to type, "name" to name, "initials" to name.take(1).uppercase()),
        "attachments" to attachmentIds.orEmpty().mapNotNull { id ->
            files[id]?.let { mapOf("id" to id, "createdAt" to now(), "mimeType" to it.mime, "filename" to it.name) }
        }
    )

    @Suppress("UNCHECKED_CAST")
    private fun threadsOf(conversation: Json) = conversation["threads"] as MutableList<Map<String, Any?>>

    private fun summary(conversation: Json): Json {
        val threads = threadsOf(conversation)
        val preview = { thread: Map<String, Any?> -> mapOf("preview" to stripHtml(thread["body"]).take(PREVIEW), "createdAt" to thread["createdAt"], "createdBy" to thread["createdBy"]) }
        return mutableMapOf(
            "id" to conversation["id"], "threadCount" to threads.size, "subject" to conversation["subject"],
            "firstThread" to preview(threads.last()), "lastThread" to threads.first().takeIf { threads.size > 1 }?.let(preview),
            "agents" to emptyList<Any>()
        )
    }

    private fun listConversations(call: Call, owner: String) = ok(paged(owned(owner).map(::summary), call, CONVERSATIONS_PAGE))

    private fun threads(call: Call, owner: String, id: String): Reply {
        val conversation = conversation(owner, id) ?: return Reply(404, error(404, "Conversation not found"))
        return ok(paged(threadsOf(conversation), call, THREADS_PAGE))
    }

    /** Keeps the call's first file part and gives it an id; null when the call has none. */
    private fun storeFile(call: Call): Pair<String, Part>? {
        val part = parts(call).firstOrNull { it.filename != null } ?: return null
        val id = UUID.randomUUID().toString()
        files[id] = StoredFile(part.filename!!, part.type, part.bytes)
        return id to part
    }

    private fun upload(call: Call, idHeader: String): Reply {
        val (id, _) = storeFile(call) ?: return Reply(400, error(400, "No file part"))
        return Reply(201, headers = mapOf(idHeader to id))
    }

    private fun file(id: String) = files[id]?.let { Reply(200, it.bytes, it.mime) } ?: Reply(404, error(404, "No such file"))

    // --- Chat API ----------------------------------------------------------------------------

    private fun chatToken(call: Call, owner: String): Reply {
        val token = UUID.randomUUID().toString()
        chatTokens[token] = mutableMapOf("id" to (chatTokens.size + CUSTOMER_IDS), "type" to "customer", "displayName" to call.query["name"].orEmpty(),
            "initials" to call.query["name"].orEmpty().take(1).uppercase(), "owner" to owner)
        return ok(mapOf("token" to token))
    }

    private fun chatUser(call: Call, reply: (Json) -> Reply): Reply {
        val user = chatTokens[call.auth.removePrefix("Bearer ")] ?: return Reply(401, error(401, "Unknown chat token"))
        return reply(user)
    }

    private fun withChat(chatId: String, reply: (Json) -> Reply) = chats[chatId]?.let(reply) ?: Reply(404, error(404, "Chat not found"))

    @Suppress("UNCHECKED_CAST")
    private fun events(chat: Json) = chat["events"] as MutableList<Json>

    private fun startChat(call: Call, user: Json, chatId: String): Reply {
        val customer = user.filterKeys { it != "owner" }
        val envelope = mutableMapOf("id" to chatId, "createdAt" to now(), "updatedAt" to now(), "endedAt" to "", "agent" to null,
            "customer" to customer, "pusher" to listOf("private-chat-$chatId", "presence-chat-$chatId"))
        chats[chatId] = mutableMapOf("envelope" to envelope, "request" to json.fromJson(call.text), "events" to mutableListOf<Json>())
        return ok(envelope)
    }

    private fun events(call: Call, chat: Json): Reply {
        val page = call.query["page"]?.toIntOrNull() ?: 1
        val all = events(chat)
        val lastPage = maxOf(1, (all.size + EVENTS_PAGE - 1) / EVENTS_PAGE)
        return ok(mapOf("results" to all.drop((page - 1) * EVENTS_PAGE).take(EVENTS_PAGE),
            "pagination" to mapOf("page" to page, "lastPage" to lastPage, "pageSize" to EVENTS_PAGE, "totalCount" to all.size)))
    }

    private fun event(id: String, type: String, body: String, author: Any?, attachments: List<Any?> = emptyList()): Json =
        mutableMapOf("id" to id, "type" to type, "rawBody" to body, "createdAt" to now(), "author" to author, "attachments" to attachments, "unfurledMedia" to emptyList<Any>())

    private fun customerMessage(call: Call, chat: Json, messageId: String): Reply {
        val body = json.fromJson(call.text) as Json
        events(chat) += event(messageId, "message", body["body"] as String, (chat["envelope"] as Json)["customer"], body["attachments"] as List<Any?>? ?: emptyList())
        return ok(chat["envelope"])
    }

    private fun chatAttachment(call: Call, chat: Json): Reply {
        val (id, part) = storeFile(call) ?: return Reply(400, error(400, "No file part"))
        val attachment = mapOf("id" to id, "name" to part.filename, "url" to "$url/files/$id", "size" to part.bytes.size, "mime" to part.type,
            "thumbnail_url" to mapOf("small" to "$url/files/$id", "med" to "$url/files/$id", "large" to "$url/files/$id"))
        val event = event(UUID.randomUUID().toString(), "attachment", "", (chat["envelope"] as Json)["customer"], listOf(attachment))
        events(chat) += event
        return ok(event)
    }

    private fun pusherAuth(call: Call, user: Json): Reply {
        val form = parts(call).associate { it.name to String(it.bytes, Charsets.UTF_8) }
        val socketId = form["socket_id"] ?: return Reply(400, error(400, "No socket_id"))
        val channel = form["channel_name[0]"] ?: return Reply(400, error(400, "No channel_name"))
        val channelData = if (channel.startsWith("presence-")) json.toJson(mapOf("user_id" to user["id"].toString(), "user_info" to mapOf("name" to user["displayName"]))) else null
        return ok(mapOf(channel to mapOf("status" to 200, "data" to mapOf("auth" to pusher.auth(socketId, channel, channelData), "channel_data" to channelData))))
    }

    private fun agentJoins(call: Call, chat: Json): Reply {
        val agent = agents.find { it["id"].toString() == (call.query["agent"] ?: agents.first()["id"].toString()) } ?: return Reply(404, error(404, "No such agent"))
        val user = mapOf("id" to agent["id"], "type" to "agent", "displayName" to agent["name"], "initials" to agent["initials"], "photo" to agent["image"])
        val envelope = chat["envelope"] as Json
        envelope["agent"] = user
        events(chat) += event(UUID.randomUUID().toString(), "lineItem", "${agent["name"]} joined the chat", user)
        pusher.trigger(privateChannel(envelope), "client-agent-joined-chat", json.toJson(user))
        return ok(envelope)
    }

    private fun agentMessage(call: Call, chat: Json): Reply {
        val envelope = chat["envelope"] as Json
        val agent = envelope["agent"] ?: return Reply(409, error(409, "No agent has joined this chat"))
        val event = event(UUID.randomUUID().toString(), "message", (json.fromJson(call.text) as Json)["body"] as String, agent)
        events(chat) += event
        pusher.trigger(privateChannel(envelope), "message-added", realtime("message-added", envelope["id"], event["id"]))
        return ok(event)
    }

    private fun end(chat: Json, pusherEvent: String) {
        val envelope = chat["envelope"] as Json
        envelope["endedAt"] = now()
        pusher.trigger(privateChannel(envelope), pusherEvent, realtime(pusherEvent, envelope["id"], null))
    }

    private fun privateChannel(envelope: Json) = (envelope["pusher"] as List<*>).first { (it as String).startsWith("private-") } as String

    private fun realtime(action: String, chatId: Any?, eventId: Any?) =
        json.toJson(mapOf("data" to mapOf("action" to action, "chatId" to chatId, "eventId" to eventId, "timestamp" to System.currentTimeMillis())))

    // --- HTTP plumbing -----------------------------------------------------------------------

    private fun read(exchange: HttpExchange): Call {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        return Call(exchange.requestMethod, exchange.requestURI.path, query, headers, exchange.requestBody.readBytes())
    }

    private fun respond(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun parts(call: Call): List<Part> {
        val boundary = call.headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyList()
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        return String(call.body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
            val head = chunk.substringBefore("\r\n\r\n", "").trim()
            if (head.isEmpty()) return@mapNotNull null
            val disposition = head.lines().find { it.lowercase().startsWith("content-disposition") }.orEmpty()
            val type = head.lines().find { it.lowercase().startsWith("content-type") }?.substringAfter(":")?.trim() ?: "application/octet-stream"
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Part(Regex("""name="([^"]*)"""").find(disposition)!!.groupValues[1], Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                type, content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun paged(items: List<Any?>, call: Call, size: Int): Json {
        val page = call.query["page"]?.toIntOrNull() ?: 1
        val pages = maxOf(1, (items.size + size - 1) / size)
        return mutableMapOf("items" to items.drop((page - 1) * size).take(size),
            "paging" to mapOf("page" to page, "pages" to pages, "pageSize" to size, "count" to items.size))
    }

    private fun ok(body: Any?) = Reply(200, json.toJson(body).toByteArray())

    private fun error(status: Int, message: String) = json.toJson(mapOf("status" to status, "message" to message)).toByteArray()

    private fun preview(article: Map<String, Any?>) = stripHtml(article["text"]).take(PREVIEW)

    private fun stripHtml(html: Any?) = (html as String? ?: "").replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    companion object {
        const val PUSHER_KEY = "YOUR_PUSHER_APP_KEY"
        private const val PUSHER_SECRET = "stand-in-secret"
        private val AUTH = Regex("""Beacon Email=([^,]*),(DeviceId|Signature)=(.+)""")
        private const val DOCS_PAGE = 5
        private const val CONVERSATIONS_PAGE = 10
        private const val THREADS_PAGE = 10
        private const val EVENTS_PAGE = 10
        private const val PREVIEW = 120
        /** Customers are numbered from here, clear of the agents' ids and the SDK's help bot (1). */
        private const val CUSTOMER_IDS = 1001L
        private val json = Moshi.Builder().build().adapter(Any::class.java)

        /** Moshi reads every JSON number as a double: whole ones go back to longs. */
        private fun normalize(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associateTo(mutableMapOf<String, Any?>()) { it.key as String to normalize(it.value) }
            is List<*> -> value.map(::normalize)
            is Double -> if (value % 1.0 == 0.0) value.toLong() else value
            else -> value
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start()
            println("Stand-in server on ${server.url} (Pusher socket on ws://127.0.0.1:${server.pusher.port})")
            println("Beacon API ${server.url}/v1/  config CDN ${server.url}/cdn  chat API ${server.url}/chat/")
            Thread.currentThread().join()
        }
    }
}
