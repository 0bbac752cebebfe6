/*
 * Keeps a local workspace and a remote server in step for chats, composers, an outbox of queued
 * messages, drafts, draft jobs, WordPress blogs and pending publications. Local edits go through
 * save, which runs a pure Workspace-to-Workspace transform on the store after an ownership check.
 * Network methods fetch JSON through api.raw, decode it with wire, then save the result. refresh,
 * sync, generateDraft, publish, retryPublish, recoverPublish and reconnect each hold one shared
 * mutex, so they never overlap each other or a whileIdle action. Revision numbers let a result be
 * applied only when the revision read before the request still matches, so edits made while a
 * request runs are kept.
 */
package art.lazying.weblog

import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the account check stillOwned, which is consulted before changes and often again after a
 * network call, so data fetched for one account is not written or returned once the account has
 * changed.
 */
class Repository(val api: Api, val store: WorkspaceStore, private val stillOwned: () -> Boolean) {

    /**
     * Taken by the long-running operations; kotlinx Mutex is not reentrant, so code holding it
     * must not call another method that also takes it.
     */
    private val mutex = Mutex()

    /**
     * Throws IllegalStateException when stillOwned reports false; every save call runs it first,
     * so an account change stops a mutation before the store is touched.
     */
    private fun owned() {
        if (!stillOwned()) throw IllegalStateException("The account changed. Reopen this screen.")
    }

    /**
     * Public form of the same check, for callers that need to confirm ownership without changing
     * anything.
     */
    fun assertOwned() = owned()

    /**
     * Runs a non-suspending action under the shared mutex after the ownership check, so it cannot
     * interleave with refresh, sync, publishing or draft generation; the return inside withLock is
     * allowed because withLock is inline.
     */
    suspend fun <T> whileIdle(action: () -> T): T {
        mutex.withLock {
            owned()
            return action()
        }
    }

    /**
     * Every workspace mutation passes through here: the change receives the current Workspace and
     * returns a replacement, and an ownership failure throws before store.update is reached.
     */
    private fun save(change: (Workspace) -> Workspace) {
        owned()
        store.update(change)
    }

    /**
     * Each id goes through Api.segment before it is placed in a request path.
     */
    private fun chatPath(id: String) = "/v1/chats/${Api.segment(id)}"
    private fun postPath(id: String) = "/v1/posts/${Api.segment(id)}"

    /**
     * The new chat gets a random UUID as its local id and becomes the selected chat; ensureChat
     * creates the server chat only when it is first needed.
     */
    fun newChat(): String {
        owned()
        val id = UUID.randomUUID().toString()
        save { it.copy(chats = it.chats + LocalChat(id), selectedChat = id) }
        return id
    }
    fun selectChat(id: String) = save { it.copy(selectedChat = id) }
    /**
     * A non-null refs replaces the references and sets composerRefsEdited; null keeps the current
     * references and leaves the flag as it was.
     */
    fun editComposer(
        id: String,
        text: String,
        refs: List<PostRef>? = null,
    ) = save { state ->
        state.copy(
            chats = state.chats.map {
                // The new revision is the larger of old revision + 1 and the clock in
                // milliseconds, so it always rises: old 5 with clock 900 gives 900, old 1000 with
                // clock 900 gives 1001.
                if (it.localId != id) it else it.copy(
                    composer = Composer(
                        text,
                        maxOf(
                            it.composer.revision + 1,
                            System.currentTimeMillis(),
                        ),
                        PostReferences.snapshot(refs ?: it.composer.post_refs),
                    ),
                    composerRefsEdited = it.composerRefsEdited || refs != null,
                )
            },
        )
    }
    /**
     * Adds one mention to the composer and records its label under ref.key, replacing any label
     * already stored for that key.
     */
    fun chooseReference(
        id: String,
        text: String,
        option: PostOption,
    ) = save { state ->
        state.copy(
            chats = state.chats.map {
                // distinct keeps one copy of a reference chosen twice; composerRefsEdited is
                // always set, so sync will want to push the references.
                if (it.localId != id) it else it.copy(
                    composer = Composer(
                        text,
                        maxOf(
                            it.composer.revision + 1,
                            System.currentTimeMillis(),
                        ),
                        PostReferences.snapshot(
                            (it.composer.post_refs + option.ref).distinct(),
                        ),
                    ),
                    composerRefsEdited = true,
                )
            },
            referenceLabels = state.referenceLabels + (
                option.ref.key to option.label
            ),
        )
    }

