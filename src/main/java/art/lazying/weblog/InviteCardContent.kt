package art.lazying.weblog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/**
 * Card body with two parts: invitation creation and the invitation list, both shown only to
 * owners, then a field and row for redeeming a code.
 */
internal class InviteCardContent(
    private val vm: MainViewModel,
    private val redeemState: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$PaperCard`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(
            `$composer`,
            "C343@27829L15,343@27803L134,344@28059L41,344@27954L146:BlogSettingsScreens.kt#ybpmcb"
        )
        if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    451630535,
                    `$changed`,
                    -1,
                    "art.lazying.weblog.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BlogSettingsScreens.kt:338)"
                )
            }
            // The owner-only part sits in its own replace group. When the role check flips, its
            // remembered slots are dropped instead of shifting the redeem slots below.
            `$composer`.startReplaceGroup(-62692689)
            sourceInformation(`$composer`, "339@27537L16,339@27413L141,341@27737L31")
            // Only the blog owner may create invitations
            if (vm.session?.user?.role == "owner") {
                `$composer`.startReplaceGroup(-62687187)
                sourceInformation(`$composer`, "CC(remember):BlogSettingsScreens.kt#9igjgp")
                val vmChanged = `$composer`.changedInstance(vm)
                var createInvite = `$composer`.rememberedValue()
                // The reference is rebuilt when vm is a different instance or nothing is stored
                // yet. Otherwise the stored one is reused.
                if (vmChanged || createInvite === Composer.Empty) {
                    createInvite = CreateInviteReference(vm)
                    `$composer`.updateRememberedValue(createInvite)
                }
                `$composer`.endReplaceGroup()
                // Enabled only while vm.busy is false.
                SettingsActionRow(
                    "Create invitation", Icons.Outlined.PersonAdd,
                    !vm.busy, "Single use \u00b7 share yourself", false,
                    createInvite as () -> Unit, `$composer`, 3078, 16
                )
                `$composer`.startReplaceGroup(-62685505)
                sourceInformation(`$composer`, "*340@27606L108")
                // Each invite produces one note, for example "Used · expires <first 10 chars of
                // expires_at> · <role>". take keeps a shorter expires_at whole. An empty list
                // shows no notes.
                for (invite in vm.invites) Note(
                    (if (invite.used) "Used" else "Available") + " \u00b7 expires " + invite.expires_at.take(
                        10
                    ) + " \u00b7 " + invite.role, `$composer`, 0
                )
                `$composer`.endReplaceGroup()
                HorizontalDivider(null, 0.0f, Line, `$composer`, 0, 3)
            }
            `$composer`.endReplaceGroup()

            `$composer`.startReplaceGroup(-62677844)
            sourceInformation(`$composer`, "CC(remember):BlogSettingsScreens.kt#9igjgp")
            val redeemChanged = `$composer`.changed(redeemState)
            var onValueChange = `$composer`.rememberedValue()
            // Rebuilt only when redeemState changes, so typing reuses the same callback.
            if (redeemChanged || onValueChange === Composer.Empty) {
                onValueChange = { value: String ->
                    redeemState.value = value
                }
                `$composer`.updateRememberedValue(onValueChange)
            }
            `$composer`.endReplaceGroup()
            OutlinedTextField(
                redeemState.value, onValueChange as (String) -> Unit, Modifier.fillMaxWidth(),
                false, false, null,
                `ComposableSingletons$BlogSettingsScreensKt`.`lambda-38`,
                null, null, null, null, null, null, false, null, null, null, true, 0, 0, null, null, null,
                `$composer`, 1573248, 12582912, 0, 8257464
            )

            `$composer`.startReplaceGroup(-62670458)
            sourceInformation(`$composer`, "CC(remember):BlogSettingsScreens.kt#9igjgp")
            // Both vm and redeemState are captured, so a change to either rebuilds onRedeem.
            val redeemInputsChanged = `$composer`.changedInstance(vm) or `$composer`.changed(redeemState)
            var onRedeem = `$composer`.rememberedValue()
            if (redeemInputsChanged || onRedeem === Composer.Empty) {
                // Surrounding whitespace is trimmed before redeeming. The field is cleared right
                // after vm.redeem returns, whatever its outcome.
                onRedeem = {
                    vm.redeem(redeemState.value.trim())
                    redeemState.value = ""
                }
                `$composer`.updateRememberedValue(onRedeem)
            }
            `$composer`.endReplaceGroup()
            // Disabled for empty or whitespace-only input and while vm.busy, so this row never
            // passes an empty code.
            SettingsActionRow(
                "Redeem invitation", Icons.Outlined.VpnKey,
                !redeemState.value.isBlank() && !vm.busy, null, false,
                onRedeem as () -> Unit, `$composer`, 6, 24,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
