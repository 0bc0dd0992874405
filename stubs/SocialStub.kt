// Stands in for the social server behind SocialApi.BASE_URL (cortex.social.base): accounts with a
// cx_session cookie, message threads and messages, friend requests and friendships, user search.
// Users, sessions, requests, friendships and messages live in memory, seeded from the "social" part
// of stubs/catalog.json. StubServer hands it /api/auth, /api/messages, /api/friends and /api/user.
package stubs

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

object SocialStub {
    private class User(val id: Int, val username: String, val email: String, val password: String, val role: String)

    private class Message(val id: Long, val from: Int, val to: Int, val body: String, val image: String?, val at: Long) {
        var read = false
    }

    private const val MAX_IMAGE_CHARS = 400_000
    private val PREFIXES = listOf("/api/auth", "/api/messages", "/api/friends", "/api/user")

    private val users = ArrayList<User>()
    private val sessions = HashMap<String, Int>()
    /** Pending requests as requester id to addressee id. */
    private val requests = LinkedHashSet<Pair<Int, Int>>()
    private val friendships = HashSet<Set<Int>>()
    private val messages = ArrayList<Message>()
    private var nextMessageId = 1L
    private val random = SecureRandom()

    init {
        reset()
    }

    /** Everything back to the seed in the data file; open sessions end. */
    @Synchronized
    fun reset() {
        users.clear(); sessions.clear(); requests.clear(); friendships.clear(); messages.clear()
        nextMessageId = 1L
        val seed = StubServer.data.getJSONObject("social")
        seed.getJSONArray("users").objects().forEach {
            addUser(it.getString("username"), it.getString("email"), it.getString("password"), it.optString("role", "member"))
        }
        fun seeded(name: String) = byName(name) ?: error("catalog.json: unknown seed user $name")
        seed.getJSONArray("requests").objects().forEach { requests += seeded(it.getString("from")).id to seeded(it.getString("to")).id }
        val now = now()
        seed.getJSONArray("messages").objects().forEach {
            val from = seeded(it.getString("from")).id
            val to = seeded(it.getString("to")).id
            messages += Message(nextMessageId++, from, to, it.getString("body"), null, now - it.getLong("ageMin") * 60)
        }
    }

    /** The answer for a social path, or null when the path is not the social API's. */
    @Synchronized
    internal fun handle(r: Request): Reply? {
        val p = r.path
        if (PREFIXES.none { p == it || p.startsWith("$it/") }) return null
        val body = if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
        if (r.method == "POST" && p == "/api/auth/register") return register(body)
        if (r.method == "POST" && p == "/api/auth/login") return login(body)
        val tail = p.substringAfterLast('/')
        val action: ((User) -> Reply)? = when {
            r.method == "GET" && p == "/api/auth/me" -> { me -> jsonReply(200, JSONObject().put("user", account(me))) }
            r.method == "POST" && p == "/api/auth/logout" -> { _ -> r.cookies["cx_session"]?.let { sessions.remove(it) }; ok() }
            r.method == "GET" && p == "/api/messages/threads" -> { me -> threads(me) }
            r.method == "GET" && p == "/api/messages" -> { me -> conversation(me, r.query["with"].orEmpty()) }
            r.method == "POST" && p == "/api/messages" -> { me -> send(me, body) }
            r.method == "POST" && p == "/api/messages/read" -> { me -> markRead(me, body.optString("with")) }
            r.method == "DELETE" && p.startsWith("/api/messages/") -> { me -> deleteMessage(me, tail.toLongOrNull()) }
            r.method == "GET" && p == "/api/friends" -> { me -> friends(me) }
            r.method == "GET" && p == "/api/friends/requests" -> { me -> incoming(me) }
            r.method == "POST" && p == "/api/friends/request" -> { me -> request(me, body.optString("username")) }
            r.method == "POST" && p == "/api/friends/accept" -> { me -> accept(me, body.optInt("requesterId")) }
            r.method == "DELETE" && p.startsWith("/api/friends/") -> { me -> unfriend(me, tail.toIntOrNull()) }
            r.method == "GET" && p == "/api/user/search" -> { me -> search(me, r.query["q"].orEmpty()) }
            else -> null
        }
        action ?: return errorReply(404, "not found")
        val me = r.cookies["cx_session"]?.let { sessions[it] }?.let { user(it) }
            ?: return errorReply(401, "Not signed in.")
        return action(me)
    }

    // ---------- helpers ----------

    private fun now() = System.currentTimeMillis() / 1000L

    private fun ok() = jsonReply(200, JSONObject().put("ok", true))

    private fun addUser(username: String, email: String, password: String, role: String) =
        User(users.size + 1, username, email, password, role).also { users += it }

    private fun user(id: Int) = users.first { it.id == id }

