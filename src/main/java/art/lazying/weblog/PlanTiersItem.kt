/*
 * Draws the plan card as a lazy-list item: three fixed tiers, each matched against the tiers in
 * vm.config, then restore and manage actions. Config supplies tier names and product ids when
 * present, while play supplies prices and restore; when play is null, price notes are skipped and
 * restore is disabled.
 */
package art.lazying.weblog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class PlanTiersItem(private val vm: MainViewModel, private val play: PlayBilling?, private val open: (String) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) {
        PaperCard {
            val tiers = vm.config?.tiers.orEmpty()
            // Tier order and fallback names are fixed here, and a divider goes before every tier
            // after the first.
            listOf("personal" to "Personal", "plus" to "Plus", "studio" to "Studio").forEachIndexed { i, (id, name) ->
                if (i > 0) HorizontalDivider(color = line)
                // Ids match ignoring case; with no matching tier, the local name shows and no
                // price is looked up.
                val tier = tiers.firstOrNull { it.id.equals(id, true) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tier?.name ?: name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    Badge(if (id == "personal") "Included" else "Optional", if (id == "studio") softBlue.copy(alpha = 0.5f) else mist)
                }
                Note(if (id == "personal") "Your personal writing and publishing space." else if (id == "plus") "Multiple blogs and translations." else "Collaboration for your studio.")
                // A price note shows only when the tier has a product_id for which play holds a
                // price.
                tier?.product_id?.let { play?.prices?.get(it)?.let { item -> Note("Play catalog: $item") } }
            }
            HorizontalDivider(color = line)
            Note("Optional upgrades are not for sale.")
            // Restore needs play to be present and neither play nor vm to be busy; while play is
            // busy the label changes too.
            SettingsActionRow(if (play?.busy == true) "Checking Play…" else "Restore purchases", Icons.Outlined.Restore, play != null && !play.busy && !vm.busy) { play?.restore() }
            SettingsActionRow("Manage on Google Play", Icons.Outlined.OpenInNew, action = {
                open("https://play.google.com/store/account/subscriptions?package=art.lazying.weblog")
            })
            play?.message?.let { Note(it) }
        }
    }
}
