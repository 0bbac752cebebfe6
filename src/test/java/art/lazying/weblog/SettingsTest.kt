/*
 * Compose UI tests built on AppTest. Each signs in to the WeBlogServer, taps through Settings, and
 * checks the view model, the vault or the server. The helpers create a second account through a
 * one-use invitation, queue a message as Send would, and list every message the server holds. The
 * later tests hold a server answer with a latch, run OutboxService's job by hand, and step the
 * main looper to see when the foreground loop syncs.
 */
package art.lazying.weblog

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Agent, invitations, plans, account deletion, refresh, background sync, foreground loop. */
class SettingsTest : AppTest() {
    /**
     * Uses the owner's api() to create a one-use invitation and registers "member" with it. The
     * password's 13 characters clear the server's 12-character minimum.
     */
    private fun member(): Pair<String, String> {
        val code = runBlocking { wire.decodeFromString<CreatedInvite>(api().raw("POST", "/v1/invites", json("uses" to 1))).code }
        runBlocking { Api(address).raw("POST", "/v1/auth/register", json("username" to "member", "password" to "member-secret", "display_name" to "m", "code" to code)) }
        return "member" to "member-secret"
    }

    /** A message queued in a new chat, as Send leaves it before the outbox drains. */
    private fun queue(text: String) = scenario!!.onActivity {
        val repo = vm().repo!!
        val chat = repo.newChat()
        repo.editComposer(chat, text)
        repo.enqueue(chat)
    }

    private fun queued() = vm().repo!!.store.state.value.queue

    /**
     * Lists the chats of the account behind api(), fetches each chat's messages by its id, and
     * returns the contents of every message.
     */
    private fun serverMessages() = runBlocking {
        wire.parseToJsonElement(api().raw("GET", "/v1/chats")).jsonArray.flatMap { chat ->
            wire.parseToJsonElement(api().raw("GET", "/v1/chats/${chat.jsonObject["id"]!!.jsonPrimitive.content}/messages")).jsonArray
        }.map { it.jsonObject["content"]!!.jsonPrimitive.content }
    }

    @Test fun choosesTheAgentForTheNextMessage() {
        signIn()
        click("Settings")
        click("deep")
        assertEquals("deep", vm().repo!!.store.state.value.agent)
        click("Chat")
        click("Chats")
        click("New chat")
        compose.onNodeWithTag("composer").performTextInput("Tell me more")
        compose.onNodeWithTag("send-message").tap()
        click("Agree")
        // The server builds the reply from the agent name and the word count, so "(deep)" shows
        // that the chosen agent went with the message.
        waitForText("(deep) You wrote 3 words")
    }

    @Test fun createsSharesAndRedeemsInvitations() {
        signIn()
        click("Settings")
        click("Create invitation")
        waitForText("Invitation created")
        // The code is read from the view model while it is still held, because Clear later removes
        // it.
        val code = vm().createdInvite!!.code
        waitForText("Available · expires")
        click("Share")
        lateinit var shared: Intent
        // Share starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        scenario!!.onActivity { shared = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_SEND, shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        click("Clear")
        compose.onNodeWithText("Invitation created").assertDoesNotExist()
        // The activity is closed and the vault emptied, so the next signIn starts as the member
        // account.
        scenario!!.close()

        val (name, password) = member()
        app.vault.update { VaultData() }
        signIn(name, password)
        click("Settings")
        field("Invitation code").performTextInput(code)
        click("Redeem invitation")
        waitForText("Invitation redeemed.")
        // The one-use code is redeemed a second time, which gets the server's "already been used"
        // refusal.
        field("Invitation code").performTextInput(code)
        click("Redeem invitation")
        waitForText("already been used")
    }

    @Test fun showsPlansAndLeavesTheServerTier() {
        // The server offers only the Plus tier, yet the test still expects Personal and Studio on
        // screen.
        server.config = server.config.copy(tiers = listOf(Tier("plus", name = "Plus Writer", product_id = "weblog.plus")))
        signIn()
        click("Settings")
        compose.onNodeWithText("Plus Writer").assertExists()
        compose.onNodeWithText("Personal").assertExists()
        compose.onNodeWithText("Studio").assertExists()
        // The catalog asks Play first; a query that outlasts PlayBilling's 20 s timeout is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitForText("Your server tier is unchanged")
        // The billing answer is held so that "Checking Play…" can be seen. Releasing the latch
        // lets the restore finish.
        val slow = CountDownLatch(1)
        server.holdNextAnswer("/v1/billing", slow)
        click("Restore purchases")
        compose.onNodeWithText("Checking Play…").assertExists()
        slow.countDown()
        // Connect and the two purchase queries each allow 20 s.
        waitForText("Restore purchases", 60_000)
        compose.onNodeWithText("Your server tier is unchanged", substring = true).assertExists()
        // The server reports tier personal, and the restore leaves it unchanged.
        assertEquals("personal", vm().billing!!.tier)
        click("Manage on Google Play")
        lateinit var opened: Intent
        scenario!!.onActivity { opened = shadowOf(it).nextStartedActivity }
        assertTrue(opened.dataString!!.startsWith("https://play.google.com/"))
    }

