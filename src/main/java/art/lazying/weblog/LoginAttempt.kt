package art.lazying.weblog

import kotlinx.serialization.Serializable

/**
 * A browser login in progress: its server, attempt id, PKCE verifier and start time in milliseconds.
 */
@Serializable
data class LoginAttempt(val server: String, val id: String, val verifier: String, val started: Long)
