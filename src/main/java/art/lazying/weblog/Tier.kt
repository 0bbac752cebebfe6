/*
 * Serializable tier record; every field except id has a default, so decoding tolerates missing
 * keys.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Tier(
    val id: String,
    val name: String = "",
    val description: String = "",
    val product_id: String? = null,
    val price_label: String? = null,
    val purchase_enabled: Boolean = false
)
