/*
 * Picks the account sheet's leading icon from the current page name held in shared state.
 */
package art.lazying.weblog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AccountSheetPageIcon(pageState: MutableState<String>) {
    // Only the exact value "main" gives the close icon; any other page gives the back arrow.
    if (pageState.value == "main") {
        Icon(Icons.Outlined.Close, "Close account")
    } else {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back to account")
    }
}
