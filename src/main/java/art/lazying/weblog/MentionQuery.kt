package art.lazying.weblog

/** Active mention token described by half-open bounds and the query typed before the caret. */
data class MentionQuery(val start: Int, val end: Int, val query: String)
