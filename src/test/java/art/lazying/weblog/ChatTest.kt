/*
 * Tests the Chat tab against the server: listing and switching chats, following new replies, and
 * syncing the composer with a conflict from another device. It also covers sending with consent,
 * an outbox for refused messages, post mentions from drafts and from a blog, and draft requests
 * made from a chat. Chats and messages are created through the API before signIn, and later state
 * is read from the app's store or from the server. The foreground loop is off after launch. Tests
 * that need syncing either turn it on and call tick to advance the looper, or call refresh
 * themselves.
 */
package art.lazying.weblog

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Chats, composer sync, sending, mentions, drafts from a chat. */
class ChatTest : AppTest() {
    /**
     * Returns the server's chat id; the message gives the chat content that the app can show.
     */
    private fun chatAtServer(title: String, text: String): String = runBlocking {
        val owner = api()
        val chat = wire.decodeFromString<Chat>(owner.raw("POST", "/v1/chats", json("title" to title)))
        owner.raw("POST", "/v1/chats/${chat.id}/messages", json("content" to text, "client_id" to "c-$title", "agent_type" to "balanced"))
        chat.id
    }

    /**
     * The composer as the server holds it, read fresh on each call.
     */
    private fun serverComposer(chatId: String) = runBlocking { wire.decodeFromString<Composer>(api().raw("GET", "/v1/chats/$chatId/composer")) }

    private fun newChat() {
        click("Chats")
        click("New chat")
    }

