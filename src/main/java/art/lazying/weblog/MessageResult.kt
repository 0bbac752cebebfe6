/*
 * Serializable pairing of a returned message with a job identifier.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class MessageResult(
  val message: Message,
  val job_id: String
)
