/*
 * Serializable invite record; absent used and role fields default to false and member.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Invite(
    val id: String,
    val expires_at: String,
    val used: Boolean = false,
    val role: String = "member",
)
