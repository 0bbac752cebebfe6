/*
 * Serializable chat record; updated_at has a default, so decoding accepts input without that key.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Chat(
    val id: String,
    val title: String,
    val updated_at: String = ""
)
