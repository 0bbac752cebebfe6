/*
 * Serializable state holding an optional session, an optional login attempt, revoked sessions and
 * workspace user strings; each field falls back to its default when absent from decoded input.
 */
package art.lazying.weblog

import kotlinx.serialization.Serializable

@Serializable
data class VaultData(
    val session: Session? = null,
    val attempt: LoginAttempt? = null,
    val revocations: List<Session> = emptyList(),
    val canonicalWorkspaceUsers: List<String> = emptyList(),
)
