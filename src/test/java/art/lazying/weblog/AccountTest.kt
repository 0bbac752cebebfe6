/*
 * Drives the account flows of MainActivity end to end against the local WeBlog server that AppTest
 * starts: choosing a server address, password sign-in, invited registration, browser sign-in
 * through attempts and redirects, sign-out with token revocation, the move to a canonical address,
 * and connection trouble. Each test sets up state through the UI helpers or directly through the
 * server's HTTP API and the app's vault. It then waits on vm() or the vault until the asynchronous
 * work settles. Redirects are delivered as VIEW intents through onNewIntent. The canonical move
 * runs a second TLS server, reached by a client that rewrites host and port.
 */
package art.lazying.weblog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import art.lazying.weblog.stubs.WeBlogServer
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Server, sign-in, invited account, browser sign-in, sign-out, canonical move, connection trouble. */
class AccountTest : AppTest() {
    /**
     * A remote plain-http address is rejected with a hint to use https, while the local server's
     * http address on the loopback interface is accepted. The saved "server" preference then
     * equals that address, under the same key that pointAtServer writes.
     */
    @Test fun connectsToTheServerAndRefusesRemoteHttp() {
        launch()
        openAccount()
        click("Advanced server settings")
        field("Server").performTextReplacement("http://weblog.example")
        click("Connect to WeBlog")
        waitForText("Use an https address")
        field("Server").performTextReplacement(address)
        click("Connect to WeBlog")
        waitForText("WeBlog API connected")
        assertEquals(address, app.preferences.getString("server", null))
    }

    @Test fun signsInAndShowsTheServersRefusal() {
        pointAtServer()
        launch()
        openAccount()
        field("Username or email").performTextInput(OWNER)
        field("Password").performTextInput("not the password")
        inSheet("Sign in").tap()
        waitForText("Wrong username or password.")
        // performTextInput appends to what the field holds, so this sign-in passes only if the
        // password field no longer holds the refused password.
        field("Password").performTextInput(OWNER_PASSWORD)
        inSheet("Sign in").tap()
        waitForText("Signed in")
        // The stored session's user and role come from the server's answer for the owner account.
        assertEquals("owner", app.vault.read().session!!.user.role)
    }

    @Test fun createsAnInvitedAccount() {
        // A single-use invite is created through the API as the owner before launch, so the code
        // exists at the server when the form sends it.
        val code = runBlocking { wire.decodeFromString<CreatedInvite>(api().raw("POST", "/v1/invites", json("uses" to 1))).code }
        pointAtServer()
        launch()
        openAccount()
        click("Have an invitation code?")
        field("Recovery email").performTextInput("writer@example.com")
        field("Invitation code").performTextInput(code)
        field("Username or email").performTextInput("writer")
        field("Password").performTextInput("twelve-chars")
        click("Create invited account")
        // Registration ends in a signed-in session, and the new account gets the member role
        // rather than owner.
        waitFor { vm().session != null }
        assertEquals("member", app.vault.read().session!!.user.role)
    }

