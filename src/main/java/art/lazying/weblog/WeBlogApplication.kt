package art.lazying.weblog

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.SharedPreferences
import java.io.File

class WeBlogApplication : Application() {
    val vault: SessionVault by lazy { SessionVault(this) }
    val preferences: SharedPreferences by lazy { getSharedPreferences("weblog_settings", MODE_PRIVATE) }

    private var cached: CachedRepository? = null

    @Synchronized
    fun repository(session: Session): Repository {
        // Any change in token, server or user id builds a new Repository.
        val identity = Triple(session.token, session.server, session.user.id)
        cached?.takeIf { it.identity == identity }?.let { return it.repo }
        // Reuse the cached store when the workspace file is unchanged.
        val origin = OriginMigration.workspaceOrigin(session.server, session.user.id, vault.read())
        val file = WorkspaceStore.file(noBackupFilesDir, origin, session.user.id)
        // A token change alone keeps the same file, so the open store is carried into the new
        // Repository instead of being opened twice.
        val store = cached?.takeIf { it.file == file }?.repo?.store ?: WorkspaceStore(file)
        val api = Api(session.server, session.token)
        val repo = Repository(api, store) {
            // Authorized only while the vault still holds this same session.
            val current = vault.read().session
            current != null && current.token == session.token && current.server == session.server &&
                current.user.id == session.user.id
        }
        cached = CachedRepository(identity, file, repo)
        return repo
    }

    /**
     * Checks that the move is available, verifies [expected] with [verifier], moves the workspace in the vault
     * while [current] is idle, and then points the settings at the canonical server.
     *
     * @return The verified origin.
     */
    suspend fun moveToCanonical(
        expected: Session,
        current: Repository,
        verifier: CanonicalServiceVerifier = CanonicalServiceVerifier(),
    ): VerifiedOrigin {
        val bundle = vault.read()
        OriginMigration.checkAvailable(noBackupFilesDir, expected, bundle)
        val verified = verifier.verify(expected)
        // The move runs only while current is idle, so none of its operations can overlap the
        // workspace being moved in the vault.
        current.whileIdle {
            vault.update { OriginMigration.move(noBackupFilesDir, expected, verified.user, it) }
        }
        // Settings change only after verification and the move have both returned; if either
        // throws, the stored server stays as it was.
        preferences.edit()
            .putString("server", "https://weblog.example")
            .putBoolean("configured", true)
            .commit()
        return verified
    }

    @Synchronized
    fun forgetRepository() {
        cached = null
    }

    fun scheduleSync() {
        val scheduler = getSystemService(JobScheduler::class.java)!!
        val component = ComponentName(this, OutboxService::class.java)
        // The two jobs use different IDs, so scheduling one never replaces the other; the one-off
        // job's retry backoff starts at 30 seconds and grows exponentially.
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build(),
        )
        // Persisted periodic job every 15 minutes.
        scheduler.schedule(
            JobInfo.Builder(PERIODIC_JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build(),
        )
    }

    /** Logs out every pending revocation and removes each one from the vault. */
    suspend fun revokePending() {
        // The list is read once up front; when a failure stops the pass, the entries not yet
        // reached stay in the vault for a later call.
        for (stale in vault.read().revocations) {
            // A 401 means the server no longer accepts the token, so it is retired like a successful logout;
            // any other failure ends the pass.
            try {
                Api(stale.server, stale.token).raw("POST", "/v1/auth/logout", json())
            } catch (failure: ApiFailure) {
                if (failure.status != 401) throw failure
            }
            // Remove only the entries carrying this token.
            vault.update { it.copy(revocations = it.revocations.filterNot { retained -> retained.token == stale.token }) }
        }
    }

    private data class CachedRepository(
        val identity: Triple<String, String, String>,
        val file: java.io.File,
        val repo: Repository,
    )

    companion object {
        const val JOB_ID = 7131
        const val PERIODIC_JOB_ID = 7132
    }
}
