/*
 * Builds the invitation card body. Only an owner gets the create button and a list of the view
 * model's invites, while every user gets the code field and redeem button. The typed code lives in
 * redeemState, which the caller owns, so this class keeps no text of its own. Redeeming sends the
 * trimmed code to the view model and then empties the field.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class InviteCardContent(
    private val vm: MainViewModel,
    private val redeemState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only the blog owner may create invitations
        if (vm.session?.user?.role == "owner") {
            // The reference is rebuilt when vm is a different instance. Otherwise the stored one
            // is reused.
            val createInvite = remember(vm) { CreateInviteReference(vm) }
            SettingsActionRow(
                "Create invitation", Icons.Outlined.PersonAdd,
                !vm.busy, "Single use \u00b7 share yourself", false,
                { createInvite() },
            )
            // Each line shows the used status, the first ten characters of expires_at and the
            // role. take(10) returns the whole string when it is shorter.
            for (invite in vm.invites) Note(
                (if (invite.used) "Used" else "Available") + " \u00b7 expires " + invite.expires_at.take(
                    10
                ) + " \u00b7 " + invite.role
            )
            HorizontalDivider(color = line)
        }

        val onValueChange = remember(redeemState) {
            { value: String ->
                redeemState.value = value
            }
        }
        OutlinedTextField(
            redeemState.value, onValueChange, Modifier.fillMaxWidth(),
            label = Labels.invitationCode,
            singleLine = true,
        )

        val onRedeem = remember(vm, redeemState) {
            {
                vm.redeem(redeemState.value.trim())
                // The field is cleared right after redeem returns, and nothing here checks whether
                // redemption succeeded.
                redeemState.value = ""
            }
        }
        // The button is enabled only when the field holds non-whitespace text and the view model
        // is not busy.
        SettingsActionRow(
            "Redeem invitation", Icons.Outlined.VpnKey,
            !redeemState.value.isBlank() && !vm.busy, null, false,
            onRedeem,
        )
    }
}
