/*
 * Serializable composer state; every field has a default, so decoding accepts any missing key.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Composer(val text: String = "", val revision: Long = 0, val post_refs: List<PostRef> = emptyList())
