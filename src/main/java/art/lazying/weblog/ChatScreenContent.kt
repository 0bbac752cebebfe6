/*
 * Draws the input area at the bottom of a chat screen: an outbox retry row, the status of the
 * latest tracked job, a conflict prompt, reference chips, a mention button, the text editor and a
 * send button. All data and mutable state come in through the constructor, and invoke() renders
 * them during composition. Typing updates editorState locally, writes the text to the model with
 * editComposer, then reads the stored composer revision back into editorRevisionState. The mention
 * picker opens by setting pickerState, either from the button or from a mention detected while
 * typing.
 */
package art.lazying.weblog

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. Each MutableState passed in is shared with the caller, which also
 * observes or clears it.
 */
internal class ChatScreenContent(
    private val queued: List<QueuedMessage>,
    private val jobs: List<TrackedJob>,
    private val chat: LocalChat?,
    private val workspace: Workspace?,
    private val model: MainViewModel,
    private val mentionsEnabled: Boolean,
    private val compactWriting: Boolean,
    private val showDraft: (String) -> Unit,
    private val conflictState: MutableState<Boolean>,
    private val pickerState: MutableState<MentionTarget?>,
    private val editorState: MutableState<TextFieldValue>,
    private val configuration: Configuration,
    private val imeBottom: Int,
    private val composerFocus: FocusRequester,
    private val editorRevisionState: MutableLongState
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The row appears only if at least one queued message has an error, but the count
            // covers every queued message, failed or not.
            if (queued.any { it.error != null }) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${queued.size} saved in outbox", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // remember keyed on model rebuilds the retry action only when the model instance
                // changes. The button is disabled while the model reports busy.
                TextButton(remember(model) { RetryQueueAction(model) }, enabled = !model.busy) { Text("Retry now") }
            }
            // Only the most recent job in the list is reported.
            jobs.lastOrNull()?.let { job ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A "failed" job gets a mention-specific hint only when the last user message
                    // carried post refs. Any status other than "failed" or "running" falls through
                    // to the queued text.
                    val message = when (job.status) {
                        "failed" -> if (chat?.messages?.lastOrNull { it.role == "user" }?.post_refs?.isNotEmpty() == true) {
                            "Response failed · check mentioned posts and the blog connection"
                        } else "Response failed · your message is saved"

                        "running" -> "WeBlog is writing…"
                        else -> "Response queued on your server"
                    }
                    Text(message, Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodySmall)
                    // The draft link appears only for jobs that carry a postId.
                    if (job.postId != null) TextButton({ showDraft(job.postId) }) { Text("Open draft") }
                }
            }
            // Tapping only raises conflictState; resolving the conflict is left to whoever
            // observes that flag.
            if (chat?.composerConflict != null) TextButton({ conflictState.value = true }) { Text("Mentions changed elsewhere") }
            // Removing a chip keeps the composer text and writes back the ref list without that
            // ref. With no chat loaded, removal does nothing.
            ReferenceChips(chat?.composer?.post_refs.orEmpty(), workspace ?: Workspace()) { ref ->
                if (chat != null) model.editComposer(chat.localId, chat.composer.text, chat.composer.post_refs.filterNot { it == ref })
            }
            if (!mentionsEnabled && (chat?.composer?.post_refs?.isNotEmpty() == true || chat?.composerRefsEdited == true))
                Note("Post mentions saved here · waiting for server support")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // At most three post refs can be attached. With 3 refs the button is disabled, and
                // with 2 it stays enabled.
                val mentionEnabled = mentionsEnabled && chat != null &&
                        chat.composer.post_refs.size < 3
                IconButton({
                    // The button opens the picker at the cursor end with a null query, unlike the
                    // typed path below, which passes the detected query.
                    pickerState.value = MentionTarget(
                        editorState.value.text,
                        editorState.value.selection.end,
                        null
                    )
                }, Modifier.size(48.dp).testTag("mention-post"), enabled = mentionEnabled) {
                    // When mentions are off, the icon carries an "Off" badge and mentionEnabled
                    // also disables the button.
                    if (mentionsEnabled) MentionIcon(true).Content()
                    else BadgedBox({ Badge { Text("Off") } }) {
                        MentionIcon(false).Content()
                    }
                }
                // Height cap and maxLines are picked together. Compact writing at fontScale 1.6
                // gives 104dp and 1 line, compact at 1.0 gives 88dp and 2 lines. Not compact with
                // the keyboard up (imeBottom > 0) gives 124dp and 3 lines, otherwise 160dp and 5
                // lines.
                OutlinedTextField(
                    editorState.value,
                    {
                        // A change that only moves the cursor, such as from 3 to 5 in "hello",
                        // updates the local state but writes nothing to the model.
                        val changed = editorState.value.text != it.text
                        editorState.value = it
                        if (changed && chat != null) {
                            // If there is no repository, or the chat is not found in the store,
                            // the revision keeps its current value.
                            model.editComposer(chat.localId, it.text)
                            // Keep the editor revision in step with the stored composer.
                            editorRevisionState.longValue =
                                model.repo?.let { repository ->
                                    repository.store.state.value.chats
                                        .firstOrNull { local -> local.localId == chat.localId }?.composer?.revision
                                } ?: editorRevisionState.longValue
                        }
                        // Mention detection runs only on a text change with no selected range,
                        // while mentions are on and fewer than 3 refs are attached.
                        if (changed && it.selection.collapsed && mentionsEnabled &&
                            chat != null && chat.composer.post_refs.size < 3
                        ) {
                            MentionInput.active(it.text, it.selection.end)?.let { query ->
                                pickerState.value = MentionTarget(it.text, it.selection.end, query)
                            }
                        }
                    },
                    Modifier.weight(1f)
                        .heightIn(
                            max = if (compactWriting && configuration.fontScale >= 1.5f) 104.dp
                            else if (compactWriting) 88.dp
                            else if (imeBottom > 0) 124.dp
                            else 160.dp
                        )
                        .testTag("composer").focusRequester(composerFocus),
                    enabled = chat != null,
                    placeholder = { Text("Ask about your writing or this codebase…") },
                    maxLines = if (compactWriting && configuration.fontScale >= 1.5f) 1
                    else if (compactWriting) 2
                    else if (imeBottom > 0) 3
                    else 5,
                    minLines = 1,
                    shape = RoundedCornerShape(22.dp)
                )
                Spacer(Modifier.width(8.dp))
                // Send requires non-blank text and no composer conflict. With mentions off it also
                // requires an empty ref list, so one attached ref disables it.
                FilledIconButton(
                    { chat?.let { model.send(it.localId) } },
                    Modifier.padding(bottom = 3.dp).size(48.dp).testTag("send-message"),
                    enabled = chat?.composer?.text?.isNotBlank() == true &&
                            chat.composerConflict == null &&
                            (mentionsEnabled || chat.composer?.post_refs.orEmpty().isEmpty())
                ) { Icon(Icons.Default.ArrowUpward, "Send") }
            }
            // The server hint shows only when mentions are off, no refs are attached and the
            // layout is not compact. Attached refs show the note above instead.
            if (!mentionsEnabled && chat?.composer?.post_refs.orEmpty()
                    .isEmpty() && !compactWriting
            ) Text(
                "Post mentions need an updated server.",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
