/*
 * Records one publish operation's key, post, blog, status and phase, plus an optional error.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing phase becomes "unresolved" and a missing error becomes null.
 */
@Serializable
data class PublishOperation(
    val key: String,
    val postId: String,
    val blogId: String,
    val status: String,
    val phase: String = "unresolved",
    val error: String? = null,
)