    /**
     * Does nothing unless the chat has a saved conflict. Using the server copy marks it as synced
     * so sync will not push it; keeping the local copy leaves syncedRevision alone so the next
     * sync pushes it.
     */
    fun resolveComposerConflict(id: String, useServer: Boolean) = save { state ->
        state.copy(
            chats = state.chats.map {
                val conflict = it.composerConflict
                // Example for keeping local text: conflict revision 2000, local 1500, clock 1800
                // gives max(2000, 1800) + 1 = 2001.
                if (it.localId != id || conflict == null) it else it.copy(
                    // Keeping the local text needs a revision newer than both sides.
                    composer = if (useServer) conflict else it.composer.copy(
                        revision = maxOf(
                            conflict.revision,
                            maxOf(it.composer.revision, System.currentTimeMillis()),
                        ) + 1,
                    ),
                    syncedRevision = if (useServer) conflict.revision else it.syncedRevision,
                    composerConflict = null,
                    composerRefsEdited = !useServer,
                )
            },
        )
    }

    /**
     * The agent is copied into each message at enqueue time, so changing it later does not alter
     * messages already queued.
     */
    fun setAgent(agent: String) = save { it.copy(agent = agent) }

    /**
     * Moves the composer of one chat into the outbox. Throws NoSuchElementException for an unknown
     * chat and IllegalArgumentException for blank text or an unresolved conflict.
     */
    fun enqueue(
        id: String,
        providerBinding: String = "",
    ) {
        owned()
        val chat = store.state.value.chats.first { it.localId == id }
        val text = chat.composer.text.trim()
        require(text.isNotBlank())
        require(chat.composerConflict == null) {
            "Review the saved composer conflict before sending."
        }
        // The message snapshots the trimmed text, current agent, binding and references; its
        // clientId is later sent as client_id and used to remove it from the queue.
        val message = QueuedMessage(
            clientId = UUID.randomUUID().toString(),
            chatId = id,
            content = text,
            agent = store.state.value.agent,
            providerBinding = providerBinding,
            post_refs = PostReferences.snapshot(chat.composer.post_refs),
        )
        // Save the message and clear its source composer as one mutation.
        save { state ->
            state.copy(
                queue = state.queue + message,
                chats = state.chats.map {
                    // The emptied composer gets a higher revision, so sync pushes the cleared
                    // state; composerRefsEdited becomes true when references were dropped so that
                    // change is pushed too.
                    if (it.localId != id) it else it.copy(
                        composer = Composer(
                            "",
                            maxOf(
                                it.composer.revision + 1,
                                System.currentTimeMillis(),
                            ),
                        ),
                        composerRefsEdited = it.composerRefsEdited ||
                            it.composer.post_refs.isNotEmpty(),
                    )
                },
            )
        }
    }

    /**
     * Clears the error on every queued message and gives all of them the same binding, so sync
     * will attempt each one again and check the new binding.
     */
    fun retryQueue(binding: String) = save {
        it.copy(queue = it.queue.map { message ->
            message.copy(error = null, providerBinding = binding)
        })
    }

    /**
     * Refuses edits while a publication for this post is pending; the check is made against the
     * same state the change is computed from.
     */
    fun editDraft(
        id: String,
        title: String,
        markdown: String,
        categories: List<String>,
    ) = save { state ->
        require(state.publications.none { it.postId == id }) {
            "Resolve the pending publication before editing."
        }
        // dirty makes sync upload the draft through saveDraft and makes pullPosts keep the
        // authored fields; the revision bump lets saveDraft and publish notice edits made during a
        // request. An unknown id changes nothing.
        state.copy(
            drafts = state.drafts.map {
                if (it.post.id != id) it else it.copy(
                    post = it.post.copy(
                        title = title,
                        markdown = markdown,
                        categories = categories,
                    ),
                    dirty = true,
                    revision = it.revision + 1,
                )
            },
        )
    }

    /**
     * Returns the known remote id without a request; otherwise creates the chat on the server and
     * records its id. Callers hold the mutex, so two calls for the same chat cannot both create
     * one.
     */
    private suspend fun ensureChat(localId: String): String {
        val chat = store.state.value.chats.first { it.localId == localId }
        chat.remoteId?.let { return it }
        owned()
        val created = wire.decodeFromString<Chat>(
            api.raw("POST", "/v1/chats", json("title" to chat.title)),
        )
        save { state ->
            state.copy(chats = state.chats.map {
                if (it.localId != localId) it else it.copy(remoteId = created.id)
            })
        }
        return created.id
    }

