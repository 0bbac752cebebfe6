/*
 * Lists connected blogs inside a settings card, giving each one a verify row and a disconnect row,
 * then ends with a row to connect another blog. The rows act only by storing the chosen blog in
 * reconnectState or disconnectState, for the caller to observe.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BlogsCardContent(private val workspace: Workspace, private val connect: () -> Unit, private val vm: MainViewModel, private val reconnectState: MutableState<Blog?>, private val disconnectState: MutableState<Blog?>) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(scope: ColumnScope) {
        // An empty list shows this note but still falls through to the connect row.
        if (workspace.blogs.isEmpty()) Note("No blogs connected yet.")
        workspace.blogs.forEach {
            // A blank title falls back to "WordPress"; both rows stay disabled while vm.busy.
            SettingsActionRow("Verify ${it.title.ifBlank { "WordPress" }}", Icons.Outlined.VerifiedUser, enabled = !vm.busy, detail = it.url) { reconnectState.value = it }
            SettingsActionRow("Disconnect ${it.title.ifBlank { "WordPress" }}", Icons.Outlined.LinkOff, enabled = !vm.busy, detail = it.url) { disconnectState.value = it }
        }
        SettingsActionRow("Connect a blog", Icons.Outlined.Add, action = connect)
    }
}
