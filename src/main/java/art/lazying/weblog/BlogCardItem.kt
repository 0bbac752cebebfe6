/*
 * Renders one lazy-list row as a blog card: the row's item is looked up by index in the shared
 * list and shown inside a PaperCard through BlogDetailsContent.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class BlogCardItem(
    private val items: List<Any>,
    private val vm: MainViewModel,
    private val workspace: Workspace,
    private val reconnectDelegate: MutableState<Blog?>,
    private val open: Function1<String, Unit>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The item at this index must be a Blog, or the cast throws ClassCastException.
        val blog = items[index] as Blog
        PaperCard {
            BlogDetailsContent(blog, vm, workspace, reconnectDelegate, open)(this)
        }
    }
}
