package art.lazying.weblog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Dialog content for one draft. It sets the dialog window's navigation bar appearance, then passes
 * every argument unchanged to DraftEditorScaffold inside the app theme.
 */
internal val DraftEditor: @Composable (
    SavedDraft, () -> Unit, MutableState<Boolean>, PublishOperation, MainViewModel, Boolean, Workspace, MutableState<Boolean>, MutableState<Boolean>, Boolean, MutableState<String>
) -> Unit =
    { draft, dismiss, preview, operation, vm, generating, state, recover, publish, editable, categories ->
        val view = LocalView.current
        // Keep the navigation bar icons dark while the editor dialog is shown
        SideEffect { (view.parent as? DialogWindowProvider)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = true
        } }
        WeBlogTheme {
            // Arguments are matched by position only. Three MutableState<Boolean> and two Boolean
            // slots share a type, so swapping them still compiles.
            DraftEditorScaffold(draft, dismiss, preview, operation, vm, generating, state, recover, publish, editable, categories)
        }
    }
