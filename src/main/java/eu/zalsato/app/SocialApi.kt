/*
 * Wraps a JSON-over-HTTP social service covering sign-in, session checks, message threads,
 * messages and friends. Each request goes through call or session, which run on Dispatchers.IO,
 * send an optional UTF-8 JSON body, read the reply as UTF-8 and throw SocialException on any
 * non-2xx status. Only session obtains the cx_session cookie, so callers keep the string that
 * login or register returns and pass it back as the cookie argument to every other method. List
 * readers skip rows that are not JSON objects and, except for messages, rows with a blank
 * username.
 */
package eu.zalsato.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// --- social API client -----------------------------------------------------
// Everything here posts/parses JSON and throws [SocialException] with the
// server's own error message (or the status code) when a request fails.

object SocialApi {

    /**
     * Read once when the object is first used, so a system property set afterwards has no effect;
     * without the property the built-in default host is used.
     */
    private val BASE_URL: String = System.getProperty("cortex.social.base") ?: "https://animeportal.example"
    private const val SOCIAL_UA = "AnimeClientAndroid/5.1 (example.animeportal.app)"

    /** One request against the server. [cookie] is the raw "cx_session=..."
     *  header value, or null to send none. Returns the parsed JSON body; a body
     *  that is not JSON comes back as {"raw": ...}. */
    private suspend fun call(path: String, method: String = "GET", body: JSONObject? = null, cookie: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both values are in milliseconds: 15 s to connect and 25 s to wait for data.
            connectTimeout = 15000; readTimeout = 25000
            setRequestProperty("User-Agent", SOCIAL_UA)
            setRequestProperty("Accept", "application/json")
            if (cookie != null) setRequestProperty("Cookie", cookie)
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        }
        try {
            // The body has to be written before responseCode is read, because reading the code
            // sends the request and ends the output.
            if (body != null) connection.outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Error statuses are read from errorStream, which can be null; orEmpty then turns the
            // missing body into an empty string.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
            // A body that is not JSON, including an empty one, becomes {"raw": body}, so callers
            // always get an object.
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject().put("raw", raw))
            if (code !in 200..299) {
                // A 404 whose body has no "error" field, or a blank one, becomes "Server answered
                // 404."
                throw SocialException(json.optString("error").ifBlank { "Server answered $code." })
            }
            json
        } finally {
            // The connection is released both after success and after a throw.
            connection.disconnect()
        }
    }

    /** Auth request: posts [body] and pulls the cx_session value out of the
     *  Set-Cookie headers of the response, together with the account. */
    private suspend fun session(path: String, body: JSONObject): Pair<String, SocialAccount> = withContext(Dispatchers.IO) {
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000; readTimeout = 25000
            doOutput = true
            setRequestProperty("User-Agent", SOCIAL_UA)
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            connection.outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
            // Unlike call, a body that is not JSON becomes an empty object, so a failed status is
            // then reported only by its number.
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            if (code !in 200..299) {
                throw SocialException(json.optString("error").ifBlank { "Server answered $code." })
            }
            // Header names are matched ignoring case. A header such as "cx_session=abc; Path=/;
            // HttpOnly" is cut at the first ';' to "cx_session=abc", which is the form call sends
            // back in the Cookie header.
            val cookie = connection.headerFields.entries.filter { it.key.equals("Set-Cookie", true) }
                .flatMap { it.value }
                .firstOrNull { it.startsWith("cx_session=") }?.substringBefore(';')
                ?: throw SocialException("The server did not open a session.")
            // If the server leaves out username or email, the values from the request body are
            // used. The login body has no username, so a login reply without one is rejected
            // below.
            val user = json.optJSONObject("user") ?: JSONObject()
            val account = SocialAccount(
                id = user.optInt("id", 0),
                username = user.optString("username").ifBlank { body.optString("username") },
                email = user.optString("email").ifBlank { body.optString("email") },
            )
            // A missing id defaults to 0 and fails this check in the same way as an explicit 0.
            if (account.id <= 0 || account.username.isBlank()) throw SocialException("The server answer was incomplete.")
            cookie to account
        } finally {
            connection.disconnect()
        }
    }

    // -- auth --

    suspend fun login(email: String, password: String) =
        session("/api/auth/login", JSONObject().put("email", email).put("password", password))

    /**
     * Any SocialException from the register call leads to a login attempt with the same email and
     * password, including the missing-cookie and incomplete-answer errors. Any error from that
     * login is the one the caller receives.
     */
    suspend fun register(username: String, email: String, password: String): Pair<String, SocialAccount> =
        try {
            session("/api/auth/register", JSONObject().put("username", username).put("email", email).put("password", password))
        } catch (e: SocialException) {
            // The server refused the registration -> fall back to logging in with the same pair.
            login(email, password)
        }

    /** Validates a stored cookie and returns the account, or null when the
     *  session is not valid or the request fails. */
    suspend fun me(cookie: String): SocialAccount? = runCatching {
        // This return leaves me with null, not just the runCatching block; errors thrown inside
        // are turned into null as well.
        val user = call("/api/auth/me", cookie = cookie).optJSONObject("user") ?: return null
        val account = SocialAccount(user.optInt("id", 0), user.optString("username"), user.optString("email"))
        if (account.id <= 0 || account.username.isBlank()) null else account
    }.getOrNull()

    /**
     * Errors are swallowed, so the caller cannot tell whether the server ended the session.
     */
    suspend fun logout(cookie: String) { runCatching { call("/api/auth/logout", method = "POST", cookie = cookie) } }

    // -- messages --

    suspend fun threads(cookie: String): List<SocialThread> {
        // A reply without a "threads" array gives an empty list instead of an error.
        val array = call("/api/messages/threads", cookie = cookie).optJSONArray("threads") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val username = row.optString("username")
                if (username.isBlank()) continue
                // The server sends last_at in seconds and it is stored as milliseconds, so 90
                // becomes 90000. A blank avatar becomes null.
                add(SocialThread(
                    id = row.optInt("id"),
                    username = username,
                    avatar = row.optString("avatar").ifBlank { null },
                    last = row.optString("last"),
                    lastAt = row.optLong("last_at") * 1000L,
                    mine = row.optBoolean("mine"),
                    unread = row.optInt("unread"),
                ))
            }
        }
    }

    suspend fun messages(cookie: String, with: String): List<SocialMessage> {
        // The partner name is URL-encoded, so "a b" is sent as "a+b".
        val array = call("/api/messages?with=${URLEncoder.encode(with, "UTF-8")}", cookie = cookie)
            .optJSONArray("messages") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                add(SocialMessage(
                    id = row.optLong("id"),
                    text = row.optString("body"),
                    image = row.optString("image").ifBlank { null },
                    mine = row.optBoolean("mine"),
                    at = row.optLong("created_at") * 1000L,
                ))
            }
        }
    }

    suspend fun send(cookie: String, to: String, body: String?, image: String?): Long {
        val payload = JSONObject().put("to", to)
        // A blank or null body or image is left out, so with both blank only "to" is sent. The
        // returned id is 0 when the reply has none.
        if (!body.isNullOrBlank()) payload.put("body", body)
        if (!image.isNullOrBlank()) payload.put("image", image)
        return call("/api/messages", method = "POST", body = payload, cookie = cookie).optLong("id", 0L)
    }

    suspend fun markRead(cookie: String, with: String) {
        // Failures are ignored here, while delete and the friend actions let SocialException reach
        // the caller.
        runCatching { call("/api/messages/read", method = "POST", body = JSONObject().put("with", with), cookie = cookie) }
    }

    suspend fun delete(cookie: String, id: Long) {
        call("/api/messages/$id", method = "DELETE", cookie = cookie)
    }

    // -- friends --

    suspend fun friends(cookie: String): List<SocialFriend> {
        val array = call("/api/friends", cookie = cookie).optJSONArray("friends") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val username = row.optString("username")
                if (username.isBlank()) continue
                // A friend is flagged only when role is exactly "staff". Any other value or a
                // missing role gives false.
                add(SocialFriend(row.optInt("id"), username, row.optString("avatar").ifBlank { null }, row.optString("role") == "staff"))
            }
        }
    }

    suspend fun requests(cookie: String): List<SocialRequest> {
        val array = call("/api/friends/requests", cookie = cookie).optJSONArray("requests") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val username = row.optString("username")
                if (username.isBlank()) continue
                // The id comes from requester_id, which is the value acceptFriend expects.
                add(SocialRequest(row.optInt("requester_id"), username))
            }
        }
    }

    suspend fun addFriend(cookie: String, username: String) {
        call("/api/friends/request", method = "POST", body = JSONObject().put("username", username), cookie = cookie)
    }

    suspend fun acceptFriend(cookie: String, requesterId: Int) {
        // The JSON key is camelCase requesterId, not the snake_case requester_id used by the
        // requests list.
        call("/api/friends/accept", method = "POST", body = JSONObject().put("requesterId", requesterId), cookie = cookie)
    }

    suspend fun removeFriend(cookie: String, id: Int) {
        call("/api/friends/$id", method = "DELETE", cookie = cookie)
    }

    suspend fun searchUsers(cookie: String, query: String): List<SocialFriend> {
        // A blank query returns an empty list without contacting the server.
        if (query.isBlank()) return emptyList()
        val array = call("/api/user/search?q=${URLEncoder.encode(query, "UTF-8")}", cookie = cookie)
            .optJSONArray("users") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val username = row.optString("username")
                if (username.isBlank()) continue
                // Unlike friends, role is not read here, so search results carry no staff flag.
                add(SocialFriend(row.optInt("id"), username, row.optString("avatar").ifBlank { null }))
            }
        }
    }
}
