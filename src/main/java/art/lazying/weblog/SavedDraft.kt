package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * A locally saved post, with a flag for unsaved changes and a revision number.
 */
@Serializable
data class SavedDraft(
    val post: Post,
    val dirty: Boolean = false,
    val revision: Long = 0,
)
