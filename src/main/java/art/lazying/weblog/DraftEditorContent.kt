/*
 * Renders the bottom action area of the draft editor and wraps the editor scaffold as a dialog
 * content lambda. When a saved publish operation exists, the area offers to retry that same
 * operation by its key, and a button that sets the recover flag. Otherwise it offers a review
 * button that sets the publish flag. Every button is disabled while the view model is busy, and
 * the review button also needs at least one blog whose connector is ready.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
internal fun DraftEditorContent(
    operation: PublishOperation?,
    vm: MainViewModel,
    generating: Boolean,
    state: Workspace,
    recover: MutableState<Boolean>,
    publish: MutableState<Boolean>,
) {
    Column(
        Modifier
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A non-null operation replaces the review button; its error text is shown when present,
        // otherwise a generic confirmation note.
        if (operation != null) {
            Note(operation.error ?: "Publication needs confirmation. Retry uses the same saved operation.")
            Primary("Retry saved publication", Icons.Outlined.Refresh, !vm.busy) { vm.retryPublication(operation.key) }
            TextButton(
                onClick = { recover.value = true },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !vm.busy,
            ) { Text("Recovery details") }
        } else {
            Primary(
                if (generating) "Preparing draft…" else "Review publication",
                Icons.Outlined.Publish,
                !generating && !vm.busy && state.blogs.any { it.connectorReady },
            ) { publish.value = true }
        }
        // Shown in both branches whenever no blog has a ready connector, which is also the case
        // that disables the review button.
        if (state.blogs.none { it.connectorReady }) Note("Install the connector and verify your WordPress blog in Settings to publish.")
    }
}

/**
 * The positional arguments are forwarded unchanged, in the same order, to DraftEditorScaffold, so
 * this lambda type must stay in step with that call.
 */
internal val DraftEditor: @Composable (
    SavedDraft, () -> Unit, MutableState<Boolean>, PublishOperation?, MainViewModel, Boolean, Workspace, MutableState<Boolean>, MutableState<Boolean>, Boolean, MutableState<String>
) -> Unit =
    { draft, dismiss, preview, operation, vm, generating, state, recover, publish, editable, categories ->
        val view = LocalView.current
        // Keep the navigation bar icons dark while the editor dialog is shown
        SideEffect { (view.parent as? DialogWindowProvider)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = true
        } }
        WeBlogTheme {
            DraftEditorScaffold(draft, dismiss, preview, operation, vm, generating, state, recover, publish, editable, categories)
        }
    }
