/*
 * Drives Repository against a WeBlogServer that is started fresh for each test on a loopback port
 * and signed in as the owner. The WorkspaceStore lives in a new temporary file. Each test makes
 * local edits, then calls sync, refresh or the server directly, and reads the result from
 * repo.store.state. server.loseNextAnswer makes the server do its work but answer 504, which is
 * how the tests produce interrupted requests. The failure helper turns a suspending call into the
 * exception it threw, or null.
 */
package art.lazying.weblog

import art.lazying.weblog.stubs.WeBlogServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repository's rules, against the WeBlog server stand-in. */
// In Robolectric's sandbox like the rest: outside it, a failed call would load android.os.Build on the
// plain class path, which then fails every later test in this JVM.
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val server = WeBlogServer(AppTest.OWNER, AppTest.OWNER_PASSWORD)
    private lateinit var address: String
    private lateinit var repo: Repository
    /**
     * This is a getter, not a stored value, so every read sees the store's latest state.
     */
    private val state get() = repo.store.state.value

    @Before fun start() {
        address = "http://127.0.0.1:${server.start()}"
        val session = login(address)
        // The trailing lambda answers true to whatever Repository asks it.
        repo = Repository(Api(address, session.token), WorkspaceStore(kotlin.io.path.createTempDirectory("repo").resolve("w.json").toFile())) { true }
    }

    @After fun stop() = server.stop()

    /**
     * Runs the block to completion and returns what it threw, or null when it finished, so
     * assertions can check the exception's type.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    /**
     * Builds the one-draft state that several tests start from. A chat's queued message is synced,
     * a draft is requested and synced, and the generation is reviewed against the current basis.
     * single() fails if this leaves zero drafts or several.
     */
    private fun chatWithDraft(): SavedDraft = runBlocking {
        val chat = repo.newChat()
        repo.editComposer(chat, "Stones in the river")
        repo.enqueue(chat)
        repo.sync()
        repo.generateDraft(chat, "Write it", null)
        repo.sync()
        repo.reviewGeneration(chat, null, repo.currentBasis(chat, null))
        state.drafts.single()
    }

    @Test fun composerRevisionsOnlyGrowAndAConflictIsResolvedEitherWay() {
        val chat = repo.newChat()
        repo.editComposer(chat, "a")
        val first = state.chats.single().composer.revision
        repo.editComposer(chat, "ab")
        assertTrue(state.chats.single().composer.revision > first)
        runBlocking { repo.sync() }
        val remote = state.chats.single().remoteId!!
        // This revision is far enough ahead that the next local edit's revision stays below it,
        // which is why the sync that follows gets 409.
        val future = System.currentTimeMillis() + 10_000_000
        runBlocking { repo.api.raw("PUT", "/v1/chats/$remote/composer", json("text" to "theirs", "revision" to future)) }
        repo.editComposer(chat, "mine")
        assertEquals(409, (failure { repo.sync() } as ApiFailure).status)
        assertEquals("theirs", state.chats.single().composerConflict!!.text)
        // A conflict blocks sending until it is resolved.
        assertTrue(runCatching { repo.enqueue(chat) }.exceptionOrNull() is IllegalArgumentException)
        // Keeping the local text must produce a revision above the server's one. Otherwise the
        // following sync would hit the same 409.
        repo.resolveComposerConflict(chat, useServer = false)
        assertTrue(state.chats.single().composer.revision > future)
        runBlocking { repo.sync() }
        assertEquals("mine", runBlocking { wire.decodeFromString<Composer>(repo.api.raw("GET", "/v1/chats/$remote/composer")) }.text)

        // future * 2 is again above every revision sent so far, so it causes a second conflict.
        // This time the server copy wins, and its revision becomes syncedRevision.
        runBlocking { repo.api.raw("PUT", "/v1/chats/$remote/composer", json("text" to "theirs again", "revision" to future * 2)) }
        repo.editComposer(chat, "mine again")
        failure { repo.sync() }
        repo.resolveComposerConflict(chat, useServer = true)
        assertEquals("theirs again", state.chats.single().composer.text)
        assertEquals(future * 2, state.chats.single().syncedRevision)
    }

    @Test fun syncMarksOnlyARefusedMessageAndStopsThere() {
        val chat = repo.newChat()
        // The first message is queued with an agent the server does not offer, so it gets 422. The
        // second message uses an offered agent.
        repo.setAgent("unknown")
        repo.editComposer(chat, "first")
        repo.enqueue(chat)
        repo.setAgent("balanced")
        repo.editComposer(chat, "second")
        repo.enqueue(chat)
        assertEquals(422, (failure { repo.sync() } as ApiFailure).status)
        assertNotNull(state.queue[0].error)
        assertNull(state.queue[1].error)
        // Marked messages wait; the next sync sends the rest.
        runBlocking { repo.sync() }
        assertEquals(listOf("first"), state.queue.map { it.content })
        // An empty argument is expected to clear the error on the one message that is left.
        repo.retryQueue("")
        assertNull(state.queue.single().error)

        // A message bound to other AI settings is not sent.
        repo.editComposer(chat, "third")
        repo.enqueue(chat, providerBinding = "old binding")
        // The refusal is an IllegalArgumentException, not an ApiFailure, so it comes from
        // Repository's own check rather than from an HTTP status.
        assertTrue(failure { repo.sync() } is IllegalArgumentException)
    }

    @Test fun mentionSearchLimits() {
        // The test expects these to be refused: more than 200 characters, a control character,
        // page 0, and a blog id that is not 32 hex digits. A well-formed blog id that matches no
        // known blog gives NoSuchElementException instead.
        assertTrue(failure { repo.searchPostReferences(null, "x".repeat(201)) } is IllegalArgumentException)
        assertTrue(failure { repo.searchPostReferences(null, "a\u0007") } is IllegalArgumentException)
        assertTrue(failure { repo.searchPostReferences(null, "", page = 0) } is IllegalArgumentException)
        assertTrue(failure { repo.searchPostReferences("BLOG", "") } is IllegalArgumentException)
        assertTrue(failure { repo.searchPostReferences("0123456789abcdef0123456789abcdef", "") } is NoSuchElementException)
        val draft = chatWithDraft()
        val found = runBlocking { repo.searchPostReferences(null, "stones") }
        // The server titles the draft with the first words of the chat's first message, so a
        // search for "stones" finds it as a local reference. The label found is also cached under
        // the ref's key.
        assertEquals(PostRef("local", draft.post.id), found.single().ref)
        assertEquals(found.single().label, state.referenceLabels[found.single().ref.key])
    }

    @Test fun draftRequestsNeedAnInstructionACleanDraftAndNoOpenAttempt() {
        val draft = chatWithDraft()
        val chat = state.chats.single().localId
        assertTrue(failure { repo.generateDraft(chat, " ", null) } is IllegalArgumentException)
        // Editing makes the draft dirty, and regenerating a dirty draft is refused until sync has
        // sent the edit.
        repo.editDraft(draft.post.id, "Edited", draft.post.markdown, emptyList())
        assertTrue(failure { repo.generateDraft(chat, "Again", draft.post.id) } is IllegalArgumentException)
        runBlocking { repo.sync() }
        // The server creates the draft job but answers 504. This leaves an attempt open, which
        // blocks every further request, even one for a new post, until resolveDraftAttempt is
        // called.
        server.loseNextAnswer("/v1/posts/draft")
        assertTrue(failure { repo.generateDraft(chat, "Again", draft.post.id) } is ApiFailure)
        assertTrue(failure { repo.generateDraft(chat, "Once more", null) } is IllegalArgumentException)
        repo.resolveDraftAttempt()
        runBlocking { repo.generateDraft(chat, "Once more", null) }
    }

    @Test fun pullKeepsDirtyEditsAndTakesTheServersFields() {
        val draft = chatWithDraft()
        // The blog is created straight through the API, so Repository's state does not know about
        // it. The publish on the next line changes status, blog_id and wordpress_id on the server
        // only, and the blog's first post gets WordPress id 1.
        val blog = runBlocking { wire.decodeFromString<Blog>(repo.api.raw("POST", "/v1/blogs", json("url" to "https://b.example", "username" to "u", "application_password" to "p", "title" to "B"))) }
        runBlocking { repo.api.raw("POST", "/v1/posts/${draft.post.id}/publish", json("blog_id" to blog.id, "status" to "publish", "idempotency_key" to "k")) }
        // This edit is still dirty when refresh runs. The pull must keep the local title, body and
        // categories but take status and wordpress_id from the server.
        repo.editDraft(draft.post.id, "Kept title", "Kept body", listOf("kept"))
        runBlocking { repo.refresh() }
        val pulled = state.drafts.single()
        assertEquals("Kept title", pulled.post.title)
        assertEquals("publish", pulled.post.status)
        assertEquals(1L, pulled.post.wordpress_id)
        assertTrue(pulled.dirty)
    }

    @Test fun publishingRefusalsAndRecoveryMatching() {
        val draft = chatWithDraft()
        runBlocking { repo.connect("https://b.example", "u", "p", "B") }
        val blog = state.blogs.single()
        // The publish completes on the server but its answer is lost, which leaves one open
        // publication and its key.
        server.loseNextAnswer("/publish")
        assertTrue(failure { repo.publish(draft.post.id, blog.id, "publish") } is ApiFailure)
        val key = state.publications.single().key
        // While that publication is open, the test expects a second publish, an edit of the post
        // and a reconnect of the blog all to be refused.
        assertTrue(failure { repo.publish(draft.post.id, blog.id, "publish") } is IllegalArgumentException)
        assertTrue(runCatching { repo.editDraft(draft.post.id, "x", "y", emptyList()) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(failure { repo.reconnect(blog, "u", "p") } is IllegalArgumentException)
        // recoverPublish takes a WordPress id. 0 is refused locally, 2 gets the server's 409
        // because the post was given id 1, and 1 matches and closes the publication.
        assertTrue(failure { repo.recoverPublish(key, 0) } is IllegalArgumentException)
        assertEquals(409, (failure { repo.recoverPublish(key, 2) } as ApiFailure).status)
        assertEquals(1, state.publications.size)
        runBlocking { repo.recoverPublish(key, 1) }
        assertTrue(state.publications.isEmpty())
        // Even after recovery, reconnect refuses a blog whose url differs from the stored one, but
        // it accepts a new password for the same url.
        assertTrue(failure { repo.reconnect(blog.copy(url = "https://other.example"), "u", "p") } is IllegalArgumentException)
        runBlocking { repo.reconnect(blog, "u", "p2") }
    }
}
