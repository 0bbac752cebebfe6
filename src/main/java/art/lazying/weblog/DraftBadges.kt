/*
 * Shows a saved draft's post status badge, plus a blue badge saying whether publishing creates a
 * new post or updates an existing one.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.DraftBadges(draft: SavedDraft) {
    Badge(draft.post.status)
    Badge(
        if (draft.post.wordpress_id == null) "New post" else "Update #${draft.post.wordpress_id}",
        softBlue.copy(alpha = 0.5f),
    )
}
