/*
 * Renders one row of a lazy list of post options, found by index, with the option's title, its
 * source, and an icon showing whether its reference is already selected. Tapping an unselected row
 * passes that option to choose. A row cannot be clicked once it is selected, or while three
 * references are already selected. Each row carries a test tag built from its reference key.
 */
package art.lazying.weblog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow

class PostOptionItem(
    val items: List<PostOption>,
    val selected: List<PostRef>,
    val choose: (PostOption) -> Unit,
): @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so indexes must come from this same list.
        val option = items[index]
        val selected = option.ref in selected
        ListItem(
            headlineContent = {
                Text(option.label.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = {
                Text(option.label.source)
            },
            trailingContent = {
                Icon(
                    imageVector = when {
                        selected -> Icons.Outlined.Check
                        else -> Icons.Outlined.Add
                    },
                    contentDescription = when {
                        selected -> "Selected"
                        else -> "Mention ${option.label.title}"
                    },
                )
            },
            modifier = Modifier
                .clickable(
                    enabled = !selected && this@PostOptionItem.selected.size < 3,
                    onClick = remember(choose, option) { { choose(option) } },
                )
                .testTag("post-option-${option.ref.key}"),
        )
    }
}
