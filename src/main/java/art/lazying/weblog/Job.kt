/*
 * Serializable job record; absent error and result become null, and result holds any JSON.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Job(
    val id: String,
    val status: String,
    val error: String? = null,
    val result: JsonElement? = null,
)
