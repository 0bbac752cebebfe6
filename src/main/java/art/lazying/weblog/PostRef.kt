/*
 * Identifies a post as either local, by a 32-character lowercase hex id with no blog_id, or
 * WordPress, by a positive decimal id plus a hex blog_id. The constructor rejects every other
 * combination, and the serializer leaves blog_id out when it is null.
 */
package art.lazying.weblog

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PostRef(
    val kind: String,
    val id: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val blog_id: String? = null,
) {
    /**
     * A digit id too large for Long parses to null, falls back to 0 and fails the check.
     */
    init {
        val valid = when (kind) {
            "local" -> "[0-9a-f]{32}".toRegex().matches(id) && blog_id == null
            "wordpress" -> "[1-9][0-9]*".toRegex().matches(id) && (id.toLongOrNull() ?: 0L) > 0L &&
                blog_id != null && "[0-9a-f]{32}".toRegex().matches(blog_id)
            else -> false
        }
        require(valid) { "This post reference has an invalid identity. Refresh the post list." }
    }

    /**
     * A local ref has no blog_id, so its key reads "local::<id>".
     */
    val key: String get() = "$kind:${blog_id.orEmpty()}:$id"

    fun toWire(): JsonObject = buildJsonObject {
        put("kind", kind)
        put("id", id)
        // The init check guarantees that a wordpress ref has a blog_id here.
        if (kind == "wordpress") put("blog_id", requireNotNull(blog_id))
    }
}
