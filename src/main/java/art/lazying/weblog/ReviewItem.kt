/*
 * Renders a lazy-list card after an interrupted draft request with two actions: refreshing drafts
 * through the view model, or setting the shared reconcile flag to true for whoever owns that state
 * to read.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:function-naming")
internal class ReviewItem(
    private val vm: MainViewModel,
    private val reconcile: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PaperCard {
            Text(
                "Review the last draft request",
                style = MaterialTheme.typography.titleMedium,
            )
            Note("The response was interrupted. Refresh and review your drafts before allowing another generation request.")
            // The button stays disabled while vm.busy is true.
            OutlinedButton({ vm.refresh() }, enabled = !vm.busy) { Text("Refresh drafts") }
            // Only sets the flag; allowing the request depends on the code that reads it.
            TextButton({ reconcile.value = true }) { Text("Allow one request") }
        }
    }
}
