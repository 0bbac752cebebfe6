// STAND-IN: not the real WeBlog server, which cannot be had here. A small working replacement
// (JDK HttpServer, state in memory) serving exactly the routes the app calls, doing the real work
// on what it is sent: accounts and tokens, invitations, PKCE, chats and composer revisions, posts,
// drafts and jobs, blogs and publishing. The assistant and WordPress are other machines: a reply
// and a draft are built from the chat's own text, and each connected blog is a list of posts kept
// here. Billing answers unpaid. Used by the README's start and by the tests.
package art.lazying.weblog.stubs

import art.lazying.weblog.Config
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class WeBlogServer(ownerUsername: String, ownerPassword: String, private val ssl: SSLContext? = null) {
    class Failure(val status: Int, message: String) : Exception(message)

    private class Account(val id: String, val username: String, var password: String, var name: String, val role: String, var tier: String = "personal")
    private class Invite(val id: String, val code: String, val owner: String, val expires: String, var used: Boolean = false)
    private class Attempt(val id: String, val challenge: String, var user: String? = null, var code: String? = null)
    private class Chat(val id: String, val user: String, var title: String, var updated: String, val messages: MutableList<JsonObject> = mutableListOf(), var composer: JsonObject = composerOf("", 0, JsonArray(emptyList())))
    private class Blog(val id: String, val user: String, var title: String, val url: String, val posts: MutableList<JsonObject> = mutableListOf(), var nextId: Long = 1)

    /** What /v1/config answers; a test may set it. */
    @Volatile var config = Config(app_name = "WeBlog", login_enabled = true, providers = listOf("github"), ai_enabled = true, model_provider = "stand-in", models = mapOf("balanced" to "echo"), post_references_enabled = true)

    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, String>()
    private val invites = mutableListOf<Invite>()
    private val attempts = mutableMapOf<String, Attempt>()
    private val chats = mutableListOf<Chat>()
    private val posts = mutableMapOf<String, JsonObject>()
    private val postOwners = mutableMapOf<String, String>()
    private val blogs = mutableListOf<Blog>()
    private val jobs = mutableMapOf<String, JsonObject>()
    private val published = mutableMapOf<String, String>()
    private val lostAnswers = mutableSetOf<String>()
    private val heldAnswers = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CountDownLatch>()
    private var http: HttpServer? = null
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    init {
        accounts += Account(hex(), ownerUsername, ownerPassword, ownerUsername, "owner")
    }

    /** Starts serving on 127.0.0.1 (on a free port, or the one given) and returns the port. */
    fun start(port: Int = 0): Int {
        val server = if (ssl == null) HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        else HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).also { it.httpsConfigurator = HttpsConfigurator(ssl) }
        server.createContext("/") { exchange -> handle(exchange) }
        // One thread a request, so that a held answer keeps no other waiting.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The browser half of a sign-in: the named account finishes the attempt and gets its code. */
    @Synchronized
    fun authorize(attemptId: String, username: String): String {
        val attempt = attempts[attemptId] ?: throw Failure(404, "Unknown sign-in.")
        attempt.user = accounts.first { it.username == username }.id
        return hex().also { attempt.code = it }
    }

    /** WordPress itself: a post written on the blog at url, outside WeBlog. */
    @Synchronized
    fun writeOnBlog(url: String, title: String) {
        val blog = blogs.first { it.url == url }
        blog.posts += remotePost(blog, title, "publish")
    }

    /** The next answer to a route ending in suffix is lost after its work is done, as when a network drops. */
    @Synchronized
    fun loseNextAnswer(suffix: String) {
        lostAnswers += suffix
    }

    /** The next answer to a route ending in suffix waits until the latch opens, as on a slow network. */
    fun holdNextAnswer(suffix: String, latch: java.util.concurrent.CountDownLatch) {
        heldAnswers[suffix] = latch
    }

    private fun handle(exchange: HttpExchange) {
        heldAnswers.keys.firstOrNull { exchange.requestURI.rawPath.endsWith(it) }?.let { heldAnswers.remove(it)?.await() }
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val input = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val answer = synchronized(this) { route(exchange.requestMethod, path, query, input, token) }
            if (synchronized(this) { lostAnswers.removeIf { exchange.requestURI.rawPath.endsWith(it) } }) 504 to error("The answer was lost on the way.")
            else 200 to answer
        } catch (failure: Failure) {
            failure.status to error(failure.message.orEmpty())
        } catch (failure: Exception) {
            400 to error(failure.message ?: "Bad request.")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun route(method: String, path: List<String>, query: Map<String, String>, input: JsonObject, token: String?): JsonElement {
        val route = "$method /" + path.joinToString("/")
        when (route) {
            "GET /health" -> return buildJsonObject { put("ok", true); put("app", "WeBlog") }
            "GET /v1/config" -> return json.encodeToJsonElement(Config.serializer(), config)
            "POST /v1/auth/login" -> {
                val account = accounts.firstOrNull { it.username == input.text("username") && it.password == input.text("password") }
                    ?: throw Failure(401, "Wrong username or password.")
                return session(account)
            }
            "POST /v1/auth/register" -> {
                val invite = invites.firstOrNull { it.code == input.text("code") && !it.used } ?: throw Failure(403, "This invitation code is not valid.")
                require(input.text("password").length >= 12) { "Use a password of at least 12 characters." }
                val username = input.text("username")
                require(username.isNotBlank() && accounts.none { it.username == username }) { "Choose another username." }
                invite.used = true
                return session(Account(hex(), username, input.text("password"), input.text("display_name").ifBlank { username }, "member").also { accounts += it })
            }
            "POST /v1/auth/start" -> {
                require(input.text("provider") in config.providers) { "This provider is not enabled." }
                require(input.text("redirect_uri") == "art.lazying.weblog://auth") { "Unknown redirect." }
                val attempt = Attempt(hex(), input.text("code_challenge")).also { attempts[it.id] = it }
                val host = (http?.address?.let { "127.0.0.1:${it.port}" }).orEmpty()
                return buildJsonObject {
                    put("attempt_id", attempt.id)
                    put("authorization_url", "https://$host/authorize?attempt_id=${attempt.id}&provider=${input.text("provider")}")
                }
            }
            "POST /v1/auth/complete" -> {
                val attempt = attempts[input.text("attempt_id")] ?: throw Failure(404, "Unknown sign-in. Start again.")
                val user = attempt.user ?: throw Failure(409, "Sign-in is not finished in the browser yet.")
                if (input.containsKey("code")) require(input.text("code") == attempt.code) { "This sign-in code is not valid." }
                val digest = MessageDigest.getInstance("SHA-256").digest(input.text("code_verifier").toByteArray())
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != attempt.challenge) throw Failure(403, "The verifier does not match this sign-in.")
                attempts.remove(attempt.id)
                return session(accounts.first { it.id == user })
            }
        }
        val me = accounts.firstOrNull { it.id == tokens[token] } ?: throw Failure(401, "Sign in again.")
        val id = path.getOrNull(2).orEmpty()
        return when {
            route == "POST /v1/auth/logout" -> { tokens.remove(token); buildJsonObject { put("ok", true) } }
            route == "GET /v1/me" -> user(me)
            route == "DELETE /v1/me" -> {
                require(input.text("confirmation") == "DELETE") { "Confirm the deletion." }
                require(me.role != "owner") { "The owner account cannot be deleted." }
                accounts.remove(me)
                tokens.values.removeAll { it == me.id }
                chats.removeAll { it.user == me.id }
                blogs.removeAll { it.user == me.id }
                buildJsonObject { put("ok", true) }
            }
            route == "GET /v1/billing" -> buildJsonObject {
                put("tier", me.tier); put("purchase_enabled", false); put("reason", "Optional upgrades are not for sale on this server.")
            }
            route == "POST /v1/billing/verify" -> buildJsonObject { put("verified", false) }
            route == "GET /v1/invites" -> JsonArray(invites.filter { it.owner == me.id }.map { invite ->
                buildJsonObject { put("id", invite.id); put("expires_at", invite.expires); put("used", invite.used); put("role", "member") }
            })
            route == "POST /v1/invites" -> {
                if (me.role != "owner") throw Failure(403, "Only the owner can invite.")
                val invite = Invite(hex(), "WB-" + hex().take(24).uppercase(), me.id, Instant.now().plusSeconds(7 * 86400).toString()).also { invites += it }
                buildJsonObject { put("id", invite.id); put("code", invite.code); put("url", "art.lazying.weblog://invite?code=${invite.code}"); put("expires_at", invite.expires) }
            }
            route == "POST /v1/invites/redeem" -> {
                val invite = invites.firstOrNull { it.code == input.text("code") } ?: throw Failure(404, "This invitation code is not valid.")
                if (invite.used) throw Failure(409, "This invitation has already been used.")
                if (invite.owner == me.id) throw Failure(409, "You cannot redeem your own invitation.")
                invite.used = true
                user(me)
            }
            route == "GET /v1/blogs" -> JsonArray(blogs.filter { it.user == me.id }.map(::blog))
            route == "POST /v1/blogs" -> {
                require(input.text("application_password").isNotBlank() && input.text("username").isNotBlank()) { "WordPress refused these credentials." }
                val url = input.text("url")
                require(blogs.none { it.user == me.id && it.url == url }) { "This blog is already connected." }
                blog(Blog(hex(), me.id, input.text("title"), url).also { blogs += it })
            }
            path.size == 3 && path[1] == "blogs" && method == "DELETE" -> { blogs.remove(ownBlog(me, id)); buildJsonObject { put("ok", true) } }
            path.size == 4 && path[1] == "blogs" && path[3] == "reconnect" -> {
                require(input.text("application_password").isNotBlank()) { "WordPress refused these credentials." }
                blog(ownBlog(me, id))
            }
            path.size == 4 && path[1] == "blogs" && path[3] == "posts" -> {
                val page = query["page"]?.toInt() ?: 1
                val size = query["per_page"]?.toInt() ?: 10
                val search = query["search"].orEmpty()
                JsonArray(ownBlog(me, id).posts.asReversed().filter { it.text("title").contains(search, true) || it.text("id") == search }
                    .drop((page - 1) * size).take(size))
            }
            route == "GET /v1/chats" -> JsonArray(chats.filter { it.user == me.id }.map { chat ->
                buildJsonObject { put("id", chat.id); put("title", chat.title); put("updated_at", chat.updated) }
            })
            route == "POST /v1/chats" -> {
                val chat = Chat(hex(), me.id, input.text("title").ifBlank { "A new thought" }, Instant.now().toString()).also { chats += it }
                buildJsonObject { put("id", chat.id); put("title", chat.title); put("updated_at", chat.updated) }
            }
            path.size == 4 && path[1] == "chats" && path[3] == "messages" && method == "GET" -> JsonArray(ownChat(me, id).messages)
            path.size == 4 && path[1] == "chats" && path[3] == "messages" -> message(me, ownChat(me, id), input)
            path.size == 4 && path[1] == "chats" && path[3] == "composer" && method == "GET" -> ownChat(me, id).composer
            path.size == 4 && path[1] == "chats" && path[3] == "composer" -> {
                val chat = ownChat(me, id)
                val revision = input["revision"]?.jsonPrimitive?.longOrNull ?: throw Failure(400, "A revision is needed.")
                if (revision <= chat.composer["revision"]!!.jsonPrimitive.longOrNull!!) throw Failure(409, "A newer composer is saved.")
                chat.composer = composerOf(input.text("text"), revision, input["post_refs"] ?: JsonArray(emptyList()))
                chat.composer
            }
            route == "GET /v1/posts" -> JsonArray(posts.values.filter { postOwners[it.text("id")] == me.id })
            route == "POST /v1/posts/draft" -> draft(me, input)
            path.size == 3 && path[1] == "posts" && method == "PATCH" -> {
                val post = ownPost(me, id)
                change(post, "title" to input["title"]!!, "markdown" to input["markdown"]!!, "categories" to input["categories"]!!)
            }
            path.size == 4 && path[1] == "posts" && path[3] == "publish" -> publish(me, ownPost(me, id), input)
            path.size == 4 && path[1] == "posts" && path[3] == "reconcile" -> {
                val post = ownPost(me, id)
                val wordpressId = input["wordpress_id"]!!.jsonPrimitive.longOrNull
                val blog = blogs.firstOrNull { it.id == post["blog_id"]?.jsonPrimitive?.contentOrNull }
                if (blog == null || post["wordpress_id"]?.jsonPrimitive?.longOrNull != wordpressId || blog.posts.none { it.text("id") == wordpressId.toString() }) {
                    throw Failure(409, "No WordPress post with this ID belongs to this draft.")
                }
                post
            }
            path.size == 3 && path[1] == "jobs" -> jobs[id] ?: throw Failure(404, "Unknown job.")
            else -> throw Failure(404, "No route for $route.")
        }
    }

    private fun message(me: Account, chat: Chat, input: JsonObject): JsonObject {
        val clientId = input.text("client_id")
        val agent = input.text("agent_type")
        if (agent !in config.agent_types) throw Failure(422, "The agent \"$agent\" is not offered on this server.")
        val refs = input["post_refs"] ?: JsonArray(emptyList())
        val mine = chat.messages.firstOrNull { it.text("client_id") == clientId }
        val message = mine ?: buildJsonObject {
            put("id", hex()); put("role", "user"); put("content", input.text("content")); put("status", "sent")
            put("created_at", Instant.now().toString()); put("post_refs", refs); put("client_id", clientId)
        }.also { chat.messages += it }
        val job = if (mine != null) jobs.values.first { it.text("message_id") == mine.text("id") } else {
            // The assistant stand-in: a reply made from the chat's own text.
            val words = input.text("content").split(Regex("\\s+")).filter { it.isNotBlank() }
            chat.messages += buildJsonObject {
                put("id", hex()); put("role", "assistant"); put("status", "sent"); put("created_at", Instant.now().toString())
                put("content", "($agent) You wrote ${words.size} words, starting with \"${words.take(5).joinToString(" ")}\"" +
                    (if (refs.jsonArray.isNotEmpty()) " and mentioning ${refs.jsonArray.size} posts." else "."))
            }
            chat.updated = Instant.now().toString()
            newJob(buildJsonObject { put("message_id", message.text("id")) })
        }
        return buildJsonObject { put("message", message); put("job_id", job.text("id")) }
    }

    private fun draft(me: Account, input: JsonObject): JsonObject {
        val chat = ownChat(me, input.text("chat_id"))
        // The writer stand-in: a draft made from the chat's own words.
        val said = chat.messages.filter { it.text("role") == "user" }.map { it.text("content") }
        val title = said.firstOrNull()?.split(Regex("\\s+"))?.take(6)?.joinToString(" ").orEmpty().ifBlank { "A new thought" }
        val markdown = "# $title\n\n" + said.joinToString("\n\n") + "\n\n_" + input.text("instruction") + "_"
        val post = if (input["new_post"]?.jsonPrimitive?.booleanOrNull == true) {
            buildJsonObject { put("id", hex()); put("title", title); put("markdown", markdown); put("categories", JsonArray(emptyList())); put("status", "draft"); put("blog_id", JsonNull); put("wordpress_id", JsonNull); put("url", "") }
                .also { posts[it.text("id")] = it; postOwners[it.text("id")] = me.id }
        } else change(ownPost(me, input.text("post_id")), "markdown" to JsonPrimitive(markdown))
        val job = newJob(buildJsonObject { put("post_id", post.text("id")) })
        return buildJsonObject { put("job_id", job.text("id")); put("post_id", post.text("id")) }
    }

    private fun publish(me: Account, post: JsonObject, input: JsonObject): JsonObject {
        val key = input.text("idempotency_key")
        // The same key gives the same post, never a second one.
        published[key]?.let { return posts.getValue(it) }
        val blog = ownBlog(me, input.text("blog_id"))
        val status = input.text("status")
        val linked = post["wordpress_id"]?.jsonPrimitive?.longOrNull
        val remote = blog.posts.firstOrNull { linked != null && it.text("id") == linked.toString() }
        val written = if (remote != null) {
            buildJsonObject { remote.forEach { (k, v) -> put(k, v) }; put("title", post.text("title")); put("status", status) }
                .also { blog.posts[blog.posts.indexOf(remote)] = it }
        } else remotePost(blog, post.text("title"), status).also { blog.posts += it }
        published[key] = post.text("id")
        return change(post, "status" to JsonPrimitive(status), "blog_id" to JsonPrimitive(blog.id),
            "wordpress_id" to JsonPrimitive(written.text("id").toLong()), "url" to JsonPrimitive(written.text("url")))
    }

    private fun remotePost(blog: Blog, title: String, status: String): JsonObject {
        val id = blog.nextId++
        return buildJsonObject {
            put("id", id); put("title", title); put("status", status); put("url", "${blog.url}/?p=$id")
            put("categories", JsonArray(emptyList())); put("modified", Instant.now().toString().take(19))
        }
    }

    private fun change(post: JsonObject, vararg fields: Pair<String, JsonElement>): JsonObject =
        JsonObject(post + fields).also { posts[it.text("id")] = it }

    private fun newJob(extra: JsonObject): JsonObject =
        JsonObject(extra + mapOf("id" to JsonPrimitive(hex()), "status" to JsonPrimitive("succeeded"))).also { jobs[it.text("id")] = it }

    private fun ownChat(me: Account, id: String) = chats.firstOrNull { it.id == id && it.user == me.id } ?: throw Failure(404, "Unknown chat.")
    private fun ownBlog(me: Account, id: String) = blogs.firstOrNull { it.id == id && it.user == me.id } ?: throw Failure(404, "Unknown blog.")
    private fun ownPost(me: Account, id: String) = posts[id]?.takeIf { postOwners[id] == me.id } ?: throw Failure(404, "Unknown post.")

    private fun session(account: Account) = buildJsonObject {
        put("token", hex().also { tokens[it] = account.id })
        put("user", user(account))
    }

    private fun user(account: Account) = buildJsonObject {
        put("id", account.id); put("display_name", account.name); put("role", account.role); put("tier", account.tier)
    }

    private fun blog(blog: Blog) = buildJsonObject {
        put("id", blog.id); put("title", blog.title); put("url", blog.url); put("connected", true); put("plugin_version", "1.4.0")
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private companion object {
        fun hex() = UUID.randomUUID().toString().replace("-", "")
        fun composerOf(text: String, revision: Long, refs: JsonElement) = buildJsonObject { put("text", text); put("revision", revision); put("post_refs", refs) }
    }
}
