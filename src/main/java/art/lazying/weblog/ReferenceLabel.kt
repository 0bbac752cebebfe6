/*
 * Serializable title-and-source pair; decoding fails if either field is missing.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class ReferenceLabel(val title: String, val source: String)
