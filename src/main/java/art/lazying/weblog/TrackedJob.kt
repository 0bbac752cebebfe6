/*
 * Serializable job record: id, optional chat and post ids, status defaulting to queued, optional
 * error.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class TrackedJob(
    val id: String,
    val chatId: String? = null,
    val postId: String? = null,
    val status: String = "queued",
    val error: String? = null,
)
