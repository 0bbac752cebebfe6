/*
 * Lazy list item that draws the invitation card by running InviteCardContent inside a PaperCard
 * with the card's column scope.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteItem(
    private val vm: MainViewModel,
    private val redeemState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PaperCard {
            InviteCardContent(vm, redeemState)(this)
        }
    }
}
