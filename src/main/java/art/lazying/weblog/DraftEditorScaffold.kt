package art.lazying.weblog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal val DraftEditorScaffold: @Composable (
    SavedDraft, () -> Unit, MutableState<Boolean>, PublishOperation, MainViewModel, Boolean, Workspace, MutableState<Boolean>, MutableState<Boolean>, Boolean, MutableState<String>
) -> Unit =
    { draft, dismiss: () -> Unit, preview: MutableState<Boolean>, operation: PublishOperation, vm: MainViewModel, generating: Boolean, state: Workspace, recover: MutableState<Boolean>, publish: MutableState<Boolean>, editable: Boolean, categories: MutableState<String> ->
        Scaffold(
            modifier = Modifier.fillMaxSize().imePadding(),
            topBar = {
                TopAppBar(colors = TopAppBarDefaults.topAppBarColors(containerColor = paper), title = { Text(text = draft.post.title) },
                    navigationIcon = { IconButton(onClick = dismiss) { Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null) } },
                    actions = { TextButton(onClick = { preview.value = !preview.value }) { Text(text = if (preview.value) "Edit" else "Preview") } })
            },
            bottomBar = {
                val localOperation = operation
                val operationBusy = localOperation.task != null || localOperation.result != null
                Column(Modifier.imePadding().navigationBarsPadding()) {
                Surface(color = paper, tonalElevation = 0.dp) {
                val localDraft = draft
                // Read once per composition, so the label and the click branch see the same value.
                val targetVisible = state.targets.isNotEmpty()
                // Generate is enabled only when no generation is running and canUpload allows this
                // draft.
                BottomAppBar(
                    containerColor = paper,
                    actions = {
                        Button(onClick = { vm.runDraftAction(ResumeUpload(localDraft.post.id)) }, enabled = !generating && vm.canUpload(localDraft, state)) { Text("Generate") }
                        Button(
                            enabled = !generating,
                            onClick = {
                            when {
                                // Branch order matters. Without an upload destination the user is
                                // sent to Destinations first. With targets present, recovery
                                // options open instead of publishing. Only otherwise is the draft
                                // published. The button label below tests the same conditions in
                                // the same order, so the label always names the action taken.
                                !vm.canUpload(localDraft, state) -> vm.changeRoute(NavigationRoute.Destinations)
                                targetVisible -> recover.value = true
                                else -> vm.runDraftAction(PublishDraft(localDraft.post.id))
                            }
                        }) { Text(when { !vm.canUpload(localDraft, state) -> "Connect"; targetVisible -> "Options"; else -> "Publish" }) }
                    }
                )
                }
                // Counts entries that have left GENERATING among the first `total` details. take()
                // keeps extra entries from pushing done past total; a shorter list is used whole.
                // Example: total 3, statuses [DONE, GENERATING, FAILED, DONE] gives done = 2.
                if (generating) PublishProgressBar(
                    done = localOperation.details.take(localOperation.total).count { it.value != PublishingTaskStatus.GENERATING },
                    total = localOperation.total,
                    retryVisible = false,
                    onRetry = {},
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                )
                // Shown while a task is running or a result is still held, even after generating
                // turns false.
                if (operationBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
            containerColor = paper,
            content = { padding -> DraftEditorBody(padding, draft, vm, editable, categories, preview) }
        )
    }
