/*
 * Checks that a replacement service is genuine before a session moves to it, and returns a
 * VerifiedOrigin. The suspend verify call sends three requests in order: an unauthenticated health
 * check, a config fetch, then an authenticated /v1/me lookup. Any failed check throws, so the
 * caller moves nothing.
 */
package art.lazying.weblog

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient

/**
 * Derived from Api.transport with tighter limits: 5s to connect, 10s per read, 15s for the whole
 * call.
 */
class CanonicalServiceVerifier(
    private val client: OkHttpClient = Api.transport.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun verify(session: Session): VerifiedOrigin {
        require(OriginMigration.offered(session) && session.token.isNotBlank() && session.user.id.isNotBlank())
        val api = Api("https://service.example", client = client)
        val health = wire.decodeFromString(JsonObject.serializer(), api.raw("GET", "/health"))
        val ok = health["ok"]?.jsonPrimitive?.booleanOrNull == true
        // The app name is only inspected once the health check reports ok
        val app = if (ok) health["app"]?.jsonPrimitive?.contentOrNull else null
        require(ok && app == "WeBlog") { "The new WeBlog service is not ready. Keep using the current address." }
        // The raw config text is kept so it can be decoded a second time as Config for the result.
        val configRaw = api.raw("GET", "/v1/config")
        val config = wire.decodeFromString(JsonObject.serializer(), configRaw)
        require(config["app_name"]?.jsonPrimitive?.contentOrNull == "WeBlog") {
            "The new address did not identify itself as WeBlog. Nothing was moved."
        }
        val user = wire.decodeFromString(
            User.serializer(),
            Api("https://service.example", session.token, client).raw("GET", "/v1/me"),
        )
        // Rejects the move if the token resolves to a different account on the new service.
        require(user.id == session.user.id) {
            "The new address did not verify the same account. Nothing was moved."
        }
        return VerifiedOrigin(user, wire.decodeFromString(Config.serializer(), configRaw))
    }
}
