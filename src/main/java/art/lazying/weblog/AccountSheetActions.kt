/*
 * Shows the signed-in user's name, a badge with tier and role, the server note and a sign-out
 * button.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.AccountSheetActions(vm: MainViewModel, signout: MutableState<Boolean>) {
    // The `vm.session!!` reads throw if there is no session, so this content assumes a signed-in
    // user.
    Text(vm.session!!.user.display_name, style = MaterialTheme.typography.titleLarge)
    Badge("${vm.session!!.user.tier} · ${vm.session!!.user.role}")
    Note(vm.server)
    // Tapping only sets the shared signout flag to true, and the button is disabled while
    // `vm.busy` is true.
    OutlinedButton({ signout.value = true }, enabled = !vm.busy) {
        Text("Sign out")
    }
}
