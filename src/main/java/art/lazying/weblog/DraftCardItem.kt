/*
 * Renders one lazy-list row as a clickable PaperCard that shows a saved draft and hands that draft
 * to the edit callback when tapped.
 */
package art.lazying.weblog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class DraftCardItem(
    private val items: List<Any>,
    private val edit: Function1<SavedDraft, Unit>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every index this row receives must hold a SavedDraft, or the cast throws.
        val draft = items[index] as SavedDraft
        // The click action is remembered per edit and draft, so recomposition reuses it until
        // either changes.
        val onClick = remember(edit, draft) { EditDraftAction(edit, draft) }
        PaperCard(Modifier.clickable(onClick = onClick)) {
            DraftPaperContent(draft).run { invoke() }
        }
    }
}
