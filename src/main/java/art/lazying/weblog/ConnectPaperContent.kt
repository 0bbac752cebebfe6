/*
 * Renders the connect prompt as content for a caller's column: a title, a note and a button that
 * runs the connect callback given at construction, so the caller decides what connecting does.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal class ConnectPaperContent(
    private val connect: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("Connect WordPress", style = MaterialTheme.typography.titleLarge)
        Note("""Install WeBlog Connector on your own WordPress site, then verify access with your WordPress application password.""")
        Primary("Connect WordPress", Icons.Outlined.Link) { connect() }
    }
}