    /**
     * Reloads blogs, adopts server chats, pulls posts, then remote posts for each ready blog, then
     * each remote chat. Each step saves at once, so a failure part way keeps the earlier steps.
     */
    suspend fun refresh() = mutex.withLock {
        owned()
        val blogs = wire.decodeFromString<List<Blog>>(api.raw("GET", "/v1/blogs"))
        save { it.copy(blogs = blogs) }

        val remoteChats = wire.decodeFromString<List<Chat>>(api.raw("GET", "/v1/chats"))
        // Server chats not linked to any local chat are adopted with the server id as both local
        // and remote id; one is selected only when nothing is selected yet.
        save { state ->
            val adopted = remoteChats
                .filter { remote -> state.chats.none { it.remoteId == remote.id } }
                .map { LocalChat(it.id, it.id, it.title, syncedRevision = 0) }
            val chats = state.chats + adopted
            state.copy(chats = chats, selectedChat = state.selectedChat ?: adopted.firstOrNull()?.localId)
        }

        pullPosts()

        // Only connector-ready blogs are queried; each result replaces the entry for that blog id,
        // and entries for other blogs stay as they were.
        blogs.filter { it.connectorReady }.forEach { blog ->
            val remote = wire.decodeFromString<List<RemotePost>>(
                api.raw("GET", "/v1/blogs/${Api.segment(blog.id)}/posts"),
            )
            save { it.copy(remotePosts = it.remotePosts + (blog.id to remote)) }
        }

        // Reads the state after adoption, so newly adopted chats are pulled too.
        store.state.value.chats.filter { it.remoteId != null }.forEach { pullChat(it) }
    }

    /**
     * The chat must already have a remote id; both callers filter for that. Messages are always
     * replaced with the server list.
     */
    private suspend fun pullChat(chat: LocalChat) {
        val messages = wire.decodeFromString<List<Message>>(
            api.raw("GET", "${chatPath(chat.remoteId!!)}/messages"),
        )
        val remoteComposer = wire.decodeFromString<Composer>(
            api.raw("GET", "${chatPath(chat.remoteId)}/composer"),
        )
        save { state ->
            state.copy(chats = state.chats.map {
                // Example: the snapshot and synced revision are both 10; if the user types during
                // the fetch the revision becomes 11, canAdopt is false and the local text stays.
                if (it.localId != chat.localId) it else {
                    // Adopt the server composer only when no local edit is
                    // pending and none happened during the fetch.
                    val canAdopt = it.composer.revision == it.syncedRevision &&
                        it.composer.revision == chat.composer.revision
                    it.copy(
                        composer = if (canAdopt) remoteComposer else it.composer,
                        syncedRevision = if (canAdopt) remoteComposer.revision else it.syncedRevision,
                        messages = messages,
                        // The flag clears only when the server composer is adopted.
                        composerRefsEdited = !canAdopt && it.composerRefsEdited,
                    )
                }
            })
        }
    }

    /**
     * Rebuilds drafts in server order. Dirty drafts keep their title, markdown and categories,
     * take server-controlled fields, and stay dirty; clean drafts are replaced by the server post,
     * keeping their revision or 0 for a new post.
     */
    private suspend fun pullPosts() {
        val posts = wire.decodeFromString<List<Post>>(api.raw("GET", "/v1/posts"))
        save { state ->
            val returned = posts.map { server ->
                val local = state.drafts.firstOrNull { it.post.id == server.id }
                if (local?.dirty == true) {
                    // The server controls these fields. Keep authored edits.
                    local.copy(
                        post = local.post.copy(
                            status = server.status,
                            blog_id = server.blog_id,
                            wordpress_id = server.wordpress_id,
                            url = server.url,
                        ),
                    )
                } else {
                    SavedDraft(server, revision = local?.revision ?: 0)
                }
            }
            val serverIds = posts.map { it.id }.toHashSet()
            // Local drafts the server did not return are kept and placed after the returned ones.
            val orphans = state.drafts.filter { it.post.id !in serverIds }
            state.copy(drafts = returned + orphans)
        }
    }

