package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * A post as it comes from the remote side. The id goes through
 * [WireIdSerializer]; url, categories and modified may be absent.
 */
@Serializable
data class RemotePost(
    @Serializable(with = WireIdSerializer::class)
    val id: String,
    val title: String,
    val status: String,
    val url: String = "",
    val categories: List<String> = emptyList(),
    val modified: String = "",
)
