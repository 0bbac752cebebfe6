/*
 * Renders the draft editor's body as a scrolling column: first a row of chips for the draft's
 * targets, then either a read-only preview or the editable title, Markdown and category fields,
 * depending on the shared preview flag. Every edit goes straight to vm.editDraft with the draft id
 * and all three values, so what the fields show is whatever the view model puts back into
 * draft.post. Categories work differently: the raw text lives in the categories state, and only
 * the parsed list goes to the view model.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because this is a composable lambda value, callers pass arguments by position: padding, draft,
 * view model, editable flag, raw categories text, then the preview flag.
 */
@OptIn(ExperimentalLayoutApi::class)
internal val DraftEditorBody: @Composable (
    PaddingValues, SavedDraft, MainViewModel, Boolean, MutableState<String>, MutableState<Boolean>
) -> Unit =
    { padding, draft, vm: MainViewModel, editable: Boolean, categories: MutableState<String>, preview: MutableState<Boolean> ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(all = 16.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Targets are stored as one comma-joined string and empty pieces are dropped, so
                // "a,,b" gives two chips, "a" and "b". Tapping a chip does nothing.
                draft.post.targets.split(',').filter(String::isNotBlank).forEach { AssistChip(onClick = {}, label = { Text(it) }, modifier = Modifier.padding(2.dp)) }
            }
            if (preview.value) {
                // A blank title appears as "Untitled" only in preview; the stored title is not
                // changed.
                Text(text = draft.post.title.ifBlank { "Untitled" }, style = MaterialTheme.typography.displaySmall)
                if (draft.post.categories.isNotEmpty()) Note(draft.post.categories.joinToString(" · "))
                HorizontalDivider(color = line)
                // Drop a leading "# title" line so the title is not shown twice
                val removeDuplicateTitle = draft.post.markdown.lines().let { if (it.firstOrNull()?.trim() == "# ${draft.post.title.trim()}") it.drop(1).joinToString("\n").trimStart() else draft.post.markdown }
                // The match is exact after trimming the ends of both strings: with title " Hello
                // ", a first line "# Hello" is dropped and the rest loses its leading whitespace
                // and blank lines, but "#  Hello" with two spaces is kept.
                MarkdownPreview(markdown = removeDuplicateTitle)
            } else {
                // Each onValueChange sends the new value together with the other two taken from
                // draft as last composed, and all fields are disabled when editable is false.
                OutlinedTextField(
                    value = draft.post.title,
                    onValueChange = { vm.editDraft(draft.post.id, it, draft.post.markdown, draft.post.categories) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    textStyle = MaterialTheme.typography.headlineMedium,
                    label = { Text("Title") })
                OutlinedTextField(
                    value = draft.post.markdown,
                    onValueChange = { vm.editDraft(draft.post.id, draft.post.title, it, draft.post.categories) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("Markdown") },
                    minLines = 12)
                // Typing stores the raw text first, so separators and spacing stay as typed, then
                // sends the list parsed by Protocol.categories; this field never reads
                // draft.post.categories back.
                OutlinedTextField(
                    value = categories.value,
                    onValueChange = { categories.value = it; vm.editDraft(draft.post.id, draft.post.title, draft.post.markdown, Protocol.categories(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("Categories") },
                    supportingText = { Text("Comma-separated") },
                    minLines = 2
                )
            }
        }
    }