    @Test fun deletesAnAccountButKeepsTheSessionWhenRefused() {
        signIn()
        click("Settings")
        click("Delete account")
        // The last "Delete account" node is the confirmation's button. The first one is the button
        // that opened it.
        compose.onAllNodesWithText("Delete account").onLast().tap()
        // The server refuses to delete the owner, and the session must survive that refusal. The
        // member's deletion then clears the vault's session.
        waitForText("owner account cannot be deleted")
        assertTrue(vm().session != null)
        scenario!!.close()

        val (name, password) = member()
        app.vault.update { VaultData() }
        signIn(name, password)
        click("Settings")
        click("Delete account")
        compose.onAllNodesWithText("Delete account").onLast().tap()
        waitForText("Account deleted.")
        assertNull(app.vault.read().session)
    }

    @Test fun refreshBringsServerChanges() {
        signIn()
        runBlocking { api().raw("POST", "/v1/chats", json("title" to "Made elsewhere")) }
        click("Settings")
        compose.onNodeWithContentDescription("Refresh").tap()
        waitFor { vm().repo!!.store.state.value.chats.any { it.title == "Made elsewhere" } }
    }

    @Test fun anAccountAnswerArrivingAfterSignOutIsDropped() {
        signIn()
        val slow = CountDownLatch(1)
        server.holdNextAnswer("/v1/me", slow)
        var outcome: Result<Unit>? = null
        // loadAccount runs on the view model's scope and waits on the held /v1/me answer while
        // logout goes ahead. Once the latch opens, the late answer must not restore the session,
        // either in memory or in the vault.
        scenario!!.onActivity { vm().viewModelScope.launch { outcome = runCatching { vm().loadAccount() } } }
        scenario!!.onActivity { vm().logout() }
        waitFor { vm().session == null && !vm().busy }
        slow.countDown()
        waitFor { outcome != null }
        assertNull(vm().session)
        assertNull(app.vault.read().session)
    }

    @Test fun backgroundJobSendsTheOutboxAndRetiresSignOuts() {
        signIn()
        val stale = login(address)
        // A second live token is stored as a pending sign-out, with its server set to this test's
        // exact address.
        app.vault.update { it.copy(revocations = listOf(stale.copy(server = address))) }
        queue("Sent by the job")
        app.scheduleSync()
        val ids = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id }
        assertTrue(ids.containsAll(listOf(WeBlogApplication.JOB_ID, WeBlogApplication.PERIODIC_JOB_ID)))

        val service = Robolectric.buildService(OutboxService::class.java).create().get()
        // JobParameters has no public constructor; the system hands the service one.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        // allocateInstance creates the object without running any constructor, so every field of
        // params is left null or zero.
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java) as JobParameters
        // true from onStartJob means the work goes on in the background, hence the waitFor.
        assertTrue(service.onStartJob(params))
        waitFor { queued().isEmpty() && app.vault.read().revocations.isEmpty() }
        assertTrue("Sent by the job" in serverMessages())
        // The stale token now gets 401, which shows the job revoked it on the server rather than
        // only dropping it from the vault.
        val failure = runCatching { runBlocking { Api(address, stale.token).raw("GET", "/v1/me") } }.exceptionOrNull()
        assertEquals(401, (failure as ApiFailure).status)
    }

    @Test fun foregroundLoopSyncsOnlyWhileStarted() {
        signIn()
        // Moving down to CREATED and back up to RESUMED takes the activity through a stop and a
        // new start.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        queue("Sent by the loop")
        // Each check advances the main looper's clock by 5 s, so the loop's delays run without
        // real waiting.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            queued().isEmpty()
        }
        // While the activity is only CREATED, three 5-second steps pass, and the message must stay
        // queued and absent from the server.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        queue("Waits for the app")
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            Thread.sleep(300)
        }
        assertEquals(1, queued().size)
        assertTrue("Waits for the app" !in serverMessages())
    }
}
