/*
 * Wraps the draft editor in a Scaffold that moves up with the on-screen keyboard. The top bar
 * shows the draft title, a back button that calls dismiss, and a Preview/Edit toggle; the bottom
 * bar holds DraftEditorContent and the main area holds DraftEditorBody with the Scaffold's
 * padding. The preview state is shared: this bar flips it, and the body reads it to choose between
 * rendered Markdown and text fields. All other states and flags pass through unchanged to the two
 * children.
 */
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

/**
 * Arguments are positional in this order: draft, dismiss callback, preview flag, operation, view
 * model, generating flag, workspace, recover and publish states, editable flag, raw categories
 * text.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val DraftEditorScaffold: @Composable (
    SavedDraft, () -> Unit, MutableState<Boolean>, PublishOperation?, MainViewModel, Boolean, Workspace, MutableState<Boolean>, MutableState<Boolean>, Boolean, MutableState<String>
) -> Unit =
    { draft, dismiss: () -> Unit, preview: MutableState<Boolean>, operation: PublishOperation?, vm: MainViewModel, generating: Boolean, state: Workspace, recover: MutableState<Boolean>, publish: MutableState<Boolean>, editable: Boolean, categories: MutableState<String> ->
        Scaffold(
            modifier = Modifier.fillMaxSize().imePadding(),
            topBar = {
                TopAppBar(colors = TopAppBarDefaults.topAppBarColors(containerColor = paper), title = { Text(text = draft.post.title) },
                    navigationIcon = { IconButton(onClick = dismiss) { Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = null) } },
                    actions = { TextButton(onClick = { preview.value = !preview.value }) { Text(text = if (preview.value) "Edit" else "Preview") } })
            },
            bottomBar = {
                Surface(color = paper, tonalElevation = 0.dp) {
                    // Receives the operation, which may be null, plus the generating flag,
                    // workspace, and recover and publish states; this scaffold reads none of them
                    // itself.
                    DraftEditorContent(operation, vm, generating, state, recover, publish)
                }
            },
            containerColor = paper,
            content = { padding -> DraftEditorBody(padding, draft, vm, editable, categories, preview) }
        )
    }