    /**
     * Sends in a fixed order: outbox, missing chats, composers, dirty drafts, then job polling.
     * Any thrown failure ends the whole pass, leaving later steps for the next sync.
     */
    suspend fun sync() = mutex.withLock {
        owned()
        // Fetch the server settings only when something needs sending.
        val needsConfig = store.state.value.chats.any {
            it.remoteId == null &&
                (it.composer.text.isNotBlank() ||
                    it.composer.post_refs.isNotEmpty()) ||
                it.composer.revision != it.syncedRevision
        } || store.state.value.queue.isNotEmpty()
        val config = if (needsConfig) wire.decodeFromString<Config>(
            api.raw("GET", "/v1/config"),
        ) else null
        // Checks ownership again after the config request.
        if (needsConfig) owned()

        // Do not send any queued message after the saved AI settings change.
        val provider = store.state.value.queue.any { it.providerBinding.isNotBlank() } &&
            (
                config?.ai_enabled != true ||
                    store.state.value.queue.any {
                        it.providerBinding !=
                            Protocol.providerBinding(api.server, config)
                    }
                )
        require(!provider) {
            "AI provider settings changed or are unavailable. Refresh, " +
                "then review sharing permission before retrying the outbox."
        }

        // Messages with an error are skipped and stay queued until retryQueue clears it; the list
        // is read once before the loop.
        for (message in store.state.value.queue.filter { it.error == null }) {
            try {
                // The message references and the server mention flag are passed to
                // PostReferences.withCapability to build the final body.
                val body = PostReferences.withCapability(
                    json(
                        "content" to message.content,
                        "client_id" to message.clientId,
                        "agent_type" to message.agent,
                    ),
                    message.post_refs,
                    config?.post_references_enabled,
                )
                // A second message for the same chat reuses the remote id saved by the first call.
                val remoteId = ensureChat(message.chatId)
                // Failure here leaves the item in the outbox.
                val result = wire.decodeFromString<MessageResult>(
                    api.raw("POST", "${chatPath(remoteId)}/messages", body),
                )
                // A mismatch throws, is caught below and rethrown, so the message stays queued
                // with no error set.
                require(
                    result.message.post_refs == message.post_refs,
                ) {
                    "The server did not confirm this message's post mentions. " +
                        "The original message remains safely queued."
                }
                // Removal from the queue and the new job and message are saved as one mutation.
                save { applyMessageResult(result, message, it) }
            } catch (failure: Exception) {
                // Cancellation is rethrown unchanged, so an interrupted send is not marked as
                // failed.
                if (failure is kotlinx.coroutines.CancellationException) throw failure
                // Only a non-retryable 4xx records an error on the message, so later syncs skip
                // it; other failures leave it to be sent again. Either way the failure ends this
                // sync.
                if (
                    failure is ApiFailure &&
                    failure.status in 400..499 &&
                    !failure.retryable
                ) {
                    save { state ->
                        state.copy(queue = state.queue.map {
                            if (it.clientId == message.clientId) {
                                it.copy(error = failure.message)
                            } else it
                        })
                    }
                }
                throw failure
            }
        }

        // Create remote chats for composers that have content to push.
        store.state.value.chats.forEach {
            // Unlinked chats with text or references get a server chat here, so the composer loop
            // below can push them.
            if (
                it.remoteId == null &&
                !(it.composer.text.isBlank() && it.composer.post_refs.isEmpty())
            ) {
                ensureChat(it.localId)
            }
        }

        // Only linked chats with an unpushed revision and no unresolved conflict are pushed.
        // Changed references are pushed only when the server supports mentions; otherwise the
        // require below throws and ends the sync.
        for (local in store.state.value.chats.filter {
            it.remoteId != null && it.composer.revision != it.syncedRevision &&
                it.composerConflict == null
        }) {
            // Keep local reference edits until the server supports mentions.
            require(
                !local.composerRefsEdited || config?.post_references_enabled == true,
            ) {
                "Your changed post mentions are saved on this device. Composer " +
                    "sync will resume when this server supports mentions."
            }
            // The request carries the local revision, which the server may reject with 409 when it
            // holds a newer composer.
            val request = PostReferences.withCapability(
                json(
                    "text" to local.composer.text,
                    "revision" to local.composer.revision,
                ),
                local.composer.post_refs,
                config?.post_references_enabled,
            )
            try {
                val saved = wire.decodeFromString<Composer>(
                    api.raw("PUT", "${chatPath(local.remoteId!!)}/composer", request),
                )
                // A reply whose text or references differ is not adopted; the chat stays unsynced
                // and is pushed again next time.
                if (
                    saved.text == local.composer.text &&
                    saved.post_refs == local.composer.post_refs
                ) save { state ->
                    // Adopt the saved composer only if no local edit happened
                    // during the push.
                    state.copy(chats = state.chats.map {
                        // The revision check keeps an edit typed during the push; that chat
                        // remains unsynced.
                        if (it.localId != local.localId || it.composer.revision != local.composer.revision) it else {
                            it.copy(
                                composer = saved,
                                syncedRevision = saved.revision,
                                composerRefsEdited = false,
                            )
                        }
                    })
                }
            } catch (failure: ApiFailure) {
                // A 409 stores the server copy as composerConflict, which removes the chat from
                // this loop and blocks enqueue until resolveComposerConflict runs.
                if (failure.status == 409) {
                    val remote = wire.decodeFromString<Composer>(
                        api.raw("GET", "${chatPath(local.remoteId!!)}/composer"),
                    )
                    save { state ->
                        state.copy(chats = state.chats.map {
                            if (it.localId != local.localId) it else it.copy(
                                composerConflict = remote,
                            )
                        })
                    }
                    throw ApiFailure(409, "A newer composer was saved on your server. " +
                        "Your text and references are kept here; review both versions in Chat.")
                }
                throw failure
            }
        }

        // Skip drafts whose publication is still pending.
        store.state.value.drafts.filter { draft ->
            draft.dirty && store.state.value.publications.none { it.postId == draft.post.id }
        }.forEach { saveDraft(it) }

        // Polls each queued or running job; the tracked job keeps its chat and post ids, and only
        // status and error are updated.
        for (job in store.state.value.jobs.filter { it.status == "queued" || it.status == "running" }) {
            val remote = wire.decodeFromString<Job>(api.raw("GET", "/v1/jobs/${Api.segment(job.id)}"))
            save { state ->
                state.copy(jobs = state.jobs.map {
                    if (it.id == job.id) it.copy(status = remote.status, error = remote.error) else it
                })
            }
            // Uses the job as read before the poll; the chat is re-pulled only once it has a
            // remote id.
            job.chatId?.let { id ->
                store.state.value.chats.firstOrNull { it.localId == id && it.remoteId != null }?.let { pullChat(it) }
            }
            // Any job tied to a post triggers a full pullPosts after each poll.
            if (job.postId != null) pullPosts()
        }
    }

