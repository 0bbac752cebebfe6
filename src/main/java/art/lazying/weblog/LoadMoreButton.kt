/*
 * Full-width "Load more" button for a lazy list that adds one to a shared page counter on each
 * click. It is disabled while the shared loading flag is true, so the page cannot advance again
 * until loading is set back to false.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class LoadMoreButton(
    private val page: MutableIntState,
    private val loading: MutableState<Boolean>,
): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(
            onClick = remember(page) {{ page.intValue += 1 }},
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
        ) {
            Text("Load more")
        }
    }
}
