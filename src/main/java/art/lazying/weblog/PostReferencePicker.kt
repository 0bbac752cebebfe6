/*
 * Shows post references as a scrolling row of chips and provides a bottom-sheet picker for finding
 * posts to mention. ReferenceChips draws each reference's title and source, with an optional
 * remove button. PostReferencePicker keeps the query, blog filter, page and retry counter as state
 * tied to the repository. It first shows matches built from local drafts or cached remote posts. A
 * debounced effect then calls repo.searchPostReferences and either replaces those results or
 * appends to them. Changing the query or the filter resets the page to 1.
 */
package art.lazying.weblog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Returns before building the row when there are no references, so an empty list takes up no
 * space. Passing a null remove gives read-only chips.
 */
@Composable fun ReferenceChips(refs: List<PostRef>, state: Workspace, remove: ((PostRef) -> Unit)? = null) {
    if (refs.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("post-reference-chips"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        refs.forEach { ref ->
            val label = PostReferences.label(ref, state)
            Surface(shape = RoundedCornerShape(12.dp), color = mist, border = BorderStroke(1.dp, line)) {
                // The remove button supplies its own trailing space
                Row(Modifier.heightIn(min = 48.dp).padding(start = 10.dp, end = if (remove == null) 10.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.widthIn(max = 200.dp).padding(vertical = 6.dp)) {
                        Text(label.title, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(label.source, color = muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (remove != null) IconButton({ remove(ref) }) { RemoveLabelIcon(label)() }
                }
            }
        }
    }
}

@Composable fun PostReferencePicker(repo: Repository, state: Workspace, initialQuery: String, selected: List<PostRef>, choose: (PostOption) -> Unit, close: () -> Unit) {
    // The query is capped at 200 characters, the same limit the search field applies. It is
    // remembered per repository, so a new repository restarts the picker with the initial query.
    var query by remember(repo) { mutableStateOf(initialQuery.take(200)) }
    var blogId by remember(repo) { mutableStateOf<String?>(null) }
    // The page is kept as a state object, not only through the delegate, so the load-more item can
    // be given the same state.
    val pageState = remember(repo) { mutableIntStateOf(1) }
    var page by pageState
    // The value is never read. Incrementing it only re-runs the search effect.
    var retry by remember(repo) { mutableIntStateOf(0) }
    val drafts = state.drafts
    val remote = state.remotePosts
    // Offline matches shown until the remote search answers
    val local = remember(drafts, remote, query, blogId) {
        // Matching ignores case, and an empty query matches every title. An option whose
        // construction throws is dropped through runCatching and mapNotNull instead of failing the
        // whole list.
        if (blogId == null) drafts.filter { it.post.title.contains(query, true) }.mapNotNull { runCatching { PostOption(PostRef("local", it.post.id), ReferenceLabel(it.post.title.ifBlank { "Untitled draft" }, "WeBlog · ${it.post.id.take(6)}")) }.getOrNull() }
        else remote[blogId].orEmpty().filter { it.title.contains(query, true) }.mapNotNull {
            // The source line falls back to "WordPress" when no blog in the workspace has this id.
            runCatching { PostOption(PostRef("wordpress", it.id, blogId), ReferenceLabel(it.title.ifBlank { "Untitled post" }, "${state.blogs.firstOrNull { blog -> blog.id == blogId }?.title ?: "WordPress"} · #${it.id}")) }.getOrNull()
        }
    }
    // Keyed on the query and the filter but not the page. A new search starts again from the local
    // matches, while pages that were loaded earlier stay in the list.
    var results by remember(repo, query, blogId) { mutableStateOf(local) }
    // Starts as true, so "No posts found" is not shown before the first search has answered. The
    // state object is also handed to the load-more item.
    val loadingState = remember(repo, query, blogId) { mutableStateOf(true) }
    var loading by loadingState
    var error by remember(repo, query, blogId) { mutableStateOf<String?>(null) }
    var more by remember(repo, query, blogId) { mutableStateOf(false) }
    // Compose cancels the running effect whenever a key changes. Typing again within 350 ms
    // therefore cancels the delay before any search is sent.
    LaunchedEffect(repo, query, blogId, page, retry) {
        // Debounce typing before searching
        loading = true; error = null; delay(350L)
        // Cancellation is rethrown so it is never shown as an error. Any other failure keeps the
        // current results, the local matches or earlier pages, and shows a message with a retry
        // option.
        try {
            val remoteResults = repo.searchPostReferences(blogId, query, page)
            // Later pages are merged by ref, and the first copy of each is kept. For example, [A,
            // B] plus a page of [B, C] gives [A, B, C].
            results = if (page == 1) remoteResults else (results + remoteResults).distinctBy { it.ref }
            // More pages are offered only under a blog filter, after a full page of 20, and below
            // page 1000. A page 3 that returns 12 items ends paging.
            more = blogId != null && remoteResults.size == 20 && page < 1000
            loading = false
        } catch (error: CancellationException) { throw error } catch (exception: Exception) { loading = false; error = "Could not load posts. Saved results are available; retry when connected." }
    }
    // skipPartiallyExpanded opens the sheet at full height. Dismissing the sheet calls close.
    ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).testTag("post-reference-picker")) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Mention a post", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(close) { Icon(Icons.Default.Close, "Cancel") }
            }
            NoteRow("Read-only context · ${selected.size}/3 selected")
            // Control characters such as newlines are removed before the length cap. The page is
            // reset to 1 so the next search replaces the results instead of appending to them.
            OutlinedTextField(query, { query = it.filterNot(Char::isISOControl).take(200); page = 1 }, Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("post-search"), label = { Text("Search title or ID") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(blogId == null, { blogId = null; page = 1 }, label = { Text("This site") })
                // Only blogs marked connectorReady get a filter chip. Choosing a chip also resets
                // the page.
                state.blogs.filter { it.connectorReady }.forEach { blog -> FilterChip(blogId == blog.id, { blogId = blog.id; page = 1 }, label = { BlogTitleText(blog)() }) }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This notice appears when the selected count reaches 3.
            if (selected.size >= 3) NoteRow("Three posts selected. Remove a chip to choose another.")
            error?.let { message -> Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall); TextButton({ retry++ }) { Text("Retry") } } }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Built where the list reads results, so keys and count come from the same list.
                val keyAt = ItemKeyAt<PostOption>({ it.ref.key }, results)
                // Hidden while loading, so the debounce wait and the request itself never flash an
                // empty state.
                if (results.isEmpty() && !loading) item { EmptyState("No posts found", "Try a different title, ID, or language-free search.") }
                items(results.size, { keyAt(it)!! }, ItemContentTypeAt(NullItemKey, results)) { index -> PostOptionItem(results, selected, choose)(this, index) }
                if (more) item { LoadMoreButton(pageState, loadingState)(this) }
            }
        }
    }
}

/**
 * The 16 dp horizontal padding lines notes up with the search field and the filter row.
 */
@Composable private fun NoteRow(text: String) = Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = muted, style = MaterialTheme.typography.bodySmall)
