package art.lazying.weblog

import android.content.Context
import java.io.File

/** The signed-in session, a pending login and pending sign-outs, kept on the device. */
class SessionVault(context: Context) {
    private val file = File(context.noBackupFilesDir, "session-vault.json")
    private var data: VaultData? = null

    @Synchronized
    fun read(): VaultData = data ?: (if (file.exists()) wire.decodeFromString<VaultData>(file.readText()) else VaultData()).also { data = it }

    /** Saves the change atomically; memory changes only once the file has. */
    @Synchronized
    fun update(change: (VaultData) -> VaultData): VaultData {
        val next = change(read())
        file.writeAtomically(wire.encodeToString(VaultData.serializer(), next))
        data = next
        return next
    }
}