    @Test fun signsInThroughTheBrowser() {
        pointAtServer()
        launch()
        openAccount()
        click("Other ways to sign in")
        click("Continue with GitHub")
        waitFor { app.vault.read().attempt != null }
        lateinit var opened: Intent
        // Robolectric records started activities instead of opening them, so nextStartedActivity
        // is the browser intent the app asked for.
        scenario!!.onActivity { opened = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https", opened.data!!.scheme)

        // Cancel drops the attempt; a new one is finished in the browser and comes back.
        click("Cancel sign-in")
        assertNull(app.vault.read().attempt)
        click("Continue with GitHub")
        // busy must also be false; otherwise the attempt may be read while the request that
        // created it is still running.
        waitFor { app.vault.read().attempt != null && !vm().busy }
        val attempt = app.vault.read().attempt!!
        // authorize marks this attempt as finished for OWNER at the server and returns the code a
        // browser would carry back.
        val code = server.authorize(attempt.id, OWNER)
        // The attempt_id does not match the stored attempt, so the redirect is refused with an
        // error; a fresh attempt is then started rather than reusing the old one.
        redirect("art.lazying.weblog://auth?attempt_id=another&code=$code")
        waitForText("belongs to another attempt")
        click("Continue with GitHub")
        // Waits until the stored attempt has a different id from the refused one, so the next
        // redirect is built for the new attempt.
        waitFor { app.vault.read().attempt.let { it != null && it.id != attempt.id } && !vm().busy }
        val next = app.vault.read().attempt!!
        redirect("art.lazying.weblog://auth?attempt_id=${next.id}&code=${server.authorize(next.id, OWNER)}")
        // A matching id and code finish sign-in, and the stored attempt is cleared.
        waitFor { vm().session != null }
        assertNull(app.vault.read().attempt)
    }

    @Test fun finishedSigningInCompletesWithoutTheRedirect() {
        pointAtServer()
        launch()
        openAccount()
        click("Other ways to sign in")
        click("Continue with GitHub")
        waitFor { app.vault.read().attempt != null && !vm().busy }
        click("I finished signing in")
        waitForText("not finished in the browser")
        server.authorize(app.vault.read().attempt!!.id, OWNER)
        click("I finished signing in")
        waitFor { vm().session != null }
    }

    @Test fun signsOutAndRevokesTheToken() {
        signIn()
        val token = app.vault.read().session!!.token
        // A redirect while signed in changes nothing.
        redirect("art.lazying.weblog://auth?attempt_id=a&code=c")
        waitForText("Already signed in")
        assertEquals(token, app.vault.read().session!!.token)
        openAccount()
        inSheet("Sign out").tap()
        // The first Sign out opens a confirmation, and the last node with that text is the
        // confirmation's button.
        compose.onAllNodesWithText("Sign out").onLast().performClick()
        // An empty revocations list means no revoke of the old token is still pending in the
        // vault.
        waitFor { vm().session == null && app.vault.read().revocations.isEmpty() && !vm().busy }
        // Using the old token directly against the server now fails with 401, which shows it was
        // revoked at the server and not only dropped locally.
        val failure = runCatching { runBlocking { Api(address, token).raw("GET", "/v1/me") } }.exceptionOrNull()
        assertEquals(401, (failure as ApiFailure).status)
    }

    @Test fun movesToTheCanonicalAddress() {
        // selfSigned returns the server's TLS context together with a trust manager that trusts
        // its certificate.
        val (tls, trust) = selfSigned()
        // The second server copies the main server's config but is its own instance, so accounts
        // made on it exist only there.
        val canonical = WeBlogServer(OWNER, OWNER_PASSWORD, tls).apply { config = server.config }
        // start returns the port the server listens on, and the interceptor below writes that port
        // into every request.
        val tlsPort = canonical.start()
        try {
            // A client that reaches https://service.example at the stand-in on this machine.
            val client = OkHttpClient.Builder()
                .sslSocketFactory(tls.socketFactory, trust)
                .dns(object : Dns {
                    // Only the canonical host name is mapped to the loopback interface; every
                    // other name goes to the system resolver unchanged.
                    override fun lookup(hostname: String) = Dns.SYSTEM.lookup(if (hostname == "service.example") "127.0.0.1" else hostname)
                })
                .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(tlsPort).build()).build()) }
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
            // Signs in at the canonical server through the rewriting client and decodes the
            // returned session.
            val login = { user: String, password: String ->
                runBlocking { wire.decodeFromString<Session>(Api("https://service.example", client = client).raw("POST", "/v1/auth/login", json("username" to user, "password" to password))) }
            }
            val owner = login(OWNER, OWNER_PASSWORD)
            // An invite and a second account are made at the canonical server, so a valid token
            // exists there that belongs to a user other than owner.
            val code = runBlocking { wire.decodeFromString<CreatedInvite>(Api("https://service.example", owner.token, client).raw("POST", "/v1/invites", json("uses" to 1))).code }
            runBlocking { Api("https://service.example", client = client).raw("POST", "/v1/auth/register", json("username" to "other", "password" to "twelve-chars", "display_name" to "o", "code" to code)) }
            val other = login("other", "twelve-chars")

