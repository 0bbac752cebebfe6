package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy list item that wraps DeleteAccountCardContent in a PaperCard. vm and deletingState are only
 * passed through.
 */
internal class DeleteAccountItem(
    private val vm: MainViewModel,
    private val deletingState: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C346@28146L220,346@28136L230:BlogSettingsScreens.kt#ybpmcb")
        // Skipped only when ($changed and 17) equals 16 and the composer allows skipping.
        if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-345859130, `$changed`, -1, "art.lazying.weblog.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlogSettingsScreens.kt:346)")
            }

            // The body lambda is remembered under a fixed key and reused between recompositions.
            PaperCard(
                null,
                rememberComposableLambda(
                    1224672486, true, DeleteAccountCardContent(vm, deletingState), `$composer`, 54,
                ) as Function3<ColumnScope?, Composer?, Int?, Unit?>,
                `$composer`, 48, 1,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
