/*
 * Row content for a button, reading "Continue with" followed by the given label.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AccountSheetContinueLabel(label: String) {
        Text("Continue with $label")
    }
