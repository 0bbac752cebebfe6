/*
 * Renders a blog's detail column: a header with its title and URL, a connection badge, a verify
 * button while the connector is not ready, and the blog's remote posts. The verify button stores
 * this blog in reconnectState through ReconnectAction. Tapping a post hands its URL to open
 * through OpenPostAction. Posts are read from the workspace's remotePosts, keyed by blog id.
 */
package art.lazying.weblog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BlogDetailsContent(
    private val blog: Blog,
    private val vm: MainViewModel,
    private val state: Workspace,
    private val reconnectState: MutableState<Blog?>,
    private val open: (String) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Language, null, tint = blue)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank title falls back to "WordPress".
                Text(blog.title.ifBlank { "WordPress" }, style = MaterialTheme.typography.titleMedium)
                Note(blog.url)
            }
        }
        Badge(if (blog.connectorReady) "Connected" else "Connector needed")
        if (!blog.connectorReady) {
            Note("Install the connector on this site, then verify access. Your linked drafts stay saved.")
            // Keyed on blog, so the same action is reused across recompositions until the blog
            // changes.
            val onReconnect =
                remember(blog) {
                    ReconnectAction(blog, reconnectState)
                }
            // Disabled while the view model reports busy, so a second verify cannot start
            // mid-operation.
            OutlinedButton(onClick = onReconnect, enabled = !vm.busy) { Text("Verify connection") }
        }
        Text("Latest posts", style = MaterialTheme.typography.titleMedium)
        // A blog id with no entry yields an empty list, which shows the note below instead of
        // rows.
        val posts = state.remotePosts[blog.id].orEmpty()
        if (posts.isEmpty()) Note("No remote posts loaded. Refresh to check your blog.")
        posts.forEach { post ->
            HorizontalDivider(color = line)
            // Only https URLs make a row tappable; other URLs, including blank ones, still render
            // but ignore clicks.
            val clickable = post.url.startsWith("https://")
            val onClick =
                remember(open, post) {
                    OpenPostAction(open, post)
                }
            Column(
                Modifier.fillMaxWidth().clickable(enabled = clickable, onClick = onClick),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(post.title.ifBlank { "Untitled post" }, style = MaterialTheme.typography.titleMedium)
                // Empty parts are dropped. For example, status "publish" with categories News and
                // Tech gives "publish  /  News · Tech", and no categories gives just "publish".
                Note(listOf(post.status, post.categories.joinToString(" \u00b7 ")).filter { it.isNotEmpty() }.joinToString("  /  "))
                if (post.modified.isNotBlank()) {
                    // Keeps the first 16 characters and swaps T for a space, so
                    // "YYYY-MM-DDThh:mm:ss" shows as "YYYY-MM-DD hh:mm".
                    Text(post.modified.take(16).replace('T', ' '), color = muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
