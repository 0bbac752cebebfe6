/*
 * Collects a boolean flow and, whenever it emits false while no programmatic scroll is flagged,
 * recomputes whether the list is following its newest item at index 0, clearing the unread count
 * once it is.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatFollowCollector(
    private val list: LazyListState,
    private val nearDistance: Int,
    private val programmatic: MutableState<Boolean>,
    private val following: MutableState<Boolean>,
    private val unread: MutableIntState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && !programmatic.value) {
            // Example: index 0 with offset 40 and nearDistance 48 counts as following, while index
            // 1 never does.
            following.value = list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset <= nearDistance
            if (following.value) unread.intValue = 0
        }
    }
}
