package art.lazying.weblog

/** Composer text and caret together with the active mention token, if any. */
internal data class MentionTarget(val text: String, val cursor: Int, val token: MentionQuery?)
