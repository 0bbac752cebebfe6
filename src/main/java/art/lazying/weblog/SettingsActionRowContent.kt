/*
 * Lays out one settings action as a padded row: a leading icon, a label with optional detail text
 * filling the remaining width, and a trailing chevron. When enabled is false, the icon, label and
 * chevron drop to 40% opacity. The label uses the accent colour only for destructive actions and
 * otherwise uses ink.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
internal class SettingsActionRowContent(
    private val icon: ImageVector,
    private val accent: Color,
    private val enabled: Boolean,
    private val destructive: Boolean,
    private val label: String,
    private val detail: String?,
) {
    @Suppress("ParameterName", "FunctionName")
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons have a null contentDescription, so accessibility services announce only
            // the label and detail text.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = accent.copy(alpha = if (enabled) 1f else 0.4f),
            )
            // weight(1f) gives the text column all the width left after the two fixed-size icons,
            // which pushes the chevron to the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    label,
                    color = (if (destructive) accent else ink).copy(alpha = if (enabled) 1f else 0.4f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null detail is left out entirely. Otherwise it is capped at two lines with an
                // ellipsis, so long descriptions keep the row compact.
                if (detail != null) {
                    Text(
                        detail,
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The chevron is tinted muted and dimmed when disabled, like the leading icon and
            // label.
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = muted.copy(alpha = if (enabled) 1f else 0.4f),
            )
        }
    }
}
