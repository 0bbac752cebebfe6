package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Card body holding the single account-deletion row.
 */
internal class DeleteAccountCardContent(
    private val vm: MainViewModel,
    private val deletingState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // This remember has no keys, so the lambda is created once. It keeps the deletingState
        // from the first composition even if a different instance is passed later.
        // Pressing the row only sets deletingState to true. No vm method is called here.
        val onDelete = remember { { deletingState.value = true } }
        // Enabled only while vm.busy is false.
        SettingsActionRow(
            "Delete account", Icons.Outlined.DeleteOutline, !vm.busy,
            "WordPress posts stay unchanged", true,
            onDelete,
        )
    }
}
