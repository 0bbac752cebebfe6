/*
 * Shows an at-sign icon whose accessibility description says whether post mentions are available;
 * the icon looks the same either way.
 */
package art.lazying.weblog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class MentionIcon(private val mentionsEnabled: Boolean) {
    @Composable
    fun Content() {
        Icon(
            Icons.Outlined.AlternateEmail,
            contentDescription = if (mentionsEnabled) "Mention a post" else "Post mentions unavailable on this server",
        )
    }
}
