package art.lazying.weblog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

class ItemContentLambda4(
    private val items: List<Any>,
    private val edit: Function1<SavedDraft, Unit>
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
        // Bits 6 cover scope: when the caller left them unset, compare here and record 4 for
        // changed, 2 for unchanged.
        if (changed and 6 == 0) {
            if (composer.changed(scope)) {
                dirty = changed or 4
            } else {
                dirty = changed or 2
            }
        } else {
            dirty = changed
        }
        // Bits 48 do the same for index: 32 for changed, 16 for unchanged.
        if (changed and 48 == 0) {
            if (composer.changed(index)) {
                dirty = dirty or 32
            } else {
                dirty = dirty or 16
            }
        }
        // Skips only when dirty masked by 147 equals 146 (128+16+2): scope and index unchanged and
        // bit 1 clear.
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
            // Every entry must be a SavedDraft; any other type throws ClassCastException.
            val draft: SavedDraft = items.get(index) as SavedDraft
            composer.startReplaceGroup(-807465866)
            sourceInformation(
                composer,
                "C*74@4572L23,74@4597L1050,74@4543L1104:BlogSettingsScreens.kt#ybpmcb"
            )
            val modifier: Modifier = Modifier
            composer.startReplaceGroup(-995878764)
            sourceInformation(
                composer,
                "CC(remember):BlogSettingsScreens.kt#9igjgp"
            )
            // The click handler is rebuilt only when edit or this draft changes; otherwise the
            // stored one is reused.
            val invalid: Boolean =
                composer.changed(edit) or composer.changedInstance(draft)
            var rememberedValue: Any? = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = EditDraftAction(edit, draft)
                composer.updateRememberedValue(rememberedValue)
            }
            val onClick = rememberedValue as Function0<Unit>
            // Closes the remember group before PaperCard so the groups stay balanced with the item
            // group closed below.
            composer.endReplaceGroup()
            PaperCard(
                modifier.clickable(onClick = onClick),
                rememberComposableLambda(
                    1133075544,
                    true,
                    DraftCardContent(draft),
                    composer,
                    54
                ),
                composer,
                48,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
