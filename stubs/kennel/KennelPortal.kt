/*
 * Stand-in for the kennel's web portal, which can't be had here: a JDK HttpServer on 127.0.0.1
 * serving a plain page at any path but the API the app calls: staff sessions by cookie, SMS
 * recipients and sends, a Voice token per session, and calls placed on it, whose invites
 * voice-invite hands out once each.
 */
package kennel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class KennelPortal(private val owners: List<Owner>) : AutoCloseable {

    data class Owner(val id: String, val name: String, val phone: String) {
        val last4 get() = phone.filter { it.isDigit() }.takeLast(4)
    }

    data class Text(val staff: String, val owner: Owner, val body: String)

    val sent = CopyOnWriteArrayList<Text>()
    /** Each request as "METHOD path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val sessions = ConcurrentHashMap<String, String>()
    private val invites = ConcurrentHashMap<String, ConcurrentLinkedQueue<JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val request = "${ex.requestMethod} ${ex.requestURI.path}"
            requests.add(request)
            val session = ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
                ?.firstOrNull { it.startsWith("session=") }
            val staff = session?.let { sessions[it] }
            if (ex.requestURI.path.startsWith("/api/")) {
                if (staff == null) reply(ex, 401, JSONObject().put("sent", false).put("message", "Not signed in"))
                else api(ex, request, staff, session!!)
            } else {
                reply(ex, 200, "<h1>Kennel portal</h1>${ex.requestURI.path}", "text/html")
            }
        }
        server.start()
    }

    /** Opens a session for [staff]; returns its cookie. */
    fun signIn(staff: String) = "session=${UUID.randomUUID()}".also { sessions[it] = staff }

    fun placeCall(staff: String, from: String): String {
        val sid = "CA" + UUID.randomUUID().toString().replace("-", "")
        invites.getOrPut(staff) { ConcurrentLinkedQueue() }.add(JSONObject().put("twi_message_type", "twilio.voice.call")
            .put("twi_call_sid", sid).put("twi_from", from).put("twi_to", "client:$staff"))
        return sid
    }

    override fun close() = server.stop(0)

    private fun api(ex: HttpExchange, request: String, staff: String, session: String) {
        when (request) {
            "GET /api/v1/me/sms" -> reply(ex, 200, JSONObject().put("recipients", JSONArray(owners.map {
                JSONObject().put("ownerId", it.id).put("name", it.name).put("last4", it.last4)
            })))
            "POST /api/v1/me/sms" -> {
                val req = JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" })
                val owner = owners.firstOrNull { it.id == req.optString("ownerId") }
                val body = req.optString("body").trim()
                val refusal = when {
                    owner == null -> 404 to "Unknown owner"
                    body.isEmpty() -> 400 to "The message is empty"
                    !req.optBoolean("confirmed") -> 400 to "The send was not confirmed"
                    else -> null
                }
                if (refusal != null) {
                    reply(ex, refusal.first, JSONObject().put("sent", false).put("message", refusal.second))
                } else {
                    sent.add(Text(staff, owner!!, body))
                    reply(ex, 200, JSONObject().put("sent", true).put("toLast4", owner.last4))
                }
            }
            "GET /api/v1/me/voice-token" ->
                reply(ex, 200, JSONObject().put("token", "voice-" + session.hashCode()).put("identity", staff))
            "GET /api/v1/me/voice-invite" ->
                reply(ex, 200, JSONObject().put("invite", invites[staff]?.poll() ?: JSONObject.NULL))
            else -> reply(ex, 404, JSONObject().put("message", "Not found"))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) = reply(ex, code, json.toString(), "application/json")

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
