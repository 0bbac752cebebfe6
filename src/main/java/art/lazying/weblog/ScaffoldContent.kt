/*
 * Draws the content area inside a scaffold: it applies the scaffold padding, picks the screen for
 * the current tab and passes callbacks from each screen into shared state. The tab index, selected
 * post and connect flag are caller-owned MutableState objects, so writes made here are seen by the
 * caller and the next recomposition. Saved UI state is scoped through a SaveableStateHolder, so
 * returning to a tab under the same key restores its state.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ScaffoldContent(
    private val savedTabs: SaveableStateHolder,
    private val vm: MainViewModel,
    private val tab: MutableIntState,
    private val showAccount: () -> Unit,
    private val workspace: Workspace,
    private val selectedPost: MutableState<String?>,
    private val connect: MutableState<Boolean>,
    private val open: (String) -> Unit,
    private val share: (String) -> Unit
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding is applied and then consumed so that nested inset modifiers do not add the same
        // space again; imePadding then lifts content above the keyboard.
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding(), Alignment.TopStart) {
            // Saved tab state is kept apart per server, signed-in user and tab.
            val id = vm.server + "\u0000" + vm.session?.user?.id
            // The key is the id fingerprint plus the tab index, such as fingerprint + ":1" for the
            // blog tab, so each tab keeps its own saved slot.
            savedTabs.SaveableStateProvider(Protocol.fingerprint(id) + ":" + tab.value) {
                // When signed out, every tab index shows SignedOutTab, still inside the keyed
                // provider.
                if (vm.session == null) {
                    SignedOutTab(tab.value, showAccount)
                    return@SaveableStateProvider
                }
                // Tabs 0 and 1 map to chat and blog; any other index, including negative ones,
                // shows settings.
                when (tab.value) {
                    // Picking a post in chat records it and switches to the blog tab.
                    0 -> ChatScreen(vm, workspace) {
                        selectedPost.value = it
                        tab.value = 1
                    }

                    // The blog screen can select a post without changing tab, raise the connect
                    // flag, or go back to chat through tab 0.
                    1 -> BlogScreen(
                        vm,
                        workspace,
                        { selectedPost.value = it },
                        { connect.value = true },
                        { tab.value = 0 },
                        open
                    )

                    else -> SettingsScreen(
                        vm,
                        workspace,
                        share,
                        open,
                        { connect.value = true },
                        showAccount
                    )
                }
            }
        }
    }
}
