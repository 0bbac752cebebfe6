/*
 * Tests the Blog tab: drafts made at the server from a chat, local edits synced to the server, and
 * publishing to a connected WordPress blog. It also covers retry and recovery after a lost answer,
 * and connecting, re-verifying and disconnecting blogs. Server state is created through the API as
 * the owner before signIn, so the app's first refresh brings it in. Later checks read both the
 * server, through api(), and the app's store, through vm().repo. loseNextAnswer makes a request
 * take effect at the server while the app sees it fail, which leaves an unconfirmed publication
 * behind.
 */
package art.lazying.weblog

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Editing drafts, publishing, WordPress blogs. */
class BlogTest : AppTest() {
    /** A chat at the server and a draft written from it; returns the draft's title. */
    private fun draftAtServer(text: String): String = runBlocking {
        // A chat with a message must exist before /v1/posts/draft can draft from it. The draft's
        // title is then found in the post list by the returned post_id.
        val owner = api()
        val chat = wire.decodeFromString<Chat>(owner.raw("POST", "/v1/chats", json("title" to text)))
        owner.raw("POST", "/v1/chats/${chat.id}/messages", json("content" to text, "client_id" to "c-$text", "agent_type" to "balanced"))
        val result = wire.decodeFromString<DraftResult>(owner.raw("POST", "/v1/posts/draft", json("chat_id" to chat.id, "instruction" to "Write it", "new_post" to true)))
        wire.decodeFromString<List<Post>>(owner.raw("GET", "/v1/posts")).first { it.id == result.post_id }.title
    }

    private fun blogAtServer(): Blog = runBlocking {
        // Creates the blog through the API, so it exists before the app's first refresh.
        wire.decodeFromString<Blog>(api().raw("POST", "/v1/blogs", json("url" to "https://notes.example", "username" to "me", "application_password" to "pw", "title" to "Notes")))
    }

    /**
     * The server's list of posts on that blog, used to count what publishing created.
     */
    private fun blogPosts(blog: Blog) = runBlocking { wire.parseToJsonElement(api().raw("GET", "/v1/blogs/${blog.id}/posts")).jsonArray }

    private fun openDraft(title: String) {
        click("Blog")
        // The title can appear more than once, so the last match is tapped; waiting for Preview
        // shows that the editor opened.
        compose.onAllNodesWithText(title).onLast().tap()
        waitForText("Preview")
    }

    @Test fun editsADraftLocallyThenAtTheServer() {
        val title = draftAtServer("Slow mornings by the sea are best")
        signIn()
        openDraft(title)
        // The preview drops the markdown's own "# title" line: the title shows as often as before.
        val shown = compose.onAllNodes(hasText(title)).fetchSemanticsNodes().size
        click("Preview")
        waitForText("_Write it_")
        assertEquals(shown, compose.onAllNodes(hasText(title)).fetchSemanticsNodes().size)
        click("Edit")
        field("Categories").performTextInput("travel, sea")
        field("Title").performTextReplacement("Mornings")
        // Edits are saved locally first; the server copy changes only once the foreground loop
        // runs.
        waitForText("Saved locally")
        scenario!!.onActivity { vm().foreground(true) }
        waitFor {
            // Each check advances the looper by 5 s so the foreground loop ticks and pushes the
            // edit. The server's single post must then carry the new title and both categories,
            // split at the comma.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            runBlocking { wire.decodeFromString<List<Post>>(api().raw("GET", "/v1/posts")) }.single().let { it.title == "Mornings" && it.categories == listOf("travel", "sea") }
        }
    }

    @Test fun publishesAndRetriesWithTheSameKey() {
        val blog = blogAtServer()
        val title = draftAtServer("Letters from the valley")
        signIn()
        openDraft(title)
        click("Review publication")
        click("Confirm new post")
        waitForText("WordPress confirmed this post.")
        assertEquals(1, blogPosts(blog).size)

        val second = draftAtServer("Rain over the hills today")
        click("Settings")
        compose.onNodeWithContentDescription("Refresh").tap()
        // Refresh brings in the second draft made at the server; waiting for two drafts with busy
        // cleared keeps the test from opening it before it is listed.
        waitFor { !vm().busy && vm().repo!!.store.state.value.drafts.size == 2 }
        openDraft(second)
        // The publish reaches the blog but its answer is lost, so the app keeps the operation and
        // offers a retry.
        server.loseNextAnswer("/publish")
        click("Review publication")
        click("Confirm new post")
        waitForText("Retry saved publication")
        click("Retry saved publication")
        waitForText("WordPress confirmed this saved operation.")
        // Two posts, not three: the retry reuses the saved operation's key, and the server does
        // not publish the same draft again.
        assertEquals(2, blogPosts(blog).size)
        // A confirmed retry removes the operation from the store.
        assertEquals(emptyList<PublishOperation>(), vm().repo!!.store.state.value.publications)
    }

    @Test fun recoversAPublicationByItsWordPressId() {
        val blog = blogAtServer()
        val title = draftAtServer("Notes on the orchard")
        signIn()
        openDraft(title)
        server.loseNextAnswer("/publish")
        click("Review publication")
        click("Confirm new post")
        waitForText("Recovery details")
        click("Recovery details")
        // An id that matches no post on the blog is refused, and the operation stays saved, as the
        // count of one below shows.
        field("WordPress post ID").performTextInput("999")
        click("Recover publication")
        waitForText("could not match this post")
        assertEquals(1, vm().repo!!.store.state.value.publications.size)
        // The real id is read from the blog's only post, created by the publish whose answer was
        // lost, and typed over the wrong one.
        field("WordPress post ID").performTextReplacement(blogPosts(blog).single().let { wire.decodeFromJsonElement(RemotePost.serializer(), it).id })
        click("Recover publication")
        waitForText("Existing WordPress post verified and recovered")
        assertEquals(emptyList<PublishOperation>(), vm().repo!!.store.state.value.publications)
    }

    @Test fun connectsVerifiesOpensAndDisconnectsABlog() {
        signIn()
        click("Blog")
        compose.onAllNodesWithText("Connect WordPress").onLast().tap()
        field("WordPress site URL").performTextInput("garden.example")
        field("Blog name").performTextInput("Garden")
        field("WordPress username").performTextInput("me")
        field("Application password").performTextInput("abcd efgh")
        click("Verify connection")
        waitForText("WordPress connected.")
        // A post written directly on the blog shows in the app only after a refresh fetches remote
        // posts.
        server.writeOnBlog("https://garden.example", "First frost")
        click("Settings")
        compose.onNodeWithContentDescription("Refresh").tap()
        waitFor { vm().repo!!.store.state.value.remotePosts.values.flatten().isNotEmpty() && !vm().busy }
        click("Verify Garden")
        field("WordPress username").performTextInput("me")
        // Re-verifying with new credentials keeps the blog's existing post links.
        field("Application password").performTextInput("new pass")
        click("Verify connection")
        waitForText("Existing post links were kept")

        click("Blog")
        compose.onNodeWithText("Connected").assertExists()
        click("First frost")
        lateinit var opened: Intent
        scenario!!.onActivity { opened = shadowOf(it).nextStartedActivity }
        // Opening a remote post starts a VIEW intent for that post's link on the site.
        assertEquals("https://garden.example/?p=1", opened.dataString)

        click("Settings")
        click("Disconnect Garden")
        // The last Disconnect node is the confirmation's button; once it is tapped, the blog
        // leaves the store.
        compose.onAllNodesWithText("Disconnect").onLast().tap()
        waitFor { vm().repo!!.store.state.value.blogs.isEmpty() }
    }
}
