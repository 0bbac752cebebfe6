package art.lazying.weblog

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The JSON every request, answer and saved file goes through; unknown keys are ignored. */
val wire = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** A request body: a JSON object of the given pairs. */
fun json(vararg pairs: Pair<String, Any?>): String = JsonObject(pairs.associate { it.first to element(it.second) }).toString()

private fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map(::element))
    else -> throw IllegalArgumentException("Unsupported JSON value.")
}

/** Writes text to a temporary file beside this one, syncs it and moves it into place in one step. */
fun File.writeAtomically(text: String) {
    parentFile?.mkdirs()
    // Same directory as the target, so the atomic move stays on one filesystem.
    val temp = File(parentFile, "$name.tmp")
    temp.outputStream().use { output ->
        output.write(text.toByteArray())
        // Syncs to disk before the rename, so a crash never leaves a truncated file under the
        // real name.
        output.fd.sync()
    }
    Files.move(temp.toPath(), toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
