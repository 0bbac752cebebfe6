/*
 * Serializable user record; tier falls back to personal when missing from decoded input.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val display_name: String,
    val role: String,
    val tier: String = "personal"
)