            // The new address answers for another account: nothing moves.
            app.vault.update { VaultData(session = Session(other.token, "https://previous.example/app", owner.user)) }
            // The vault written above pairs the other account's token with owner's user, so
            // verification finds a different account than the one saved.
            launch()
            // moveToCanonical is called directly with a verifier built on the rewriting client, so
            // the check reaches the TLS server.
            scenario!!.onActivity { vm().moveToCanonical(CanonicalServiceVerifier(client)) }
            waitForText("did not verify the same account")
            assertEquals("https://previous.example/app", app.vault.read().session!!.server)
            // Closing the scenario lets the next launch start a fresh activity over the rewritten
            // vault.
            scenario!!.close()

            // Now the token and the saved user both belong to owner, so verification can match.
            app.vault.update { VaultData(session = Session(owner.token, "https://previous.example/app", owner.user)) }
            launch()
            openAccount()
            // The move dialog is only checked for presence; after Cancel, the move is driven
            // through the view model as before.
            click("Move WeBlog account")
            compose.onNodeWithText("Move account").assertExists()
            click("Cancel")
            scenario!!.onActivity { vm().moveToCanonical(CanonicalServiceVerifier(client)) }
            waitForText("Now using WeBlog")
            // After a verified move, the saved session points at the new address instead of the
            // one it was saved with.
            assertEquals("https://current.example", app.vault.read().session!!.server)
        } finally {
            // Stopping the server in finally frees its port even when an assertion above fails.
            canonical.stop()
        }
    }

    /**
     * Stopping the server makes the manual refresh fail with a connection issue. After a restart,
     * Retry connection clears the issue.
     */
    @Test fun showsConnectionTroubleAndRecovers() {
        signIn()
        server.stop()
        click("Settings")
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("Service temporarily unavailable")
        compose.onNodeWithContentDescription("Show connection details").performClick()
        compose.onNodeWithText("Unable to reach your server", substring = true).assertExists()
        // The server restarts on the same port because the app keeps the address with that port;
        // any other port would stay unreachable.
        server.start(port)
        compose.onNodeWithContentDescription("Retry connection").performClick()
        waitFor { vm().connectionIssue == null && !vm().busy }
    }

    /**
     * onNewIntent is protected on Activity, so it is called by reflection. This delivers the
     * redirect the way a browser's VIEW intent reaches a running activity.
     */
    private fun redirect(uri: String) = scenario!!.onActivity {
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /** A TLS context for service.example, made with the JDK's keytool. */
    private fun selfSigned(): Pair<SSLContext, X509TrustManager> {
        // The temp file is deleted at once and only its unique path is kept, because keytool would
        // try to load an existing empty file as a keystore.
        val store = File.createTempFile("service", ".p12").apply { delete() }
        // keytool is taken from the running JDK's home, so no tool on the PATH is needed.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // The host is named both as CN and as a subject alternative name, because the TLS client's
        // hostname check reads the SAN. waitFor blocks until the keystore file is written.
        ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "service", "-keystore", store.path, "-storetype", "PKCS12",
            "-storepass", "changeit", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example", "-validity", "2")
            .inheritIO().start().waitFor()
        // The same store password is used to load the keystore here and to unlock its key below.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        // A trust manager built from the same keystore trusts the self-signed certificate, so the
        // client accepts the server without any certificate authority.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers[0] as X509TrustManager
        // The context offers the key as a server and trusts the same certificate. The trust
        // manager is returned as well, because OkHttp's sslSocketFactory takes it alongside the
        // factory.
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, arrayOf(trust), null) } to trust
    }
}
