/*
 * Serializable pair of job_id and post_id strings, encoded under those exact names.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class DraftResult(val job_id: String, val post_id: String)
