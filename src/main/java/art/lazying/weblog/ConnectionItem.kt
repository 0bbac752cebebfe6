package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lazy list item that draws the connection card. It only forwards workspace, connect, vm and both
 * state holders to BlogsCardContent.
 */
internal class ConnectionItem(
    private val workspace: Workspace,
    private val connect: () -> Unit,
    private val vm: MainViewModel,
    private val reconnectState: MutableState<Blog?>,
    private val disconnectState: MutableState<Blog?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PaperCard {
            BlogsCardContent(workspace, connect, vm, reconnectState, disconnectState)(this)
        }
    }
}
