package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * App configuration.
 */
@Serializable
data class Config(
    val app_name: String = "WeBlog",
    val providers: List<String> = emptyList(),
    val login_enabled: Boolean = false,
    val tiers: List<Tier> = emptyList(),
    val app_price: String = "\$0.99 one-time",
    val agent_types: List<String> = listOf("balanced", "fast", "deep"),
    val model_provider: String = "",
    val models: Map<String, String> = emptyMap(),
    val ai_enabled: Boolean = false,
    val post_references_enabled: Boolean = false
)
