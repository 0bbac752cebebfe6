/*
 * Serializable blog record with a derived check for whether its connector is usable.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class Blog(
    val id: String, val title: String, val url: String, val connected: Boolean,
    val plugin_version: String? = null,
) {
    /**
     * True only when connected and plugin_version starts with a digit, e.g. "2.1.0", and is at
     * most 80 characters.
     */
    val connectorReady: Boolean
        get() = connected && plugin_version != null &&
            Regex("""[0-9][0-9A-Za-z.+_-]{0,79}""").matches(plugin_version)
}