    private fun byName(name: String) = users.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) }

    private fun account(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("email", u.email)

    /** Messages between the two, oldest first. */
    private fun between(a: Int, b: Int) =
        messages.filter { (it.from == a && it.to == b) || (it.from == b && it.to == a) }
            .sortedWith(compareBy<Message>({ it.at }, { it.id }))

    // ---------- auth ----------

    private fun register(b: JSONObject): Reply {
        val username = b.optString("username").trim()
        val email = b.optString("email").trim()
        val password = b.optString("password")
        if (username.isEmpty() || email.isEmpty() || password.isBlank()) return errorReply(400, "Username, email and password are required.")
        if (byName(username) != null) return errorReply(409, "That username is taken.")
        if (users.any { it.email.equals(email, ignoreCase = true) }) return errorReply(409, "That email is already registered.")
        return signedIn(addUser(username, email, password, "member"))
    }

    private fun login(b: JSONObject): Reply {
        val email = b.optString("email").trim()
        val user = users.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == b.optString("password") }
            ?: return errorReply(401, "Wrong email or password.")
        return signedIn(user)
    }

    private fun signedIn(user: User): Reply {
        val token = hex(ByteArray(24).also { random.nextBytes(it) })
        sessions[token] = user.id
        return jsonReply(200, JSONObject().put("user", account(user)), mapOf("Set-Cookie" to "cx_session=$token; Path=/; HttpOnly"))
    }

    // ---------- messages ----------

    /** One row per person I exchanged messages with, the newest conversation first. */
    private fun threads(me: User): Reply {
        val others = messages.filter { it.from == me.id || it.to == me.id }.map { if (it.from == me.id) it.to else it.from }.distinct()
        val rows = others.map { other -> between(me.id, other) }
            .sortedWith(compareBy<List<Message>>({ it.last().at }, { it.last().id }).reversed())
            .map { list ->
                val last = list.last()
                val other = user(if (last.from == me.id) last.to else last.from)
                JSONObject()
                    .put("id", other.id)
                    .put("username", other.username)
                    .put("last", last.body.ifBlank { "Image" })
                    .put("last_at", last.at)
                    .put("mine", last.from == me.id)
                    .put("unread", list.count { it.from == other.id && !it.read })
            }
        return jsonReply(200, JSONObject().put("threads", JSONArray(rows)))
    }

    private fun conversation(me: User, with: String): Reply {
        val other = byName(with) ?: return errorReply(404, "No such user.")
        val rows = between(me.id, other.id).map { m ->
            JSONObject().put("id", m.id).put("body", m.body).put("mine", m.from == me.id).put("created_at", m.at)
                .also { row -> m.image?.let { row.put("image", it) } }
        }
        return jsonReply(200, JSONObject().put("messages", JSONArray(rows)))
    }

    private fun send(me: User, b: JSONObject): Reply {
        val text = b.optString("body")
        val image = b.optString("image").ifBlank { null }
        if (text.isBlank() && image == null) return errorReply(400, "Write something or attach an image.")
        val to = byName(b.optString("to")) ?: return errorReply(404, "No such user.")
        if (to.id == me.id) return errorReply(400, "You cannot message yourself.")
        if (image != null && image.length > MAX_IMAGE_CHARS) return errorReply(413, "The image is too large.")
        val message = Message(nextMessageId++, me.id, to.id, text, image, now())
        messages += message
        return jsonReply(200, JSONObject().put("id", message.id))
    }

    private fun markRead(me: User, with: String): Reply {
        val other = byName(with) ?: return errorReply(404, "No such user.")
        messages.filter { it.from == other.id && it.to == me.id }.forEach { it.read = true }
        return ok()
    }

    private fun deleteMessage(me: User, id: Long?): Reply {
        val message = messages.firstOrNull { it.id == id } ?: return errorReply(404, "No such message.")
        if (message.from != me.id) return errorReply(403, "Only the sender can delete a message.")
        messages.remove(message)
        return ok()
    }

    // ---------- friends ----------

    private fun friends(me: User): Reply {
        val rows = friendships.filter { me.id in it }.map { pair -> user(pair.first { it != me.id }) }.sortedBy { it.username.lowercase() }
            .map { JSONObject().put("id", it.id).put("username", it.username).put("role", it.role) }
        return jsonReply(200, JSONObject().put("friends", JSONArray(rows)))
    }

    private fun incoming(me: User): Reply {
        val rows = requests.filter { it.second == me.id }
            .map { (from, _) -> JSONObject().put("requester_id", from).put("username", user(from).username) }
        return jsonReply(200, JSONObject().put("requests", JSONArray(rows)))
    }

    private fun request(me: User, username: String): Reply {
        val other = byName(username) ?: return errorReply(404, "No such user.")
        if (other.id == me.id) return errorReply(400, "You cannot add yourself.")
        if (setOf(me.id, other.id) in friendships) return errorReply(409, "You are already friends.")
        if ((me.id to other.id) in requests || (other.id to me.id) in requests) return errorReply(409, "A friend request is already pending.")
        requests += me.id to other.id
        return ok()
    }

    private fun accept(me: User, requesterId: Int): Reply {
        if (!requests.remove(requesterId to me.id)) return errorReply(404, "No such friend request.")
        friendships.add(setOf(requesterId, me.id))
        return ok()
    }

    private fun unfriend(me: User, id: Int?): Reply =
        if (id != null && friendships.remove(setOf(me.id, id))) ok() else errorReply(404, "Not in your friends.")

    // ---------- users ----------

    private fun search(me: User, q: String): Reply {
        val needle = q.trim()
        val hits = if (needle.isEmpty()) emptyList() else users.filter { it.id != me.id && it.username.contains(needle, ignoreCase = true) }
        return jsonReply(200, JSONObject().put("users", JSONArray(hits.map { JSONObject().put("id", it.id).put("username", it.username) })))
    }
}
