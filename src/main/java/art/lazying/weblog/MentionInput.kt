package art.lazying.weblog

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Pure mention-token helpers. */
object MentionInput {
    /**
     * Detects a mention token at a cursor. The mark must be at the text start
     * or preceded by a boundary; the query may contain handle characters but no
     * whitespace or another mark. Punctuation after the contiguous token is
     * preserved instead of being swallowed into the selected handle.
     */
    fun active(text: String, cursor: Int): MentionQuery? {
        if (cursor !in 0..text.length) return null
        // At cursor 0 this can find an '@' at index 0, which the next check rejects because start
        // must be below cursor.
        val start = text.lastIndexOf('@', startIndex = (cursor - 1).coerceAtLeast(0))
        if (start !in 0 until cursor) return null
        if (start > 0 && !(text[start - 1].isWhitespace() || text[start - 1] in "([{\"'“‘")) return null
        val query = text.substring(start + 1, cursor)
        if (query.any { it.isWhitespace() || it == '@' }) return null
        var end = cursor
        // Extend past the caret over the rest of the handle. For "hi @bob, x" at cursor 6 this
        // gives start 3, end 7 and query "bo".
        while (end < text.length && !text[end].isWhitespace() && text[end] !in ",;:!?()[]{}\"'”’") end++
        return MentionQuery(start, end, query)
    }

    /** Removes the referenced mention token and shifts the caret to match. */
    fun select(text: String, cursor: Int, token: MentionQuery?): MentionEdit {
        if (token == null) return MentionEdit(text, cursor.coerceIn(0, text.length))
        // The token must begin on an '@', span at least one character and fit inside text.
        require(token.start in 0 until text.length && token.end + 1 > token.start + 1 && token.end <= text.length && text[token.start] == '@')
        val replaced = text.removeRange(token.start, token.end)
        val adjusted = when {
            // A caret after the token shifts left by its length, and one inside it snaps to start.
            cursor >= token.end -> cursor - (token.end - token.start)
            cursor > token.start -> token.start
            else -> cursor
        }
        return MentionEdit(replaced, adjusted.coerceIn(0, replaced.length))
    }
}
