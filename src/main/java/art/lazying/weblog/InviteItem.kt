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
 * Lazy list item that wraps InviteCardContent in a PaperCard. vm and redeemState are only passed
 * through.
 */
internal class InviteItem(
    private val vm: MainViewModel,
    private val redeemState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C337@27334L780,337@27324L790:BlogSettingsScreens.kt#ybpmcb")
        // Skipped only when ($changed and 17) equals 16 and the composer allows skipping.
        if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1118901081, `$changed`, -1, "art.lazying.weblog.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlogSettingsScreens.kt:337)")
            }

            // The body lambda is remembered under a fixed key and reused between recompositions.
            PaperCard(
                null,
                rememberComposableLambda(
                    451630535, true, InviteCardContent(vm, redeemState), `$composer`, 54,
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
