/*
 * Gives each UI test a fresh WeBlog server on a local port, launches MainActivity under
 * Robolectric and drives it through Compose test helpers. waitFor advances the main looper itself
 * while polling a condition. The other helpers build on waitFor and on scrollTo, which reaches
 * nodes in lazy lists. launch must come before vm(), click and the rest, because they all go
 * through the scenario it creates. pointAtServer must come before launch, so that the app starts
 * against the test server.
 */
package art.lazying.weblog

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import art.lazying.weblog.stubs.WeBlogServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity in Robolectric against the WeBlog server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches, which leaves each
     * test free to decide when to launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for every test, so each test has its own server and no accounts
     * or data carry over.
     */
    val server = WeBlogServer(OWNER, OWNER_PASSWORD)
    /**
     * Set in startServer from the port the server reports, before any test body runs.
     */
    var port = 0
    /**
     * Null until launch; every helper that reads it with !! needs launch first.
     */
    var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Read on each access, so it is always the Application that Robolectric created for the
     * current test.
     */
    val app: WeBlogApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * A plain-http address on the loopback interface, which the app accepts as a server.
     */
    val address get() = "http://127.0.0.1:$port"

    @Before fun startServer() { port = server.start() }

    @After fun stopServer() {
        // The activity is closed before its server goes away.
        scenario?.close()
        server.stop()
    }

    /** The saved server setting, as Connect to WeBlog leaves it. */
    fun pointAtServer() {
        // commit writes synchronously, so the app reads this setting on its first start;
        // "configured" marks setup as done.
        app.preferences.edit().putString("server", address).putBoolean("configured", true).commit()
    }

    fun launch() {
        // This machine has no Play store: Play Billing's service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        // The library keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The start's own refresh runs first; actions asked for meanwhile are dropped.
        waitFor { !vm().busy }
        // The foreground loop runs only where a test starts it, so that its ticks don't move the
        // screen under a click.
        scenario!!.onActivity { vm().foreground(false) }
    }

    /**
     * ViewModelProvider returns the instance the activity already holds, so this is the app's live
     * model. onActivity runs on the main thread and sets the variable before the return.
     */
    fun vm(): MainViewModel {
        lateinit var model: MainViewModel
        scenario!!.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }

    /**
     * Lets the main looper's clock run on while waiting, as it does on a device. Gives up only once both
     * clocks have run past the timeout: the app's own timeouts run on the looper's, the network and Play
     * Billing's retries on the wall's, and how far one moves while the other does depends on the machine.
     */
    fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        val looperEnd = SystemClock.uptimeMillis() + timeout
        while (!condition()) {
            // The check fails only once both clocks are past their ends, and its message carries
            // the model's notice and connection issue.
            check(System.currentTimeMillis() < end || SystemClock.uptimeMillis() < looperEnd) { "Timed out; notice: ${vm().notice}, issue: ${vm().connectionIssue}" }
            // Each pass sleeps 10 ms of wall time and advances the looper by 20 ms, so posted work
            // and delays run between checks.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Matches substrings and scrolls lazy lists as needed; text that never appears fails after the
     * timeout.
     */
    fun waitForText(text: String, timeout: Long = 15_000) = waitFor(timeout) { scrollTo(hasText(text, substring = true)) }

    /** Scrolls the node into view where it sits in a scrolling column, then clicks it. */
    fun click(text: String) {
        scrollTo(hasText(text))
        // onNodeWithText needs exactly one match, so text shown twice fails here; tests use
        // onAllNodesWithText(...).onLast() for such cases.
        compose.onNodeWithText(text).tap()
    }

    /** Whether a node matches, after scrolling a lazy list to it: an item is composed only once in view. */
    fun scrollTo(matcher: SemanticsMatcher): Boolean {
        // A node that is already composed matches at once; only otherwise is each scrollable list
        // asked to scroll to it.
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return true
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        // performScrollToNode throws when its list holds no match, so each failure is caught and
        // the next list is tried. The result is false when no list has a match.
        return lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
    }

    fun SemanticsNodeInteraction.tap() {
        // A node that is not displayed is first scrolled to. A failed scroll is ignored, and the
        // click is still tried.
        if (runCatching { assertIsDisplayed() }.isFailure) runCatching { performScrollTo() }
        performClick()
    }

    /** A node with this text inside the Account sheet. */
    fun inSheet(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("account-screen")))

    fun openAccount() = compose.onNodeWithContentDescription("Account").performClick()

    /** A signed-in Api as the given account, straight to the stand-in. */
    fun api(username: String = OWNER, password: String = OWNER_PASSWORD): Api = Api(address, login(address, username, password).token)

    /**
     * Only editable nodes match, so a label that also appears as plain text still picks the text
     * field.
     */
    fun field(label: String): SemanticsNodeInteraction = (hasSetTextAction() and hasText(label)).let {
        scrollTo(it)
        compose.onNode(it)
    }

    /** Account → Username, Password → Sign in, on a launched app pointed at the stand-in. */
    fun signIn(username: String = OWNER, password: String = OWNER_PASSWORD) {
        pointAtServer()
        launch()
        openAccount()
        field("Username or email").performTextInput(username)
        field("Password").performTextInput(password)
        click("Sign in")
        // Also waits for busy to clear, so the first refresh after sign-in has finished before the
        // sheet is closed and the test goes on.
        waitFor { vm().session != null && !vm().busy }
        compose.onNodeWithContentDescription("Close account").performClick()
    }

    companion object {
        /**
         * The credentials the server is created with for its owner account.
         */
        const val OWNER = "owner"
        const val OWNER_PASSWORD = "owner-password-1"
    }
}

/** A new session at the stand-in, straight from its sign-in route. */
fun login(address: String, username: String = AppTest.OWNER, password: String = AppTest.OWNER_PASSWORD): Session = runBlocking {
    // Uses a fresh Api without a token, outside any activity, so it works before launch.
    wire.decodeFromString<Session>(Api(address).raw("POST", "/v1/auth/login", json("username" to username, "password" to password)))
}
