/*
 * Accepts the coordinator's release manifest only after checking its signature. It fetches the raw
 * JSON and removes the "signature" field. It turns the remaining tree into plain Kotlin values and
 * serializes them with StableJson. It verifies those bytes with SignatureVerifier against the
 * release key, then reads four text fields. The no-argument overload requires a version and turns
 * any failure into null.
 */
package protocol.sarmad.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import protocol.sarmad.core.SignatureVerifier
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.network.StableJson

/**
 * Release gate: the coordinator's release manifest counts only when its ML-DSA-87 signature, over
 * the manifest's [StableJson] form without "signature", verifies against the release key.
 */
object ReleaseGate {

    /** ML-DSA-87 public key (hex) of the release signer. This build ships none, so nothing verifies. */
    private const val RELEASE_PUBLIC_KEY_HEX = ""

    /** The verified manifest, or null when it is missing, malformed or not validly signed. */
    suspend fun loadVerified(): ClientAttest.VerifiedManifest? =
        runCatching { loadVerified(requireRelease = true) }.getOrNull()

    /** Throws unless the manifest verifies; with [requireRelease] it must also name a version. */
    suspend fun loadVerified(requireRelease: Boolean): ClientAttest.VerifiedManifest {
        // A missing manifest throws, which the no-argument overload turns into null.
        val raw = CoordinatorClient().getReleaseManifestRaw() ?: error("release manifest unavailable")
        // jsonObject throws when the top-level JSON is not an object.
        val manifest = Json.parseToJsonElement(raw).jsonObject
        val signature = manifest.text("signature").orEmpty()
        // The signed bytes cover every field except "signature", including fields this code never
        // reads.
        val signed = StableJson.stringify(plain(JsonObject(manifest - "signature")))
        check(SignatureVerifier.verify(signed.toByteArray(), signature, RELEASE_PUBLIC_KEY_HEX)) {
            "release manifest signature invalid"
        }
        val verified = ClientAttest.VerifiedManifest(
            version = manifest.text("version"),
            minVersion = manifest.text("min_version"),
            androidUrl = manifest.text("android_url"),
            androidSha256 = manifest.text("android_sha256"),
        )
        // A version is required only with requireRelease; the no-argument overload always passes
        // true.
        check(!requireRelease || !verified.version.isNullOrBlank()) { "release manifest names no version" }
        return verified
    }

    /**
     * Gives null when the key is absent, when its value is an object or array, or when it is JSON
     * null.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Tries a number as Long first, then as Double: 3 becomes 3L and 1.5 becomes 1.5. JSON null is
     * a non-string primitive that fails all three conversions, so it becomes null.
     */
    private fun plain(e: JsonElement): Any? = when (e) {
        is JsonObject -> e.mapValues { plain(it.value) }
        is JsonArray -> e.map { plain(it) }
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.content.toDoubleOrNull()
        else -> null
    }
}
