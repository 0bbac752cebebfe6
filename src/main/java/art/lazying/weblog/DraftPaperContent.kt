/*
 * Lays out the body of a summary card for one SavedDraft inside a caller's column: status badges,
 * title, a short preview, categories and whether the draft is linked to a remote post. Every value
 * comes from the draft passed in, and the class keeps no state of its own.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal class DraftPaperContent(
    private val draft: SavedDraft,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Badge(draft.post.status)
            // The second badge shows only while the draft's dirty flag is set.
            if (draft.dirty) Badge("Saved locally", softBlue.copy(alpha = .5f))
        }
        Text(
            draft.post.title.ifBlank { "Untitled draft" },
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            draft.post.markdown.take(160).ifBlank { "Your draft is being prepared." },
            color = muted,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // With no categories the line is left out rather than drawn empty.
        if (draft.post.categories.isNotEmpty()) {
            Text(
                draft.post.categories.joinToString(" · "),
                color = blue,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Note(
                if (draft.post.wordpress_id == null) {
                    "Not linked to a WordPress post"
                } else {
                    "Linked to WordPress #${draft.post.wordpress_id}"
                },
            )
            // The weighted spacer fills the leftover width and pushes the arrow to the right edge.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Outlined.ArrowForward, "Edit draft", tint = blue)
        }
    }
}
