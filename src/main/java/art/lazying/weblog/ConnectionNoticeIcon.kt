/*
 * Draws a 20 dp connection-details icon that follows a shared expanded flag: an info icon while
 * collapsed, an expand-less chevron while expanded.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ConnectionNoticeIcon(expanded: MutableState<Boolean>) {
    // Reading `expanded.value` here makes Compose recompose this icon whenever the flag changes.
    Icon(
        if (expanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.Info,
        "Connection details",
        Modifier.size(20.dp),
    )
}
