/*
 * Wraps the workspace settings card in a PaperCard as a lazy-list item; the LazyItemScope receiver
 * goes unused.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PaperCardItem(private val vm: MainViewModel, private val state: Workspace) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) {
        PaperCard {
            WorkspaceSettingsCard(vm, state)
        }
    }
}
