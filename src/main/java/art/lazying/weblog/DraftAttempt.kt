/*
 * Serializable request pairing a chat id, optional post id and instruction; uncertain defaults to
 * false.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class DraftAttempt(
    val chatId: String,
    val postId: String?,
    val instruction: String,
    val uncertain: Boolean = false,
)
