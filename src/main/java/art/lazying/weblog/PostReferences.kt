package art.lazying.weblog

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Post mentions: at most three, each once, sent only to a server that takes them. */
object PostReferences {
    /** A fixed copy of the references, each once; more than three are refused. */
    fun snapshot(refs: List<PostRef>): List<PostRef> = refs.distinct().toList().also {
        require(it.size <= 3) { "Mention at most three posts." }
    }

    /**
     * Adds post_refs to the body where the server supports them. References the server cannot take
     * are refused, never dropped.
     */
    fun withCapability(body: String, refs: List<PostRef>, supported: Boolean?): String {
        if (supported != true) {
            require(refs.isEmpty()) { "Post mentions are waiting for server support. They stay saved here." }
            return body
        }
        val fields = wire.parseToJsonElement(body).jsonObject
        return JsonObject(fields + ("post_refs" to JsonArray(refs.map { it.toWire() }))).toString()
    }

    /** The cached label of a reference, or one made from its identity. */
    fun label(ref: PostRef, state: Workspace): ReferenceLabel = state.referenceLabels[ref.key]
        ?: if (ref.kind == "local") ReferenceLabel("WeBlog draft", "WeBlog · ${ref.id.take(6)}")
        else ReferenceLabel("WordPress post", "WordPress · #${ref.id}")
}
