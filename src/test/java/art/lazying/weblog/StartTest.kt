/*
 * Two Compose checks of the first screen. Signed out, it shows the welcome text and opens the
 * account sheet. Signed in, it shows Chats, and switching to Blog shows Drafts.
 */
package art.lazying.weblog

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** The start. */
class StartTest : AppTest() {
    @Test fun startsSignedOutAndOffersTheAccountSheet() {
        launch()
        compose.onNodeWithText("Write with your assistant").assertExists()
        compose.onNodeWithText("Open Account").performClick()
        compose.onNodeWithTag("account-screen").assertExists()
    }

    @Test fun signedInShowsTheThreeTabs() {
        signIn()
        compose.onNodeWithText("Chats").assertExists()
        compose.onNodeWithText("Blog").performClick()
        compose.onNodeWithText("Drafts").assertExists()
    }
}
