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
 * Lazy list item that draws the connection card. It only forwards workspace, connect, vm and both
 * state holders to ConnectionContent.
 */
internal class ConnectionItem(
    private val workspace: Workspace,
    private val connect: () -> Unit,
    private val vm: MainViewModel,
    private val reconnectState: MutableState<Blog?>,
    private val disconnectState: MutableState<Blog?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C326@26611L642,326@26601L652:BlogSettingsScreens.kt#ybpmcb")
        // Skipped only when ($changed and 17) equals 16 and the composer allows skipping. Any
        // other combination redraws the card.
        if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1629982313, `$changed`, -1, "art.lazying.weblog.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlogSettingsScreens.kt:326)")
            }

            // The card body is remembered under a fixed key, so the same lambda instance is reused
            // across recompositions.
            PaperCard(
                null,
                rememberComposableLambda(
                    -1094453367, true, ConnectionContent(
                        workspace, connect, vm, reconnectState, disconnectState
                    ), `$composer`, 54,
                ) as Function3<ColumnScope?, Composer?, Int?, Unit?>,
                `$composer`, 48, 1,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping still has to advance past this item's group so later slots stay aligned.
            `$composer`.skipToGroupEnd()
        }
    }
}
