/*
 * Holds a created invite's id, code, url and expires_at as strings, serializable with kotlinx.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class CreatedInvite(val id: String, val code: String, val url: String, val expires_at: String)
