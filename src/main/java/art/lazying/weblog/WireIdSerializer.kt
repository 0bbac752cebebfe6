package art.lazying.weblog

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decodes a wire identifier as a string while also accepting a bare JSON number. Encoding always emits a string.
 */
object WireIdSerializer : KSerializer<String> {
    /**
     * Declared as STRING because serialize always writes a string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("WireId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)

    override fun deserialize(decoder: Decoder): String {
        // In JSON the id may arrive as a string or as a number; both yield their content.
        return if (decoder is JsonDecoder) decoder.decodeJsonElement().jsonPrimitive.content else decoder.decodeString()
    }
}
