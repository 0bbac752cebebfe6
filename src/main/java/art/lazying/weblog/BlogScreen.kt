package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun BlogScreen(
    vm: MainViewModel,
    workspace: Workspace,
    edit: (String) -> Unit,
    connect: () -> Unit,
    chat: () -> Unit,
    open: (String) -> Unit,
) {
    val reconnect = remember { mutableStateOf<Blog?>(null) }
    val drafts = workspace.drafts
    val blogs = workspace.blogs
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionTitle("Drafts") }
        if (drafts.isEmpty()) item {
            EmptyState("No drafts yet", "Ask for a draft from one of your chats.")
            TextButton(chat) { Text("Open Chat") }
        }
        items(drafts.size, DraftKeyAt({ (it as SavedDraft).post.id }, drafts), DraftContentTypeAt(NullItemType, drafts)) {
            DraftCardItem(drafts) { draft -> edit(draft.post.id) }(this, it)
        }
        item { SectionTitle("Blogs") }
        if (blogs.isEmpty()) item { BlogConnectorItem(connect)(this) }
        items(blogs.size, BlogKeyAt({ (it as Blog).id }, blogs), BlogContentTypeAt(NullItemType, blogs)) {
            BlogCardItem(blogs, vm, workspace, reconnect, open)(this, it)
        }
    }
    reconnect.value?.let { ConnectSheet(vm, it, open) { reconnect.value = null } }
}

/** Opens a draft in the editor. */
class EditDraftAction(private val edit: (SavedDraft) -> Unit, private val draft: SavedDraft) : () -> Unit {
    override fun invoke() = edit(draft)
}

/** The WordPress connect sheet: a new blog when existing is null, else a re-verification. */
@Composable
fun ConnectSheet(vm: MainViewModel, existing: Blog?, open: (String) -> Unit, dismiss: () -> Unit) {
    val url = remember(existing) { mutableStateOf(existing?.url.orEmpty()) }
    val title = remember(existing) { mutableStateOf(existing?.title.orEmpty()) }
    val username = remember(existing) { mutableStateOf("") }
    val password = remember(existing) { mutableStateOf("") }
    ModalBottomSheet(dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        ConnectSheetContent(existing, open, url, title, vm, dismiss, username, password)(this)
    }
}

/** The draft editor as a full-screen dialog, with its publication and recovery dialogs. */
@Composable
fun DraftEditorDialog(vm: MainViewModel, state: Workspace, draft: SavedDraft, dismiss: () -> Unit) {
    val id = draft.post.id
    val preview = remember(id) { mutableStateOf(false) }
    val recover = remember(id) { mutableStateOf(false) }
    val publish = remember(id) { mutableStateOf(false) }
    val categories = remember(id) { mutableStateOf(draft.post.categories.joinToString(", ")) }
    val operation = state.publications.firstOrNull { it.postId == id }
    val generating = state.jobs.any { it.postId == id && (it.status == "queued" || it.status == "running") }
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        DraftEditor(draft, dismiss, preview, operation, vm, generating, state, recover, publish, operation == null && !generating, categories)
    }
    if (publish.value) PublishDialog(vm, state, draft) { publish.value = false }
    if (recover.value && operation != null) RecoveryDialog(vm, operation, recover)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PublishDialog(vm: MainViewModel, state: Workspace, draft: SavedDraft, close: () -> Unit) {
    val ready = state.blogs.filter { it.connectorReady }
    var blogId by remember { mutableStateOf(ready.firstOrNull { it.id == draft.post.blog_id }?.id ?: ready.firstOrNull()?.id) }
    var status by remember { mutableStateOf("publish") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Review publication") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(draft.post.title.ifBlank { "Untitled draft" }, style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DraftBadges(draft) }
                Note("Blog")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ready.forEach { blog -> FilterChip(blogId == blog.id, { blogId = blog.id }, label = { BlogTitleText(blog)() }) }
                }
                Note("WordPress status")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("publish" to "Published", "draft" to "WordPress draft").forEach { (value, label) ->
                        FilterChip(status == value, { status = value }, label = { Text(label) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ blogId?.let { vm.publish(draft.post.id, it, status) }; close() }, enabled = blogId != null && !vm.busy) {
                PublishConfirmationLabel(draft.post).run { invoke() }
            }
        },
        dismissButton = { TextButton(close) { Text("Cancel") } },
    )
}

@Composable
private fun RecoveryDialog(vm: MainViewModel, operation: PublishOperation, recover: MutableState<Boolean>) {
    val typed = remember(operation.key) { mutableStateOf("") }
    val error = remember(operation.key) { mutableStateOf<String?>(null) }
    // A sheet, like the other forms: text fields sit in sheets.
    ModalBottomSheet({ recover.value = false }) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Recovery details")
            Note("If WordPress already made this post, enter its post ID to link it without publishing again.")
            OutlinedTextField(typed.value, { typed.value = it.filter(Char::isDigit).take(19) }, Modifier.fillMaxWidth(), label = { Text("WordPress post ID") }, singleLine = true)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            RecoverPublicationButton(typed.value.toLongOrNull(), vm, operation, error, recover)()
        }
    }
}
