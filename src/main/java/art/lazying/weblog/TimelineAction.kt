/*
 * Outcomes returned by TimelinePolicy.action, which picks exactly one per call.
 */
package art.lazying.weblog

enum class TimelineAction { LATEST, UNREAD, KEEP }
