/*
 * Picks one timeline action from four inputs; earlier checks take precedence.
 */
package art.lazying.weblog

object TimelinePolicy {
    fun action(ownSend: Boolean, newIncoming: Int, following: Boolean, scrolling: Boolean): TimelineAction {
        if (ownSend) return TimelineAction.LATEST
        if (newIncoming <= 0) return TimelineAction.KEEP
        // E.g. 3 incoming while scrolling falls through to UNREAD.
        if (following && !scrolling) return TimelineAction.LATEST
        return TimelineAction.UNREAD
    }
}
