package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Card body holding the single account-deletion row.
 */
internal class DeleteAccountCardContent(
    private val vm: MainViewModel,
    private val deletingState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$PaperCard`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C348@28333L19,347@28164L188:BlogSettingsScreens.kt#ybpmcb")
        if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1224672486,
                    `$changed`,
                    -1,
                    "art.lazying.weblog.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlogSettingsScreens.kt:347)"
                )
            }
            `$composer`.startReplaceGroup(-62661712)
            sourceInformation(`$composer`, "CC(remember):BlogSettingsScreens.kt#9igjgp")
            // This remember has no keys, so the lambda is created once. It keeps the deletingState
            // from the first composition even if a different instance is passed later.
            var onDelete = `$composer`.rememberedValue()
            if (onDelete === Composer.Empty) {
                // Pressing the row only sets deletingState to true. No vm method is called here.
                onDelete = { deletingState.value = true }
                `$composer`.updateRememberedValue(onDelete)
            }
            `$composer`.endReplaceGroup()
            // Enabled only while vm.busy is false.
            SettingsActionRow(
                "Delete account", Icons.Outlined.DeleteOutline, !vm.busy,
                "WordPress posts stay unchanged", true,
                onDelete as () -> Unit, `$composer`, 224262, 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
