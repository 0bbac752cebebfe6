package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ItemContentLambda8(
    private val items: List<Any>,
    private val vm: MainViewModel,
    private val workspace: Workspace,
    private val reconnectDelegate: MutableState<Function1<String, Unit>?>,
    private val open: Function1<String, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma"
        )
        // Mark which parameters changed so an unchanged item can be skipped.
        var dirty: Int
        // Same change tracking as the draft list: scope bits 6 become 4 or 2, index bits 48 become
        // 32 or 16.
        if (changed and 6 == 0) {
            if (composer.changed(scope)) {
                dirty = changed or 4
            } else {
                dirty = changed or 2
            }
        } else {
            dirty = changed
        }
        if (changed and 48 == 0) {
            if (composer.changed(index)) {
                dirty = dirty or 32
            } else {
                dirty = dirty or 16
            }
        }
        // The body runs unless masked dirty equals 146, meaning scope and index are unchanged.
        if (composer.shouldExecute(
                dirty and 147 != 146,
                dirty and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every entry must be a Blog, or the cast throws ClassCastException.
            val blog: Blog = items.get(index) as Blog
            composer.startReplaceGroup(-805308607)
            sourceInformation(
                composer,
                "C*98@6706L1787,98@6696L1797:BlogSettingsScreens.kt#ybpmcb"
            )
            // Unlike draft cards, this card gets no clickable modifier; its content receives the
            // blog and all four shared dependencies.
            PaperCard(
                null,
                rememberComposableLambda(
                    975861817,
                    true,
                    BlogCardContent(blog, vm, workspace, reconnectDelegate, open),
                    composer,
                    54
                ),
                composer,
                48,
                1
            )
            // Must pair with startReplaceGroup above so each item's group closes.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
