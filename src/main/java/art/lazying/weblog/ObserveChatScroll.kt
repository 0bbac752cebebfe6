/*
 * Exposes scrollToLatest as a suspend entry point that passes its mutex, list state and
 * programmatic, following and unread states straight to latest.
 */
package art.lazying.weblog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

internal suspend fun scrollToLatest(
    scrollMutex: Mutex,
    list: LazyListState,
    programmatic: MutableState<Boolean>,
    following: MutableState<Boolean>,
    unread: MutableIntState,
) = latest(scrollMutex, list, programmatic, following, unread)
