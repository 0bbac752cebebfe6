/*
 * Serializable pair of authorization URL and attempt id, keys in snake_case.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class AuthStart(
    val authorization_url: String,
    val attempt_id: String,
)
