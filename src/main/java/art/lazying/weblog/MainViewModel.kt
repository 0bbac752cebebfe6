/*
 * Holds the app's screen state as Compose-observable properties and turns user actions into
 * server, vault and repository calls. Most network work goes through runAction, a single busy gate
 * that drops a new action while one runs and sorts failures into a retryable connection issue or a
 * one-off notice. Sign-in stores a pending attempt in the vault, and accept then swaps in a
 * session and its repository. AI-backed sends and generations wait behind a remembered per-binding
 * consent. A five-second foreground loop keeps syncing between actions.
 */
package art.lazying.weblog

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as WeBlogApplication
    /**
     * Seeded from preferences. A restored session in init overrides it, and only configure and
     * moveToCanonical change it later.
     */
    var server by mutableStateOf(app.preferences.getString("server", "https://weblog.example")!!); private set
    var configured by mutableStateOf(app.preferences.getBoolean("configured", false)); private set
    /**
     * The server's public config, first restored from the per-server preference cache and then
     * replaced by each successful fetch.
     */
    var config by mutableStateOf<Config?>(null); private set
    var session by mutableStateOf<Session?>(null); private set
    var repo by mutableStateOf<Repository?>(null); private set
    val emptyState = MutableStateFlow(Workspace())
    var busy by mutableStateOf(false); private set
    var notice by mutableStateOf<String?>(null); internal set
    var offline by mutableStateOf(false); private set
    var connectionIssue by mutableStateOf<String?>(null); private set
    /**
     * Increases by one for each successful enqueue, so observers can react to every send, even
     * repeated sends from the same chat.
     */
    var sendSequence by mutableLongStateOf(0L); private set
    var lastSentChatId by mutableStateOf<String?>(null); private set
    var billing by mutableStateOf<Billing?>(null); private set
    var invites by mutableStateOf(emptyList<Invite>()); private set
    var createdInvite by mutableStateOf<CreatedInvite?>(null); private set
    var loginPending by mutableStateOf(false); private set
    /**
     * Non-null while a consent prompt is showing: it is the config the user is being asked to
     * share with, and afterConsent holds the action to resume.
     */
    var aiConsent by mutableStateOf<Config?>(null); private set
    private var afterConsent: (() -> Unit)? = null
    /**
     * The foreground sync coroutine. foreground cancels and replaces it, so at most one runs at a
     * time.
     */
    private var loop: Job? = null

    /**
     * A failure anywhere in the restore steps only sets a notice. It does not clear the vault or
     * preferences.
     */
    init {
        try {
            session = app.vault.read().session
            loginPending = app.vault.read().attempt != null
            session?.let { kept ->
                server = kept.server
                repo = app.repository(kept)
                app.scheduleSync()
            }
            // The cached config is keyed by server, so after a restored session changes the server
            // this reads that server's cache.
            config = app.preferences
                .getString("public-config:" + server, null)
                ?.let { wire.decodeFromString<Config>(it) }
            // Runs through the busy gate, so user actions started before this finishes are
            // dropped.
            runAction {
                refreshConfig()
                repo?.refresh()
                loadAccount()
            }
        } catch (_: Exception) {
            notice = "Saved storage could not be opened. Your data has not been reset."
        }
    }

    /**
     * Maps errors to user text. Unlisted errors show their own message cut to 220 characters, so a
     * 500-character message shows only its first 220.
     */
    private fun safeError(error: Exception) = when (error) {
        is ApiFailure -> error.message ?: "The server could not complete this request."
        is IOException -> "Unable to reach your server. Changes are saved on this device."
        is kotlinx.serialization.SerializationException ->
            "The server response did not match the WeBlog contract. Your local work is safe."
        else -> error.message?.take(220) ?: "Could not complete this action. Your local work is safe."
    }

    fun message(value: String) {
        notice = value
    }

    fun dismissNotice() {
        notice = null
    }

    /**
     * Returns at once if another action is running. The new action is dropped, not queued.
     */
    fun runAction(action: suspend () -> Unit) {
        if (busy) return
        viewModelScope.launch {
            busy = true
            try {
                action()
                offline = false
                connectionIssue = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                recordFailure(error)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Retryable means the ApiFailure's own flag, or any IOException. Retryable failures go to
     * connectionIssue and mark the app offline. Others go to notice. A 4xx ApiFailure with
     * retryable false leaves offline false and shows a notice.
     */
    private fun recordFailure(error: Exception) {
        val retryable = if (error is ApiFailure) error.retryable else error is IOException
        offline = retryable
        val value = safeError(error)
        if (retryable) connectionIssue = value else notice = value
    }

    suspend fun refreshConfig() {
        val endpoint = server
        val response = Api(endpoint).raw("GET", "/v1/config")
        val fresh = wire.decodeFromString<Config>(response)
        // The fetch suspends. If the server changed meanwhile, the stale result is discarded
        // rather than overwriting the new server's config.
        if (server == endpoint) {
            config = fresh
            app.preferences.edit().putString("public-config:$endpoint", wire.encodeToString(fresh)).apply()
        }
    }

    /**
     * Fetches and decodes the new server's config before persisting anything, so an unreachable or
     * malformed server leaves the old settings intact.
     */
    fun configure(raw: String) = runAction {
        check(session == null) { "Sign out before changing the server." }
        val normalized = Protocol.server(raw, false)
        val response = Api(normalized).raw("GET", "/v1/config")
        val loaded = wire.decodeFromString<Config>(response)
        // Any pending login belongs to the previous server, so it is dropped.
        app.vault.update { it.copy(attempt = null) }
        // commit is synchronous. A failed write throws inside runAction, before the in-memory
        // server changes.
        check(app.preferences.edit().putString("server", normalized).putBoolean("configured", true).commit()) {
            "Check failed."
        }
        server = normalized
        config = loaded
        configured = true
        loginPending = false
        app.preferences.edit().putString("public-config:$normalized", wire.encodeToString(loaded)).apply()
    }

    fun editServer() {
        // Returning to server entry is only allowed while signed out.
        if (session == null) configured = false
    }

    /**
     * Manages the busy flag itself instead of using runAction, so its failures go to notice and
     * never mark the app offline.
     */
    fun moveToCanonical(verifier: CanonicalServiceVerifier = CanonicalServiceVerifier()) {
        if (busy) return
        viewModelScope.launch {
            busy = true
            try {
                val currentSession = requireNotNull(session)
                val currentRepository = requireNotNull(repo)
                val endpoint = app.moveToCanonical(currentSession, currentRepository, verifier)
                // app.moveToCanonical is expected to have written the adopted session to the
                // vault, and the UI state is rebuilt from that record.
                val adopted = requireNotNull(app.vault.read().session)
                server = adopted.server
                session = adopted
                repo = app.repository(adopted)
                config = endpoint.config
                configured = true
                // Any pending consent was bound to the old server, so it is discarded.
                cancelAiConsent()
                app.preferences.edit()
                    .putString("public-config:${adopted.server}", wire.encodeToString(endpoint.config))
                    .apply()
                offline = false
                connectionIssue = null
                app.scheduleSync()
                // Reads the new repository's queue to choose the notice text.
                val pending = repo!!.store.state.value.queue.isNotEmpty()
                notice = if (pending) {
                    "Now using WeBlog. Your queued messages are saved. Review sharing permission and retry when ready."
                } else {
                    "Now using WeBlog. Your account and saved writing are unchanged."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = when (error) {
                    is IOException, is kotlinx.serialization.SerializationException -> {
                        "The new WeBlog address could not verify this account. Your current " +
                            "connection and saved writing are unchanged. You can retry later."
                    }
                    else -> safeError(error)
                }
            } finally {
                busy = false
            }
        }
    }

    /**
     * Rejects the result if the user signed in elsewhere or switched servers while the request
     * ran. The session is stored with the server the request actually used, whatever the response
     * says.
     */
    private fun accept(value: Session, expectedServer: String) {
        check(session == null && server == expectedServer) { "The login context changed. Start again." }
        val adopted = value.copy(server = expectedServer)
        app.vault.update { it.copy(session = adopted, attempt = null) }
        session = adopted
        repo = app.repository(adopted)
        loginPending = false
        app.scheduleSync()
    }

    fun login(username: String, password: String) = runAction {
        val endpoint = server
        accept(wire.decodeFromString(Api(endpoint).raw("POST", "/v1/auth/login", json(
            "username" to username,
            "password" to password,
        ))), endpoint)
        repo?.refresh()
        loadAccount()
    }

    fun register(username: String, password: String, name: String, code: String) = runAction {
        val endpoint = server
        accept(wire.decodeFromString(Api(endpoint).raw("POST", "/v1/auth/register", json(
            "username" to username,
            "password" to password,
            "display_name" to name,
            "code" to code,
        ))), endpoint)
        repo?.refresh()
        loadAccount()
    }

    /**
     * Fetches config first, so the provider check uses the server's current settings rather than
     * the cache.
     */
    fun startLogin(provider: String, open: (String) -> Unit) = runAction {
        refreshConfig()
        check(config?.login_enabled == true && provider in config?.providers.orEmpty()) {
            "This login provider is not enabled."
        }
        val endpoint = server
        // The verifier stays on the device inside the saved attempt. Only the challenge derived
        // from it is sent here.
        val verifier = Protocol.verifier()
        val response = Api(endpoint).raw("POST", "/v1/auth/start", json(
            "provider" to provider,
            "code_challenge" to Protocol.challenge(verifier),
            "redirect_uri" to "art.lazying.weblog://auth",
        ))
        val start = wire.decodeFromString<AuthStart>(response)
        val authorization = start.authorization_url.toHttpUrlOrNull()
        // The authorization URL must parse, use HTTPS and carry no username or password before it
        // is opened.
        check(
            authorization != null
                && authorization.isHttps
                && authorization.username.isEmpty()
                && authorization.password.isEmpty(),
        ) { "The server returned an unsafe login URL." }
        // Rechecked after the network calls, since the server or session may have changed while
        // they ran.
        check(server == endpoint && session == null) { "Check failed." }
        // The attempt records endpoint, id, verifier and start time, so a later redirect or
        // checkLogin can finish it.
        app.vault.update { it.copy(attempt = LoginAttempt(endpoint, start.attempt_id, verifier, System.currentTimeMillis())) }
        loginPending = true
        open(start.authorization_url)
    }

    /**
     * After the browser sign-in, completes the pending attempt with its verifier alone, for when the
     * redirect did not come back to the app.
     */
    fun checkLogin() = runAction {
        val pending = pendingLogin()
        // Unlike exchangeLogin, no authorization code is sent, only the attempt id and the
        // verifier.
        accept(wire.decodeFromString(Api(pending.server).raw("POST", "/v1/auth/complete", json(
            "attempt_id" to pending.id,
            "code_verifier" to pending.verifier,
        ))), pending.server)
        repo?.refresh()
        loadAccount()
    }

    fun cancelLogin() {
        try {
            app.vault.update { it.copy(attempt = null) }
            loginPending = false
        } catch (_: Exception) {
            notice = "Could not clear the login attempt."
        }
    }

    /**
     * Waits for any running action to finish. exchangeLogin still goes through runAction and is
     * dropped if another action starts first.
     */
    fun completeLogin(uri: String) {
        viewModelScope.launch {
            while (busy) delay(50)
            exchangeLogin(uri)
        }
    }

    /** The saved browser login, for this signed-out server. */
    private fun pendingLogin(): LoginAttempt {
        // Completing a login needs no session and a pending attempt made for the current server.
        check(session == null) { "Already signed in. Sign out before switching accounts." }
        val pending = app.vault.read().attempt ?: error("No pending login. Start again from WeBlog.")
        check(pending.server == server) { "Login server changed. Start again." }
        return pending
    }

    private fun exchangeLogin(uri: String) = runAction {
        val pending = pendingLogin()
        // The redirect URI is checked against the pending attempt and the current time before any
        // network call.
        val code = Protocol.completion(uri, pending, System.currentTimeMillis())
        // The attempt is cleared before the exchange, so it is used once. If the exchange fails,
        // login must be started again.
        app.vault.update { it.copy(attempt = null) }
        loginPending = false
        accept(wire.decodeFromString(Api(pending.server).raw("POST", "/v1/auth/complete", json(
            "attempt_id" to pending.id,
            "code" to code,
            "code_verifier" to pending.verifier,
        ))), pending.server)
        repo?.refresh()
        loadAccount()
    }

    /**
     * Each await is followed by a check that repo is still the same object. Results that arrive
     * after a sign-out or server move are discarded.
     */
    suspend fun loadAccount() {
        val active = repo ?: return
        val user = active.me()
        if (repo !== active) return
        // The fetched user is merged into the session and written to the vault, so the next
        // restore sees it.
        session = session?.copy(user = user)
        app.vault.update { it.copy(session = session) }
        val payment = active.billing()
        if (repo === active) billing = payment
        // Invites are only fetched for the owner role. Other users keep whatever list they already
        // had.
        if (user.role == "owner") {
            val loaded = active.invites()
            if (repo === active) invites = loaded
        }
    }

    fun refresh() = runAction {
        refreshConfig()
        repo?.sync()
        repo?.refresh()
        loadAccount()
    }

    fun newChat() {
        try { repo?.newChat() } catch (error: Exception) { notice = safeError(error) }
    }

    fun selectChat(id: String) {
        try { repo?.selectChat(id) } catch (error: Exception) { notice = safeError(error) }
    }

    fun editComposer(id: String, text: String, refs: List<PostRef>? = null) {
        try {
            repo?.editComposer(id, text, refs)
            app.scheduleSync()
        } catch (error: Exception) {
            notice = safeError(error)
        }
    }

    /**
     * Returns whether the reference was applied, so the caller can tell success apart after the
     * notice is set.
     */
    fun chooseReference(id: String, text: String, option: PostOption): Boolean {
        return try {
            val active = config
            require(active?.post_references_enabled == true) {
                "Post mentions are not enabled on this server. Your writing stays saved."
            }
            requireNotNull(repo).chooseReference(id, text, option)
            app.scheduleSync()
            true
        } catch (error: Exception) {
            notice = safeError(error)
            false
        }
    }

    fun resolveComposer(id: String, useServer: Boolean) {
        try {
            repo?.resolveComposerConflict(id, useServer)
            app.scheduleSync()
        } catch (error: Exception) {
            notice = safeError(error)
        }
    }

    fun send(id: String) {
        // Looks at the composer of this chat in the repository's current store state. A missing
        // repo or chat counts as no references.
        val referenced = repo?.store?.state?.value?.chats?.firstOrNull { it.localId == id }
            ?.composer?.post_refs?.isNotEmpty() == true
        if (referenced && config?.post_references_enabled != true) {
            notice = "Post mentions are waiting for server support. Your text and references stay saved."
            return
        }
        // Nothing is enqueued until consent exists. Without it, the enqueue waits for
        // agreeAiConsent.
        withAiConsent { binding ->
            try {
                requireNotNull(repo).enqueue(id, binding)
                lastSentChatId = id
                sendSequence += 1
                app.scheduleSync()
                // The queue is saved locally first. This sync goes through the busy gate and is
                // dropped if an action is running, but scheduleSync was already requested.
                runAction { sendSync() }
            } catch (error: Exception) {
                notice = safeError(error)
            }
        }
    }

    fun retryQueue() {
        withAiConsent { binding ->
            repo?.retryQueue(binding)
            app.scheduleSync()
            runAction { retryQueueSync() }
        }
    }

    /**
     * Consent is remembered per provider binding derived from the server and config, so a new
     * server or provider asks again. The action receives that binding.
     */
    private fun withAiConsent(action: (String) -> Unit) {
        val active = config
        if (active?.ai_enabled != true || active.model_provider.isBlank()) {
            notice = "AI is not available on this server. Your writing stays saved here."
            return
        }
        val binding = Protocol.providerBinding(server, active)
        val key = "ai-consent:$binding"
        if (app.preferences.getBoolean(key, false)) {
            action(binding)
        } else {
            aiConsent = active
            // The closure captures this binding. agreeAiConsent recomputes it from the stored
            // config to save the preference.
            afterConsent = { action(binding) }
        }
    }

    fun agreeAiConsent() {
        val active = aiConsent ?: return
        val continuation = afterConsent
        val binding = Protocol.providerBinding(server, active)
        // commit makes the consent durable before the held action runs. On failure the prompt
        // stays open.
        val saved = app.preferences.edit()
            .putBoolean("ai-consent:$binding", true)
            .commit()
        if (!saved) {
            notice = "Could not save sharing permission."
            return
        }
        aiConsent = null
        afterConsent = null
        continuation?.invoke()
    }

    fun cancelAiConsent() {
        aiConsent = null
        afterConsent = null
    }

    fun editDraft(id: String, title: String, markdown: String, categories: List<String>) {
        try {
            repo?.editDraft(id, title, markdown, categories)
            app.scheduleSync()
        } catch (error: Exception) {
            notice = safeError(error)
        }
    }

    /**
     * Consent is checked first. The generation then runs inside the busy gate.
     */
    fun generate(chatId: String, instruction: String, updateId: String?) {
        withAiConsent { binding ->
            runAction {
                val active = requireNotNull(repo)
                // The basis is captured before generation, so reviewGeneration can compare it with
                // the draft's state after the sync.
                val expectedBasis = active.currentBasis(chatId, updateId)
                active.generateDraft(chatId, instruction, updateId, binding)
                app.scheduleSync()
                sendSync()
                active.reviewGeneration(chatId, updateId, expectedBasis)
                notice = "Preview generated. Choose Use when you want to update this draft."
            }
        }
    }

    fun resolveDraftAttempt() {
        try { repo?.resolveDraftAttempt() } catch (error: Exception) { notice = safeError(error) }
    }

    fun publish(id: String, blogId: String, status: String) = runAction {
        repo?.publish(id, blogId, status)
        notice = "WordPress confirmed this post."
    }

    fun retryPublication(key: String) = runAction {
        repo?.retryPublish(key)
        notice = "WordPress confirmed this saved operation."
    }

    /**
     * A failure is given to done and then rethrown, so runAction also records it. done(null) runs
     * only on success.
     */
    fun recoverPublication(key: String, wordpressId: Long, done: (String?) -> Unit) = runAction {
        try {
            requireNotNull(repo).recoverPublish(key, wordpressId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            done(safeError(error))
            throw error
        }
        done(null)
        notice = "Existing WordPress post verified and recovered. No WordPress changes were made."
    }

    fun connect(url: String, username: String, password: String, title: String, done: () -> Unit) =
        runAction {
            repo?.connect(url, username, password, title)
            done()
            notice = "WordPress connected."
        }

    fun reconnect(blog: Blog, username: String, password: String, done: () -> Unit) =
        runAction {
            requireNotNull(repo).reconnect(blog, username, password)
            done()
            notice = "WordPress access verified. Existing post links were kept."
        }

    fun disconnect(blog: Blog) = runAction { repo?.disconnect(blog) }

    fun setAgent(agent: String) {
        try { repo?.setAgent(agent) } catch (error: Exception) { notice = safeError(error) }
    }

    fun createInvite() {
        runAction {
            createdInvite = repo?.invite()
            // Reloads the full list after creating one, so the new invite appears alongside
            // existing ones.
            invites = repo?.invites().orEmpty()
        }
    }

    fun clearInvite() {
        createdInvite = null
    }

    fun redeem(code: String) {
        runAction {
            repo?.redeem(code)
            loadAccount()
            notice = "Invitation redeemed."
        }
    }

    /**
     * With revoke set, the current session is added to the vault's revocations before being
     * cleared. Every in-memory account field is reset, and any consent prompt is cancelled.
     */
    private fun localSignOut(revoke: Boolean) {
        val revoked = session
        app.vault.update { current ->
            current.copy(
                session = null,
                attempt = null,
                revocations = if (revoke && revoked != null) current.revocations + revoked else current.revocations,
            )
        }
        session = null
        repo = null
        billing = null
        invites = emptyList()
        createdInvite = null
        loginPending = false
        cancelAiConsent()
        app.forgetRepository()
        app.scheduleSync()
    }

    fun logout() = runAction {
        localSignOut(revoke = true)
        notice = "Signed out. Local drafts remain for this account."
        // Revocation runs after local sign-out, so local sign-out still happens even if this call
        // then fails.
        app.revokePending()
    }

    fun deleteAccount() = runAction {
        repo?.deleteAccount()
        // Deletion passes revoke false, so the deleted account's session is not queued for
        // revocation. Sign-out only happens if the server deletion succeeded.
        localSignOut(revoke = false)
        notice = "Account deleted. WordPress posts were not deleted."
    }

    /**
     * Any earlier loop is cancelled first, so calling this with true twice still leaves one loop.
     */
    fun foreground(active: Boolean) {
        loop?.cancel()
        loop = null
        if (!active) return
        loop = viewModelScope.launch {
            while (isActive) {
                delay(5000)
                // A tick is skipped while an action runs or nobody is signed in. The busy flag is
                // not set here, so user actions can start during a tick.
                if (busy || repo == null) continue
                try {
                    app.revokePending()
                    repo?.sync()
                    // The config is only refetched when a connection problem was recorded. A
                    // successful tick then clears the offline state.
                    if (connectionIssue != null) refreshConfig()
                    offline = false
                    connectionIssue = null
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    recordFailure(error)
                }
            }
        }
    }

}
