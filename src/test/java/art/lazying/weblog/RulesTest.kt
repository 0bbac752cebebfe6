/*
 * Checks rules on Protocol, PostRef, PostReferences, MentionInput, TimelinePolicy,
 * OriginMigration, Blog and Api by feeding them hand-made values. The refused helper asserts an
 * IllegalArgumentException. Only the last test starts a WeBlogServer, to get real HTTP failures,
 * and it stops the server before checking what happens once the port no longer answers. hex is a
 * well-formed 32-hex-digit identifier, reused wherever a blog or post id must pass validation.
 */
package art.lazying.weblog

import art.lazying.weblog.stubs.WeBlogServer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the app rests on: addresses, sign-in, publishing, mentions, the timeline, moves, the API's failures. */
// In Robolectric's sandbox like the rest: outside it, a failed call would load android.os.Build on the
// plain class path, which then fails every later test in this JVM.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Passes only for IllegalArgumentException. An IllegalStateException, or no exception at all,
     * fails the assertion.
     */
    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    private val hex = "0123456789abcdef0123456789abcdef"

    @Test fun serverAddressesAreHttpsExceptOnThisMachine() {
        // Plain http is refused for a public host but kept for the loopback address. User info is
        // refused, and surrounding spaces and a trailing slash are trimmed. A bare host gains
        // https and keeps its path.
        refused { Protocol.server("http://weblog.example", false) }
        refused { Protocol.server("https://user:pw@weblog.example", false) }
        assertEquals("http://127.0.0.1:8080", Protocol.server(" http://127.0.0.1:8080/ ", false))
        assertEquals("https://weblog.example/app", Protocol.server("weblog.example/app", false))
    }

    @Test fun pkceChallengeIsS256() {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", Protocol.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        // 43 characters is what 32 bytes give in unpadded base64url, and it is also the shortest
        // verifier PKCE allows.
        assertTrue(Protocol.verifier().matches(Regex("[A-Za-z0-9_-]{43}")))
    }

    @Test fun loginRedirectMustBeThisAttemptsAndRecent() {
        // The attempt starts at 1 000 000 ms. A redirect 60 s later is accepted and one 11 minutes
        // later is refused, so the allowed age lies somewhere between one and eleven minutes.
        val attempt = LoginAttempt("https://weblog.example", "a1", "v", 1_000_000)
        assertEquals("c0de", Protocol.completion("art.lazying.weblog://auth?attempt_id=a1&code=c0de", attempt, 1_060_000))
        // The redirect must use the app's own scheme, carry this attempt's id, and include a code.
        refused { Protocol.completion("https://auth?attempt_id=a1&code=c0de", attempt, 1_060_000) }
        refused { Protocol.completion("art.lazying.weblog://auth?attempt_id=a2&code=c0de", attempt, 1_060_000) }
        refused { Protocol.completion("art.lazying.weblog://auth?attempt_id=a1&code=c0de", attempt, 1_000_000 + 11 * 60_000) }
        refused { Protocol.completion("art.lazying.weblog://auth?attempt_id=a1", attempt, 1_060_000) }
    }

    @Test fun publishingRules() {
        val post = Post("p", title = "T", markdown = "M")
        // Accepted: a post with a title and a body, a 32-hex blog id, and status publish. Refused:
        // a malformed blog id, an unknown status, an empty post even as a draft, and a post
        // already linked to another blog.
        Protocol.validatePublish(post, hex, "publish")
        refused { Protocol.validatePublish(post, "blog", "publish") }
        refused { Protocol.validatePublish(post, hex, "scheduled") }
        refused { Protocol.validatePublish(Post("p"), hex, "draft") }
        refused { Protocol.validatePublish(post.copy(blog_id = hex.reversed(), wordpress_id = 4), hex, "publish") }
    }

    @Test fun wordpressAddressesAndCategories() {
        // Categories are split on commas and trimmed, and empty entries and duplicates are dropped
        // while first order is kept: " a, b,, a ," gives [a, b].
        assertEquals("https://site.example", Protocol.wordpress(" site.example/ "))
        refused { Protocol.wordpress("http://site.example") }
        assertEquals(listOf("a", "b"), Protocol.categories(" a, b,, a ,"))
    }

    @Test fun mentionsAreAtMostThreeAndGoOnlyWhereSupported() {
        val refs = (1..3).map { PostRef("wordpress", "$it", hex) }
        // A fourth ref that repeats the first is dropped, leaving three. Four distinct refs are
        // refused.
        assertEquals(refs, PostReferences.snapshot(refs + refs[0]))
        refused { PostReferences.snapshot(refs + PostRef("local", hex)) }
        val body = json("content" to "hi")
        // With no refs the body passes through unchanged, whatever the capability. With refs, a
        // false capability is refused, and a true one adds a post_refs array of kind, id and
        // blog_id.
        assertEquals(body, PostReferences.withCapability(body, emptyList(), null))
        refused { PostReferences.withCapability(body, refs, false) }
        val sent = wire.parseToJsonElement(PostReferences.withCapability(body, refs.take(1), true)).jsonObject
        assertEquals("""[{"kind":"wordpress","id":"1","blog_id":"$hex"}]""", sent["post_refs"].toString())
    }

    @Test fun postReferenceIdentities() {
        // A local ref needs a 32-hex id and no blog. A wordpress ref needs a blog and a positive
        // id that fits in a Long, and 99999999999999999999 is above Long.MAX_VALUE. The key is
        // kind:blog:id, so a local key has an empty middle.
        refused { PostRef("local", "abc") }
        refused { PostRef("local", hex, hex) }
        refused { PostRef("wordpress", "0", hex) }
        refused { PostRef("wordpress", "99999999999999999999", hex) }
        refused { PostRef("wordpress", "7") }
        assertEquals("local::$hex", PostRef("local", hex).key)
        assertEquals("wordpress:$hex:7", PostRef("wordpress", "7", hex).key)
    }

    @Test fun mentionTokens() {
        // In "hi @bob, x" the cursor at 6 sits after "bo", so the query runs from the @ at 3 to
        // the word's end at 7 with text "bo". An @ inside a word, or a cursor past a space, gives
        // null.
        assertEquals(MentionQuery(3, 7, "bo"), MentionInput.active("hi @bob, x", 6))
        assertNull(MentionInput.active("mail a@b", 8))
        assertNull(MentionInput.active("hi @b c", 7))
        // With a query, the span 3..7 is removed and the cursor goes to 3. With null, the text and
        // cursor are returned as given.
        assertEquals(MentionEdit("hi , x", 3), MentionInput.select("hi @bob, x", 6, MentionQuery(3, 7, "bo")))
        assertEquals(MentionEdit("hi @bob, x!", 11), MentionInput.select("hi @bob, x!", 11, null))
    }

    @Test fun timelineFollowsOwnSendsAndCountsUnread() {
        // An own send jumps to the latest message even while scrolling. New incoming messages jump
        // there only when following and not scrolling, and otherwise count as unread. Nothing new
        // keeps the position.
        assertEquals(TimelineAction.LATEST, TimelinePolicy.action(ownSend = true, newIncoming = 0, following = false, scrolling = true))
        assertEquals(TimelineAction.KEEP, TimelinePolicy.action(false, 0, true, false))
        assertEquals(TimelineAction.LATEST, TimelinePolicy.action(false, 2, true, false))
        assertEquals(TimelineAction.UNREAD, TimelinePolicy.action(false, 2, true, true))
    }

    @Test fun originMoveRefusals() {
        val root = createTempDir()
        val user = User("u1", "U", "owner")
        val session = Session("t", "https://previous.example/app", user)
        val vault = VaultData(session = session)
        // A session that is already on the current origin has nothing to move, so it is refused.
        refused { OriginMigration.checkAvailable(root, session.copy(server = "https://current.example"), vault.copy(session = session.copy(server = "https://current.example"))) }
        // A pending login attempt or a pending revocation makes the move unavailable with
        // IllegalStateException, not IllegalArgumentException.
        assertTrue(runCatching { OriginMigration.checkAvailable(root, session, vault.copy(attempt = LoginAttempt("s", "a", "v", 0))) }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { OriginMigration.checkAvailable(root, session, vault.copy(revocations = listOf(session))) }.exceptionOrNull() is IllegalStateException)
        // The move is refused when the user id differs from the session's user.
        refused { OriginMigration.move(root, session, user.copy(id = "u2"), vault) }
        val moved = OriginMigration.move(root, session, user, vault)
        assertEquals("https://current.example", moved.session!!.server)
        // After the move, workspaceOrigin for the same user on the current server still answers
        // the previous origin.
        assertEquals("https://previous.example/app", OriginMigration.workspaceOrigin("https://current.example", "u1", moved))
        // Once a workspace file exists for the current origin, checkAvailable refuses the move
        // again.
        WorkspaceStore.file(root, "https://current.example", "u1").writeText("{}")
        assertTrue(runCatching { OriginMigration.checkAvailable(root, session, vault) }.exceptionOrNull() is IllegalStateException)
    }

    @Test fun connectorNeedsAVersionStartingWithADigit() {
        // connectorReady needs connected to be true and a plugin version whose first character is
        // a digit. A prerelease suffix after that is allowed.
        assertTrue(Blog(hex, "B", "https://b.example", true, "1.2.0-beta").connectorReady)
        assertFalse(Blog(hex, "B", "https://b.example", true, "v1").connectorReady)
        assertFalse(Blog(hex, "B", "https://b.example", false, "1.0").connectorReady)
    }

    @Test fun apiFailuresCarryStatusMessageAndRetryability() {
        val server = WeBlogServer(AppTest.OWNER, AppTest.OWNER_PASSWORD)
        val address = "http://127.0.0.1:${server.start()}"
        try {
            val session = login(address)
            val api = Api(address, session.token)
            val chat = runBlocking { wire.decodeFromString<Chat>(api.raw("POST", "/v1/chats", json("title" to "t"))) }
            // Revision 0 is not above the new chat's composer revision, so the server answers 409.
            // Its error text becomes the message, and a 409 is not retryable.
            val conflict = runCatching { runBlocking { api.raw("PUT", "/v1/chats/${chat.id}/composer", json("text" to "x", "revision" to 0)) } }.exceptionOrNull() as ApiFailure
            assertEquals(409, conflict.status)
            assertEquals("A newer composer is saved.", conflict.message)
            assertFalse(conflict.retryable)
            // The lost answer arrives as a 504, which the test expects to be retryable.
            server.loseNextAnswer("/v1/config")
            assertTrue((runCatching { runBlocking { Api(address).raw("GET", "/v1/config") } }.exceptionOrNull() as ApiFailure).retryable)
        } finally {
            server.stop()
        }
        // After stop nothing listens on the port, so the failure is a plain IOException rather
        // than an ApiFailure.
        assertTrue(runCatching { runBlocking { Api(address).raw("GET", "/v1/config") } }.exceptionOrNull() is IOException)
        // The space and the slash are both percent-encoded, so a value cannot split the path into
        // extra segments.
        assertEquals("a%20b%2Fc", Api.segment("a b/c"))
    }

    private fun createTempDir(): File = kotlin.io.path.createTempDirectory("rules").toFile()
}
