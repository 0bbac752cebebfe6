/*
 * Serializable message record; input without error, providerBinding or post_refs decodes to null,
 * an empty string or an empty list.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class QueuedMessage(
    val clientId: String,
    val chatId: String,
    val content: String,
    val agent: String,
    val error: String? = null,
    val providerBinding: String = "",
    val post_refs: List<PostRef> = emptyList(),
)