    /**
     * Removes the sent message by clientId, replaces any job or chat message with the same id,
     * then appends the new one, so applying a result twice leaves single copies.
     */
    private fun applyMessageResult(
        result: MessageResult,
        message: QueuedMessage,
        state: Workspace,
    ) = state.copy(
        queue = state.queue.filter { it.clientId != message.clientId },
        jobs = state.jobs.filter { it.id != result.job_id } + TrackedJob(result.job_id, message.chatId),
        chats = state.chats.map { chat ->
            if (chat.localId != message.chatId) chat else chat.copy(
                messages = chat.messages.filter { it.id != result.message.id } + result.message,
            )
        },
    )

    // Returns mention options and caches their labels in the workspace.
    suspend fun searchPostReferences(
        blogId: String?,
        query: String,
        page: Int = 1,
    ): List<PostOption> {
        // The query must be at most 200 characters with no control characters, and page must be 1
        // through 1000.
        owned()
        require(
            query.length <= 200 &&
                query.none { it.isISOControl() },
        ) { "Use a search of up to 200 characters." }
        require(1 <= page && page < 1001)
        // Without a blog, all server posts are fetched and filtered by title, ignoring case; an
        // empty query matches every post.
        val options = if (blogId == null) {
            val posts = wire.decodeFromString<List<Post>>(
                api.raw("GET", "/v1/posts"),
            )
            posts.filter {
                it.title.contains(query, ignoreCase = true)
            }.map { post ->
                PostOption(
                    PostRef("local", post.id),
                    ReferenceLabel(
                        post.title.ifBlank { "Untitled draft" },
                        "WeBlog · ${post.id.take(6)}",
                    ),
                )
            }
        } else {
            // The blog id must be 32 lowercase hex characters and name a connector-ready blog
            // already loaded, or first throws NoSuchElementException; results come 20 per page.
            require(Regex("[0-9a-f]{32}").matches(blogId))
            val blog = store.state.value.blogs.first {
                it.id == blogId && it.connectorReady
            }
            val posts = wire.decodeFromString<List<RemotePost>>(
                api.raw(
                    "GET",
                    "/v1/blogs/${Api.segment(blogId)}/posts" +
                        "?search=${Api.segment(query)}&page=$page&per_page=20",
                ),
            )
            posts.map { post ->
                PostOption(
                    PostRef("wordpress", post.id, blog.id),
                    ReferenceLabel(
                        post.title.ifBlank { "Untitled post" },
                        "${blog.title.ifBlank { "WordPress" }} · #${post.id}",
                    ),
                )
            }
        }
        // Skip saving labels when this search was cancelled.
        currentCoroutineContext().ensureActive()
        // The cached labels let chosen references be shown with titles later.
        save { state ->
            state.copy(referenceLabels = state.referenceLabels + options.associate {
                it.ref.key to it.label
            })
        }
        return options
    }

