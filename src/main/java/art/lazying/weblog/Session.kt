package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * A signed-in account. A login answer may leave server out; accept binds it to the server asked.
 */
@Serializable
data class Session(val token: String, val server: String = "", val user: User)
