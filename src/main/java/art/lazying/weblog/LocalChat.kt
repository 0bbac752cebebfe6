package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * One chat as the client sees it. `messages` holds the chat's transcript,
 * `composer` is the local editor state, and `syncedRevision` is the revision
 * of the newest chat history merged (-1 when none has been merged yet).
 */
@Serializable
data class LocalChat(
    val localId: String,
    val remoteId: String? = null,
    val title: String = "A new thought",
    val composer: Composer = Composer(),
    val syncedRevision: Long = -1,
    val messages: List<Message> = emptyList(),
    /**
     * A competing composer version kept beside the local `composer`,
     * or null when there is none.
     */
    val composerConflict: Composer? = null,
    /**
     * True once the composer's references have been edited locally.
     */
    val composerRefsEdited: Boolean = false,
)
