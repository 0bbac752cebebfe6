/*
 * Holds one workspace in a StateFlow, read from the file if it exists, and saves each update to
 * disk before publishing it.
 */
package art.lazying.weblog

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Atomically persists one user's workspace. */
class WorkspaceStore(private val file: File) {
    private val mutable = MutableStateFlow(if (file.exists()) wire.decodeFromString<Workspace>(file.readText()) else Workspace())
    val state: StateFlow<Workspace> = mutable.asStateFlow()

    /**
     * Locking stops concurrent updates from overwriting each other.
     */
    @Synchronized
    fun update(change: (Workspace) -> Workspace): Workspace {
        val next = change(mutable.value)
        // Writing first means that if it throws, the state keeps its old value.
        file.writeAtomically(wire.encodeToString(next))
        mutable.value = next
        return next
    }

    companion object {
        /**
         * The server and user id are joined with a NUL before fingerprinting, so each pair gets
         * its own file.
         */
        fun file(root: File, server: String, userId: String): File =
            File(root, "workspace-${Protocol.fingerprint("$server\u0000$userId")}.json")
    }
}
