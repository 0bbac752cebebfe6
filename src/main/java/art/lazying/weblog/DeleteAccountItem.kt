/*
 * Lazy list item that draws the delete-account card by running DeleteAccountCardContent inside a
 * PaperCard.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAccountItem(
    private val vm: MainViewModel,
    private val deletingState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PaperCard {
            // The trailing (this) runs the content with the card's column scope as receiver.
            DeleteAccountCardContent(vm, deletingState)(this)
        }
    }
}
