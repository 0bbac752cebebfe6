/*
 * An 18 dp close icon whose content description is "Remove" followed by the label's title, so
 * screen readers can tell which label it refers to.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RemoveLabelIcon(private val label: ReferenceLabel): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Icon(Icons.Outlined.Close, contentDescription = "Remove ${label.title}", Modifier.size(18.dp))
    }
}
