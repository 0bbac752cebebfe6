/*
 * Renders a lazy-list item: the connect content, built from the connect callback, shown inside a
 * PaperCard.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BlogConnectorItem(
    private val connect: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PaperCard { ConnectPaperContent(connect).run { invoke() } }
    }
}
