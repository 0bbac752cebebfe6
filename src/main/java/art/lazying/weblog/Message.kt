/*
 * Serializable chat message record; created_at and post_refs have defaults, so payloads that omit
 * them still decode.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Message(
  val id: String,
  val role: String,
  val content: String,
  val status: String,
  val created_at: String = "",
  val post_refs: List<PostRef> = emptyList()
)
