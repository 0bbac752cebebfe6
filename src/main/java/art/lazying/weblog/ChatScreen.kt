package art.lazying.weblog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(vm: MainViewModel, workspace: Workspace, showDraft: (String) -> Unit) {
    val chat = workspace.chats.firstOrNull { it.localId == workspace.selectedChat }
    val historyOpen = remember { mutableStateOf(false) }
    val conflict = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf<MentionTarget?>(null) }
    val asking = remember { mutableStateOf(false) }
    val reconcile = remember { mutableStateOf(false) }
    val refocus = remember { mutableIntStateOf(0) }
    val editor = remember(chat?.localId) { mutableStateOf(TextFieldValue(chat?.composer?.text.orEmpty())) }
    val editorRevision = remember(chat?.localId) { mutableLongStateOf(chat?.composer?.revision ?: 0L) }
    val focus = remember { FocusRequester() }
    val configuration = LocalConfiguration.current
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)

    // A composer changed other than by typing here (sent, adopted from the server) replaces the
    // editor's text.
    LaunchedEffect(chat?.localId, chat?.composer?.revision) {
        if (chat != null && chat.composer.revision != editorRevision.longValue) {
            editor.value = TextFieldValue(chat.composer.text, TextRange(chat.composer.text.length))
            editorRevision.longValue = chat.composer.revision
        }
    }
    // ReviewItem's "Allow one request" clears the reviewed attempt once.
    LaunchedEffect(reconcile) {
        snapshotFlow { reconcile.value }.collect { allowed ->
            if (allowed) {
                vm.resolveDraftAttempt()
                reconcile.value = false
            }
        }
    }
    // The closing picker sheet can take focus back, so the composer asks twice.
    LaunchedEffect(refocus.intValue) {
        if (refocus.intValue == 0) return@LaunchedEffect
        runCatching { requestComposerFocusOnce(focus) }
        delay(300)
        runCatching { requestComposerFocusAgain(focus) }
    }

    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val scrollMutex = remember { Mutex() }
    val programmatic = remember { mutableStateOf(false) }
    val following = remember { mutableStateOf(true) }
    val unread = remember { mutableIntStateOf(0) }
    val nearDistance = with(LocalDensity.current) { 48.dp.roundToPx() }
    LaunchedEffect(list) {
        snapshotFlow { list.isScrollInProgress }.collect(ChatFollowCollector(list, nearDistance, programmatic, following, unread))
    }
    val messages = chat?.messages.orEmpty()
    val seen = remember(chat?.localId) { mutableIntStateOf(messages.size) }
    val sent = remember { mutableLongStateOf(vm.sendSequence) }
    LaunchedEffect(messages.size, vm.sendSequence) {
        val ownSend = vm.sendSequence != sent.longValue && vm.lastSentChatId == chat?.localId
        sent.longValue = vm.sendSequence
        val incoming = messages.size - seen.intValue
        seen.intValue = messages.size
        when (TimelinePolicy.action(ownSend, incoming, following.value, list.isScrollInProgress)) {
            TimelineAction.LATEST -> scrollToLatest(scrollMutex, list, programmatic, following, unread)
            TimelineAction.UNREAD -> unread.intValue += incoming
            TimelineAction.KEEP -> Unit
        }
    }

    // A request to review comes into view when it appears.
    LaunchedEffect(workspace.draftAttempt != null) {
        if (workspace.draftAttempt != null) scrollToLatest(scrollMutex, list, programmatic, following, unread)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(chat?.title ?: "No chat yet", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (chat != null) TextButton({ asking.value = true }, enabled = !vm.busy) { Text("Ask for a draft") }
            TextButton({ historyOpen.value = true }) { Text("Chats") }
        }
        if (unread.intValue > 0) TextButton({ scope.launch { scrollToLatest(scrollMutex, list, programmatic, following, unread) } }) {
            Text("${unread.intValue} new")
        }
        val newest = messages.asReversed()
        val keyAt = ItemKeyAt<Message>({ it.id }, newest)
        // Newest first from the bottom: item 0 is the latest message.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("chat-timeline"), state = list, reverseLayout = true, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A request to review sits nearest the composer.
            if (workspace.draftAttempt != null) item { ReviewItem(vm, reconcile).run { invoke() } }
            items(newest.size, { keyAt(it)!! }, ItemContentTypeAt(NoItemKey, newest)) { index ->
                val message = newest[index]
                PaperCard {
                    Badge(if (message.role == "user") "You" else "WeBlog", if (message.role == "user") mist else softBlue.copy(alpha = 0.5f))
                    Text(message.content, color = ink)
                    ReferenceChips(message.post_refs, workspace)
                }
            }
            if (chat == null) item { EmptyState("Start a conversation", "Open Chats and start a new chat.") }
        }
        ChatScreenContent(
            workspace.queue.filter { it.chatId == chat?.localId },
            workspace.jobs.filter { it.chatId == chat?.localId },
            chat, workspace, vm,
            vm.config?.post_references_enabled == true,
            configuration.screenHeightDp < 480,
            showDraft, conflict, picker, editor, configuration, imeBottom, focus, editorRevision,
        )()
    }

    if (historyOpen.value) ModalBottomSheet({ historyOpen.value = false }) {
        ChatScreenSheetContent(workspace, vm, chat, historyOpen).run { Content() }
    }
    val conflicting = chat?.composerConflict
    if (conflict.value && chat != null && conflicting != null) AlertDialog(
        onDismissRequest = { conflict.value = false },
        title = { Text("Mentions changed elsewhere") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Note("On your server: ${conflicting.text.ifBlank { "(empty)" }}")
                ReferenceChips(conflicting.post_refs, workspace)
                Note("On this device: ${chat.composer.text.ifBlank { "(empty)" }}")
                ReferenceChips(chat.composer.post_refs, workspace)
            }
        },
        confirmButton = { TextButton({ vm.resolveComposer(chat.localId, false); conflict.value = false }) { Text("Keep mine") } },
        dismissButton = { TextButton({ vm.resolveComposer(chat.localId, true); conflict.value = false }) { Text("Use server's") } },
    )
    val repo = vm.repo
    val target = picker.value
    if (target != null && chat != null && repo != null) PostReferencePicker(
        repo, workspace, target.token?.query.orEmpty(), chat.composer.post_refs,
        choose = { option ->
            // The typed @token gives way to the chip.
            val edit = MentionInput.select(target.text, target.cursor, target.token)
            if (vm.chooseReference(chat.localId, edit.text, option)) {
                editor.value = TextFieldValue(edit.text, TextRange(edit.cursor))
            }
            picker.value = null
            refocus.intValue += 1
        },
        close = { picker.value = null },
    )
    if (asking.value && chat != null) {
        val instruction = remember { mutableStateOf("Write a blog post from this conversation.") }
        val update = remember { mutableStateOf<String?>(null) }
        // A sheet, like the other forms: text fields sit in sheets.
        ModalBottomSheet({ asking.value = false }) {
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Ask for a draft")
                OutlinedTextField(instruction.value, { instruction.value = it }, Modifier.fillMaxWidth(), label = { Text("Instruction") })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(update.value == null, { update.value = null }, label = { Text("New post") })
                    workspace.drafts.filter { !it.dirty }.forEach { draft ->
                        FilterChip(update.value == draft.post.id, { update.value = draft.post.id }, label = { Text("Update ${draft.post.title.ifBlank { "Untitled draft" }}") })
                    }
                }
                Primary("Request draft", Icons.Outlined.Check, instruction.value.isNotBlank() && !vm.busy) {
                    vm.generate(chat.localId, instruction.value, update.value)
                    asking.value = false
                }
            }
        }
    }
}

/** One chat in the history sheet; choosing it selects it and closes the sheet. */
@Composable
fun ChatScreenItem(chats: List<LocalChat>, model: MainViewModel, historyOpen: MutableState<Boolean>, chat: LocalChat?, index: Int) {
    val item = chats[index]
    ListItem(
        headlineContent = { Text(item.title) },
        supportingContent = { Text(item.messages.lastOrNull()?.content ?: "No messages yet", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingContent = { if (item.localId == chat?.localId) Icon(Icons.Outlined.Check, "Current chat") },
        modifier = Modifier.clickable {
            model.selectChat(item.localId)
            historyOpen.value = false
        }.testTag("chat-${item.localId}"),
    )
}

@Composable
fun ChatScreenNewChatLabel() = Text("New chat")

/** Scrolls to the newest message (item 0), marking the scroll as the code's own. */
suspend fun latest(
    scrollMutex: Mutex,
    list: LazyListState,
    programmatic: MutableState<Boolean>,
    following: MutableState<Boolean>,
    unread: MutableIntState,
) = scrollMutex.withLock {
    programmatic.value = true
    try {
        list.scrollToItem(0)
    } finally {
        programmatic.value = false
    }
    following.value = true
    unread.intValue = 0
}