    /**
     * The picker's own scrolling list, as distinct from the chat timeline behind it.
     */
    private fun pickerList() = compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("post-reference-picker")))

    private fun inPicker(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("post-reference-picker"))

    /**
     * The selected chat's server id, looked up through selectedChat; it is null until the app has
     * created the chat at the server.
     */
    private fun remoteId() = vm().repo!!.store.state.value.chats.first { it.localId == vm().repo!!.store.state.value.selectedChat }.remoteId

    /** One tick of the foreground loop. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    private fun send(text: String) {
        compose.onNodeWithTag("composer").performTextInput(text)
        compose.onNodeWithTag("send-message").tap()
    }

    @Test fun listsChoosesAndStartsChats() {
        val id = chatAtServer("Trip notes", "The harbour at dawn")
        signIn()
        waitForText("The harbour at dawn")
        newChat()
        // A new chat starts empty, so the other chat's message is no longer shown.
        compose.onNodeWithText("The harbour at dawn").assertDoesNotExist()
        click("Chats")
        compose.onNodeWithTag("chat-$id").tap()
        waitForText("The harbour at dawn")
        // Two chats: the one made at the server and the new local one.
        assertEquals(2, vm().repo!!.store.state.value.chats.size)
    }

    @Test fun followsNewRepliesAtTheLatestAndCountsThemWhenScrolledAway() {
        val id = chatAtServer("Long talk", "Opening line")
        // Six more messages make the timeline long enough to scroll away from the latest.
        runBlocking { repeat(6) { api().raw("POST", "/v1/chats/$id/messages", json("content" to "More $it", "client_id" to "m$it", "agent_type" to "balanced")) } }
        signIn()
        waitForText("More 5")
        // Each later message is posted at the server and pulled in with refresh, since the
        // foreground loop is off.
        val more = { n: Int ->
            runBlocking { api().raw("POST", "/v1/chats/$id/messages", json("content" to "Later $n", "client_id" to "l$n", "agent_type" to "balanced")) }
            scenario!!.onActivity { vm().refresh() }
        }
        val shown = { text: String -> compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        more(1)
        waitFor { shown("Later 1") && !vm().busy }
        // While the reader is at the latest message, the new reply comes into view by itself.
        compose.onNodeWithText("Later 1").assertIsDisplayed()
        // The reader drags back to older messages (down, in a list that grows from the bottom).
        compose.onNodeWithTag("chat-timeline").performTouchInput { swipeDown() }
        more(2)
        // One posted message plus the agent's reply to it make 2 new messages; these are counted
        // instead of shown while the reader is scrolled away.
        waitFor { shown("2 new") }
        compose.onNodeWithText("Later 2").assertDoesNotExist()
        click("2 new")
        // Tapping the counter jumps back to the latest messages.
        compose.onNodeWithText("Later 2").assertIsDisplayed()
    }

    @Test fun syncsTheComposerAndResolvesAConflict() {
        signIn()
        // Composer sync runs on the foreground loop, so the loop is turned on and ticked in every
        // wait below.
        scenario!!.onActivity { vm().foreground(true) }
        newChat()
        compose.onNodeWithTag("composer").performTextInput("first words")
        // The chat gets its server id when it syncs; the wait ends once the server's composer
        // holds the typed text.
        waitFor { tick(); remoteId()?.let { serverComposer(it).text } == "first words" }
        val remote = remoteId()!!
        // Another device saves a newer composer.
        runBlocking { api().raw("PUT", "/v1/chats/$remote/composer", json("text" to "from elsewhere", "revision" to System.currentTimeMillis() + 10_000_000)) }
        compose.onNodeWithTag("composer").performTextInput(" and more")
        // Typing more makes the next sync meet the newer revision, which the app reports as a
        // conflict.
        waitFor { tick(); compose.onAllNodes(hasText("Mentions changed elsewhere")).fetchSemanticsNodes().isNotEmpty() }
        click("Mentions changed elsewhere")
        click("Keep mine")
        // Keep mine sends the local text, so the server ends up with both typed parts joined.
        waitFor { tick(); serverComposer(remote).text == "first words and more" }
    }

    @Test fun sendsAfterConsentAndKeepsARefusedMessage() {
        signIn()
        newChat()
        send("Hello there writer")
        // Cancelling the consent dialog leaves nothing queued.
        click("Cancel")
        assertTrue(vm().repo!!.store.state.value.queue.isEmpty())
        compose.onNodeWithTag("send-message").tap()
        click("Agree")
        // The reply counts the message's words: three for "Hello there writer".
        waitForText("You wrote 3 words")
        val messages = runBlocking { wire.parseToJsonElement(api().raw("GET", "/v1/chats/${remoteId()}/messages")).jsonArray }
        assertEquals("Hello there writer", messages[0].jsonObject["content"]!!.jsonPrimitive.content)

        // The server stops offering the chosen agent: the message waits in the outbox with the error.
        val offered = server.config
        // With balanced removed from agent_types, the server refuses the next message, which stays
        // queued with the refusal as its error.
        server.config = offered.copy(agent_types = listOf("fast"))
        send("Second thought")
        waitForText("1 saved in outbox")
        assertTrue(vm().repo!!.store.state.value.queue.single().error!!.contains("not offered"))
        // Restoring the config lets Retry now send the saved message and empty the queue.
        server.config = offered
        click("Retry now")
        waitForText("You wrote 2 words")
        assertTrue(vm().repo!!.store.state.value.queue.isEmpty())
    }

    @Test fun mentionsPostsFromDraftsAndABlog() {
        val chatId = chatAtServer("Ideas", "Gardens in winter")
        val blog = runBlocking {
            // A draft from the chat gives the picker one post from drafts, and the blog gives it a
            // second source of posts.
            api().raw("POST", "/v1/posts/draft", json("chat_id" to chatId, "instruction" to "Write it", "new_post" to true))
            wire.decodeFromString<Blog>(api().raw("POST", "/v1/blogs", json("url" to "https://garden.example", "username" to "me", "application_password" to "pw", "title" to "Garden")))
        }
        // Twenty-five blog posts make the picker page its results, so Bed 0 appears only after
        // Load more.
        repeat(25) { server.writeOnBlog("https://garden.example", "Bed $it") }
        signIn()
        // Typing @ opens the post picker.
        compose.onNodeWithTag("composer").performTextInput("See @")
        waitFor { compose.onAllNodesWithTag("post-reference-picker").fetchSemanticsNodes().isNotEmpty() }
        waitFor { compose.onAllNodes(inPicker("Gardens in winter")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inPicker("Gardens in winter")).tap()
        waitFor { compose.onAllNodesWithTag("post-reference-chips").fetchSemanticsNodes().isNotEmpty() }
        // Choosing a post removes the typed @ and adds a chip, which leaves "See " as the composer
        // text.
        assertEquals("See ", vm().repo!!.store.state.value.chats.first { it.remoteId == chatId }.composer.text)

        compose.onNodeWithTag("mention-post").tap()
        compose.onNode(inPicker("Garden")).tap()
        // Bed 24 is on the first page, so its presence shows that the blog's posts have loaded.
        waitFor { compose.onAllNodes(inPicker("Bed 24")).fetchSemanticsNodes().isNotEmpty() }
        pickerList().performScrollToNode(hasText("Load more"))
        click("Load more")
        waitFor { runCatching { pickerList().performScrollToNode(hasText("Bed 0")) }.isSuccess }
        compose.onNode(inPicker("Bed 0")).tap()
        compose.onNodeWithTag("mention-post").tap()
        compose.onNode(inPicker("Garden")).tap()
        waitFor { compose.onAllNodes(inPicker("Bed 24")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inPicker("Bed 24")).tap()
        // Three chosen: the mention button is off until a chip is removed.
        compose.onNodeWithTag("mention-post").assertIsNotEnabled()
        compose.onNode(hasContentDescription("Remove Bed 24")).tap()
        // Removing a chip drops its reference, which leaves two.
        waitFor { vm().repo!!.store.state.value.chats.first { it.remoteId == chatId }.composer.post_refs.size == 2 }
        compose.onNodeWithTag("send-message").tap()
        click("Agree")
        waitForText("mentioning 2 posts")
        // The references keep the order they were chosen in: the draft first, then Bed 0. Their
        // last entry is the blog post, so its blog_id is the blog created above.
        assertEquals(blog.id, vm().repo!!.store.state.value.chats.first { it.remoteId == chatId }.messages.first { it.post_refs.isNotEmpty() }.post_refs.last().blog_id)
    }

    @Test fun asksForDraftsAndReviewsAnInterruptedRequest() {
        chatAtServer("Essay", "Why slow writing matters")
        signIn()
        click("Ask for a draft")
        click("Request draft")
        click("Agree")
        waitFor { vm().repo!!.store.state.value.drafts.size == 1 && !vm().busy }
        val draft = vm().repo!!.store.state.value.drafts.single()
        click("Blog")
        waitForText("Why slow writing matters")

        click("Chat")
        // The next draft request's answer is lost, so the app keeps the attempt and asks the user
        // to review it.
        server.loseNextAnswer("/v1/posts/draft")
        click("Ask for a draft")
        // Chooses to update the existing draft rather than create a new one.
        click("Update Why slow writing matters")
        click("Request draft")
        waitForText("Review the last draft request")
        click("Allow one request")
        // Allowing one more request settles the attempt. One draft with the same post id remains
        // afterwards, so the request updated that draft instead of adding another.
        waitFor { vm().repo!!.store.state.value.draftAttempt == null }
        assertEquals(draft.post.id, vm().repo!!.store.state.value.drafts.single().post.id)
    }

}
