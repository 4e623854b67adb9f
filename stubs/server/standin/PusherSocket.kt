// Stand-in for the Pusher service: a WebSocket on localhost that speaks enough of the Pusher
// protocol for pusher-java-client 1.8.2 (connection, ping, subscriptions to public, private and
// presence channels with their signatures checked, client events, server events).
package standin

import com.pusher.java_websocket.WebSocket
import com.pusher.java_websocket.handshake.ClientHandshake
import com.pusher.java_websocket.server.WebSocketServer
import com.squareup.moshi.Moshi
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PusherSocket(private val key: String, private val secret: String) :
    WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {

    class ClientEvent(val channel: String, val event: String, val data: String)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val socketIds = ConcurrentHashMap<WebSocket, String>()
    private val members = ConcurrentHashMap<String, MutableMap<WebSocket, Map<*, *>>>()
    private val nextId = AtomicInteger(1)
    val clientEvents = CopyOnWriteArrayList<ClientEvent>()

    override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
        if (!handshake.resourceDescriptor.startsWith("/app/$key")) {
            send(socket, "pusher:error", mapOf("code" to 4001, "message" to "App key not in this app"))
            socket.close()
            return
        }
        val socketId = "${nextId.getAndIncrement()}.${System.nanoTime() % 1_000_000}"
        socketIds[socket] = socketId
        send(socket, "pusher:connection_established", mapOf("socket_id" to socketId, "activity_timeout" to 120))
    }

    override fun onMessage(socket: WebSocket, message: String) {
        val frame = json.fromJson(message) as Map<*, *>
        val event = frame["event"] as String
        val data = frame["data"].let { if (it is String && it.startsWith("{")) json.fromJson(it) else it }
        when {
            event == "pusher:ping" -> send(socket, "pusher:pong", emptyMap<String, Any>())
            event == "pusher:subscribe" -> subscribe(socket, data as Map<*, *>)
            event == "pusher:unsubscribe" -> members[(data as Map<*, *>)["channel"]]?.remove(socket)
            event.startsWith("client-") -> {
                val channel = frame["channel"] as String
                val payload = frame["data"] as? String ?: json.toJson(frame["data"])
                clientEvents += ClientEvent(channel, event, payload)
                // Client events are recorded and relayed on a channel of any kind, public ones
                // included, whereas Pusher accepts client events only on private and presence
                // channels.
                members[channel]?.keys?.filter { it != socket }?.forEach { send(it, event, payload, channel) }
            }
        }
    }

    private fun subscribe(socket: WebSocket, data: Map<*, *>) {
        val channel = data["channel"] as String
        val channelData = data["channel_data"] as String?
        val signed = !channel.startsWith("private-") && !channel.startsWith("presence-") ||
            data["auth"] == auth(socketIds[socket].orEmpty(), channel, channelData.takeIf { channel.startsWith("presence-") })
        if (!signed) {
            send(socket, "pusher:subscription_error", mapOf("type" to "AuthError", "status" to 401), channel)
            return
        }
        val member = channelData?.let { json.fromJson(it) as Map<*, *> } ?: emptyMap<String, Any>()
        val channelMembers = members.getOrPut(channel) { ConcurrentHashMap() }
        // A new presence member gets the member list in its own subscription reply, but the other
        // subscribers receive no pusher_internal:member_added here, and no member_removed when a
        // socket closes, unlike Pusher, which sends both.
        channelMembers[socket] = member
        val reply = if (channel.startsWith("presence-")) {
            val users = channelMembers.values.associate { it["user_id"].toString() to it["user_info"] }
            mapOf("presence" to mapOf("ids" to users.keys.toList(), "hash" to users, "count" to users.size))
        } else emptyMap()
        send(socket, "pusher_internal:subscription_succeeded", reply, channel)
    }

    /** The signature Pusher asks for: HMAC-SHA256 of socket_id:channel (and presence data), hex. */
    fun auth(socketId: String, channel: String, channelData: String?): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val signed = listOfNotNull(socketId, channel, channelData).joinToString(":")
        return "$key:" + mac.doFinal(signed.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Sends a server event to every socket subscribed to the channel. */
    fun trigger(channel: String, event: String, data: String) {
        members[channel]?.keys?.forEach { send(it, event, data, channel) }
    }

    fun subscribers(channel: String): Int = members[channel]?.size ?: 0

    private fun send(socket: WebSocket, event: String, data: Any, channel: String? = null) {
        val payload = data as? String ?: json.toJson(data)
        socket.send(json.toJson(listOfNotNull("event" to event, channel?.let { "channel" to it }, "data" to payload).toMap()))
    }

    override fun onClose(socket: WebSocket, code: Int, reason: String?, remote: Boolean) {
        socketIds.remove(socket)
        members.values.forEach { it.remove(socket) }
    }

    override fun onError(socket: WebSocket?, ex: Exception) {
        ex.printStackTrace()
    }

    override fun start() {
        super.start()
        // The port is known once the server thread has bound its socket.
        val deadline = System.currentTimeMillis() + 5_000
        while (port <= 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }
}