    /**
     * Uploads the authored fields, then replaces the draft only if its revision is unchanged;
     * example: uploaded at revision 3, edited to 4 during the request, so the server copy is
     * ignored and the draft stays dirty.
     */
    private suspend fun saveDraft(saved: SavedDraft) {
        owned()
        val post = wire.decodeFromString<Post>(api.raw("PATCH", postPath(saved.post.id), json(
            "title" to saved.post.title,
            "markdown" to saved.post.markdown,
            "categories" to saved.post.categories,
        )))
        save { state ->
            state.copy(drafts = state.drafts.map {
                if (it.post.id == post.id && it.revision == saved.revision) {
                    SavedDraft(post, revision = it.revision)
                } else it
            })
        }
    }

    /**
     * Asks the server to draft a new post or update an existing one from a chat. The binding check
     * runs only when a binding is given, with ownership checked again after the config request.
     */
    suspend fun generateDraft(
        chatId: String,
        instruction: String,
        updateId: String?,
        providerBinding: String = "",
    ) = mutex.withLock {
        owned()
        if (providerBinding.isNotBlank()) {
            val config = wire.decodeFromString<Config>(
                api.raw("GET", "/v1/config"),
            )
            require(
                config.ai_enabled &&
                    Protocol.providerBinding(api.server, config) == providerBinding,
            ) { "AI provider settings changed. Refresh and review sharing permission." }
            owned()
        }
        require(instruction.isNotBlank())
        // A recorded attempt blocks further requests until resolveDraftAttempt or reviewGeneration
        // clears it.
        require(store.state.value.draftAttempt == null) {
            "Review the previous draft request before making another."
        }
        // Wait until queued messages for this chat have been sent.
        require(store.state.value.queue.none { it.chatId == chatId }) {
            "Wait for this chat's outbox to reach the server first."
        }
        require(
            store.state.value.jobs.none {
                it.chatId == chatId &&
                    (it.status == "queued" || it.status == "running")
            },
        ) { "Wait for the saved chat job to finish first." }
        // An update target must exist and have no unsaved edits.
        updateId?.let { id ->
            store.state.value.drafts.firstOrNull { it.post.id == id && !it.dirty }
                ?: throw IllegalArgumentException("Save the selected draft before generating an update.")
        }
        // The chat is linked before the attempt is recorded.
        val remoteChatId = ensureChat(chatId)
        // The attempt is saved before the request and marked uncertain, so it stays recorded if
        // the request fails or never returns.
        save {
            it.copy(
                draftAttempt = DraftAttempt(
                    chatId = chatId,
                    postId = updateId,
                    instruction = instruction,
                    uncertain = true,
                ),
            )
        }

        // new_post is true only when no update target is given; post_id is added only for updates.
        val fields = mutableListOf<Pair<String, Any?>>(
            "chat_id" to remoteChatId,
            "instruction" to instruction,
            "new_post" to (updateId == null),
        )
        if (updateId != null) fields += "post_id" to updateId
        val payload = json(*fields.toTypedArray())
        val result = wire.decodeFromString<DraftResult>(
            api.raw("POST", "/v1/posts/draft", payload),
        )
        // Tracking the job with its post id makes sync poll it and pull posts afterwards.
        save { it.copy(jobs = it.jobs + TrackedJob(result.job_id, chatId, result.post_id)) }
        pullPosts()
    }

    /**
     * Clears the attempt with no checks.
     */
    fun resolveDraftAttempt() = save { it.copy(draftAttempt = null) }

    /**
     * What a draft request rests on: the revision of the draft it updates, or null for a new post.
     */
    fun currentBasis(chatId: String, updateId: String?): Long? {
        owned()
        require(store.state.value.chats.any { it.localId == chatId })
        // Returns null for a new post; an unknown update id throws NoSuchElementException.
        return updateId?.let { id -> store.state.value.drafts.first { it.post.id == id }.revision }
    }

    /**
     * Clears the recorded attempt once its job is tracked and the draft it updates is unchanged;
     * otherwise the attempt stays for review.
     */
    fun reviewGeneration(chatId: String, updateId: String?, expectedBasis: Long?) = save { state ->
        val attempt = state.draftAttempt
        // The recorded attempt must match this chat and target.
        require(attempt != null && attempt.chatId == chatId && attempt.postId == updateId) {
            "Review the last draft request."
        }
        // A job for this chat, and for this post when updating, must already be tracked.
        require(state.jobs.any { it.chatId == chatId && (updateId == null || it.postId == updateId) }) {
            "The server has not confirmed this draft request. Review your drafts."
        }
        // Example: currentBasis returned 3 and an edit raised the draft to 4, so the attempt stays
        // recorded.
        require(updateId == null || state.drafts.first { it.post.id == updateId }.revision == expectedBasis) {
            "The draft changed while it was being prepared. Review it before another request."
        }
        state.copy(draftAttempt = null)
    }

