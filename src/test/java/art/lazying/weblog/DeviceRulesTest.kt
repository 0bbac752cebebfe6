/*
 * Checks two rules that live on the device, in Robolectric. The first is that a fresh SessionVault
 * on the same application reads back what another SessionVault wrote. The second is that
 * app.revokePending works through the stored revocations in order against a running WeBlogServer.
 * The server is stopped in finally, so a failed assertion leaves no listener behind.
 */
package art.lazying.weblog

import androidx.test.core.app.ApplicationProvider
import art.lazying.weblog.stubs.WeBlogServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that live on the device: the vault and pending sign-outs. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private val app: WeBlogApplication get() = ApplicationProvider.getApplicationContext()

    @Test fun vaultKeepsItsDataAcrossInstances() {
        val session = Session("t", "https://weblog.example", User("u", "U", "owner"))
        // Two separate SessionVault objects are used, so equal data on the second read shows the
        // data is kept outside the instance.
        SessionVault(app).update { it.copy(session = session, canonicalWorkspaceUsers = listOf("u")) }
        assertEquals(VaultData(session = session, canonicalWorkspaceUsers = listOf("u")), SessionVault(app).read())
    }

    @Test fun pendingSignOutsRetireOn401AndStopAtOtherFailures() {
        val server = WeBlogServer(AppTest.OWNER, AppTest.OWNER_PASSWORD)
        val address = "http://127.0.0.1:${server.start()}"
        val live = login(address).copy(server = address)
        val unknown = live.copy(token = "already-gone")
        // Port 1 on the loopback address is expected to refuse the connection, so this entry fails
        // with an IOException rather than with an HTTP status.
        val unreachable = live.copy(token = "elsewhere", server = "http://127.0.0.1:1")
        app.vault.update { it.copy(revocations = listOf(unknown, unreachable, live)) }
        try {
            val failure = runCatching { runBlocking { app.revokePending() } }.exceptionOrNull()
            assertTrue(failure is java.io.IOException)
            // The 401 one is retired; the pass stopped before the live one.
            assertEquals(listOf(unreachable, live), app.vault.read().revocations)
            // Removing the entry that cannot be reached lets a second pass reach the live session.
            // It revokes that session, so its token then gets 401.
            app.vault.update { it.copy(revocations = it.revocations - unreachable) }
            runBlocking { app.revokePending() }
            assertEquals(emptyList<Session>(), app.vault.read().revocations)
            assertEquals(401, (runCatching { runBlocking { Api(address, live.token).raw("GET", "/v1/me") } }.exceptionOrNull() as ApiFailure).status)
        } finally {
            server.stop()
        }
    }
}
