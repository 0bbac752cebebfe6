/*
 * Serializable billing state whose only required field is tier; missing keys take the listed
 * defaults.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Billing(
    val tier: String,
    val app_account_token: String = "",
    val products: List<Tier> = emptyList(),
    val purchase_enabled: Boolean = false,
    val reason: String = "Optional upgrades are not available yet.",
)
