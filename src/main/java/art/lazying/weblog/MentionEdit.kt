package art.lazying.weblog

/**
 * Result of removing the active @mention token from a composer's text.
 */
data class MentionEdit(val text: String, val cursor: Int)
