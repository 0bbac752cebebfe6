package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * A WeBlog post as the server returns it. targets is one comma-separated string.
 */
@Serializable
data class Post(
    val id: String,
    val title: String = "",
    val markdown: String = "",
    val categories: List<String> = emptyList(),
    val status: String = "draft",
    val blog_id: String? = null,
    val wordpress_id: Long? = null,
    val url: String = "",
    val targets: String = "",
)