    /**
     * Publishes one draft to a blog. Fails when a publication for it is pending or one of its jobs
     * is queued or running.
     */
    suspend fun publish(id: String, blogId: String, status: String) = mutex.withLock {
        owned()
        val current = store.state.value.drafts.first { it.post.id == id }
        Protocol.validatePublish(current.post, blogId, status)
        require(store.state.value.publications.none { it.postId == id }) {
            "Resolve the previous publication first."
        }
        require(
            store.state.value.jobs.none {
                it.postId == id &&
                    (it.status == "queued" || it.status == "running")
            },
        ) { "The draft is still being prepared." }
        // An unsaved draft is uploaded first; saveDraft leaves it unchanged if it was edited
        // meanwhile.
        if (current.dirty) saveDraft(current)
        // Reject a local edit made while the draft was being saved.
        val latest = store.state.value.drafts.first { it.post.id == id }
        // Compares the revision read before the upload with the current one.
        require(latest.revision == current.revision) { "Draft changed. Review it again before publishing." }
        // The operation is stored before the request; its random key is sent as idempotency_key,
        // and retryPublish resends the same key.
        val operation = PublishOperation(UUID.randomUUID().toString(), id, blogId, status)
        save { it.copy(publications = it.publications + operation) }
        publishExact(operation)
    }

    /**
     * Resends the stored operation unchanged, looked up by key; publishExact checks ownership.
     */
    suspend fun retryPublish(key: String) = mutex.withLock {
        publishExact(store.state.value.publications.first { it.key == key })
    }

    /**
     * Settles a pending publication by linking it to an existing WordPress post id through the
     * reconcile endpoint.
     */
    suspend fun recoverPublish(key: String, wordpressId: Long) = mutex.withLock {
        owned()
        require(wordpressId > 0) { "Enter a positive WordPress post ID." }
        val operation = store.state.value.publications.first { it.key == key }
        val current = store.state.value.drafts.first { it.post.id == operation.postId }
        // A draft already linked to a WordPress post accepts only that same id.
        current.post.wordpress_id?.let { saved ->
            require(saved == wordpressId) {
                "Use the existing linked WordPress post ID."
            }
        }
        val post = try {
            wire.decodeFromString<Post>(
                api.raw(
                    "POST",
                    "${postPath(operation.postId)}/reconcile",
                    json("wordpress_id" to wordpressId),
                ),
            )
        } catch (failure: ApiFailure) {
            // A 409 is rethrown with a message saying the operation is kept.
            if (failure.status == 409) {
                throw ApiFailure(
                    409,
                    "The server could not match this post to the saved " +
                        "publication. Check the WordPress ID; the pending " +
                        "operation is unchanged.",
                )
            }
            throw failure
        }
        // Do not let a mismatched blog, status, or WordPress ID resolve the
        // saved operation.
        require(
            post.id == operation.postId &&
                post.wordpress_id == wordpressId &&
                post.blog_id == operation.blogId &&
                post.status == operation.status,
        ) {
            "The recovery response did not match this saved publication. " +
                "The pending operation is unchanged."
        }
        // Only after id, WordPress id, blog and status all match is the draft replaced and the
        // operation removed, then posts are reloaded.
        save { state ->
            state.copy(
                drafts = state.drafts.map {
                    if (it.post.id == post.id) SavedDraft(post, revision = it.revision) else it
                },
                publications = state.publications.filterNot { it.key == key },
            )
        }
        pullPosts()
    }

    /**
     * Sends one stored operation. Success replaces the draft with the server post, keeping its
     * revision, and removes the operation in one save.
     */
    private suspend fun publishExact(operation: PublishOperation) {
        owned()
        try {
            val post = wire.decodeFromString<Post>(
                api.raw(
                    "POST",
                    "${postPath(operation.postId)}/publish",
                    json(
                        "blog_id" to operation.blogId,
                        "status" to operation.status,
                        "idempotency_key" to operation.key,
                    ),
                ),
            )
            save { state ->
                state.copy(
                    drafts = state.drafts.map {
                        if (it.post.id == post.id) SavedDraft(post, revision = it.revision) else it
                    },
                    publications = state.publications.filterNot { it.key == operation.key },
                )
            }
        } catch (failure: Exception) {
            // Cancellation is not a WordPress outcome.
            if (failure is kotlinx.coroutines.CancellationException) throw failure
            // Any other failure leaves the operation stored with an error, so edits to that draft,
            // a new publish and credential changes for that blog stay blocked until it is retried
            // or recovered.
            save { state ->
                state.copy(publications = state.publications.map {
                    if (it.key == operation.key) {
                        it.copy(error = "Outcome unconfirmed. Check WordPress, then retry this same saved operation.")
                    } else it
                })
            }
            throw failure
        }
    }

    /**
     * Creates the blog connection; the returned Blog is decoded but not kept, since refresh
     * reloads the full list.
     */
    suspend fun connect(url: String, username: String, password: String, title: String) {
        owned()
        wire.decodeFromString<Blog>(api.raw("POST", "/v1/blogs", json(
            "url" to Protocol.wordpress(url),
            "username" to username,
            "application_password" to password,
            "title" to title,
        )))
        owned()
        // The app password is not kept in the local workspace.
        refresh()
    }

    /**
     * Changes credentials for a known blog. The blog must match a loaded one by id and URL, and no
     * publication for it may be pending.
     */
    suspend fun reconnect(blog: Blog, username: String, password: String) = mutex.withLock {
        owned()
        val current = store.state.value.blogs.firstOrNull {
            it.id == blog.id && it.url == blog.url
        }
        require(current != null) { "Refresh your connections first." }
        // Credentials stay fixed while a publication for this blog is pending.
        store.state.value.publications.any { it.blogId == blog.id }.let { pending ->
            require(!pending) { "Resolve the saved publication before changing WordPress credentials." }
        }
        val replacement = wire.decodeFromString<Blog>(api.raw(
            "POST",
            "/v1/blogs/${Api.segment(blog.id)}/reconnect",
            json("username" to username, "application_password" to password),
        ))
        // The reply must name the same blog and URL with a ready connector before it replaces the
        // stored blog.
        require(
            replacement.id == blog.id &&
                replacement.url == blog.url &&
                replacement.connectorReady,
        ) {
            "The server did not confirm this same blog and its connector. " +
                "Refresh before retrying."
        }
        save { state ->
            // Replace only this blog; drafts and outboxes are untouched.
            state.copy(blogs = state.blogs.map {
                if (it.id == blog.id) replacement else it
            })
        }
    }

    /**
     * Deletes the connection on the server, then reloads through refresh; refresh takes the mutex.
     */
    suspend fun disconnect(blog: Blog) {
        owned()
        api.raw("DELETE", "/v1/blogs/${Api.segment(blog.id)}")
        owned()
        refresh()
    }

    /**
     * This method and the account methods below check ownership before the request and again on
     * the decoded reply, so a reply that arrives after an account change throws instead of being
     * returned.
     */
    suspend fun me(): User {
        owned()
        return wire.decodeFromString<User>(api.raw("GET", "/v1/me")).also { owned() }
    }

    suspend fun billing(): Billing {
        owned()
        return wire.decodeFromString<Billing>(api.raw("GET", "/v1/billing")).also { owned() }
    }

    suspend fun invites(): List<Invite> {
        owned()
        return wire.decodeFromString<List<Invite>>(api.raw("GET", "/v1/invites")).also { owned() }
    }

    suspend fun invite(): CreatedInvite {
        owned()
        return wire.decodeFromString<CreatedInvite>(
            api.raw("POST", "/v1/invites", json("uses" to 1)),
        ).also { owned() }
    }

    suspend fun redeem(code: String): User {
        owned()
        return wire.decodeFromString<User>(
            api.raw("POST", "/v1/invites/redeem", json("code" to code)),
        ).also { owned() }
    }

    /**
     * Sends the product and purchase token with the platform fixed as google and returns the reply
     * as raw JSON.
     */
    suspend fun verify(product: String, token: String): kotlinx.serialization.json.JsonObject {
        owned()
        return wire.decodeFromString<kotlinx.serialization.json.JsonObject>(
            api.raw(
                "POST",
                "/v1/billing/verify",
                json(
                    "platform" to "google",
                    "product_id" to product,
                    "purchase_token" to token,
                ),
            ),
        ).also { owned() }
    }

    suspend fun deleteAccount() {
        owned()
        // The body carries the fixed confirmation value; ownership is checked again once the
        // request returns.
        api.raw("DELETE", "/v1/me", json("confirmation" to "DELETE"))
        owned()
    }
}
