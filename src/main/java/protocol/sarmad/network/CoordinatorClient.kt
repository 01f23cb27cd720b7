package protocol.sarmad.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// HTTP client for the coordinator's /v1 endpoints: cycle, status, directory,
// coordinator and bootstrap data, heartbeats and block reports.
class CoordinatorClient(baseUrl: String = "http://203.0.113.10:9334") {

    /**
     * Unknown keys are ignored so newer server fields don't break decoding. Defaults are encoded
     * so default-valued request fields are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Volatile so a URL set from one thread is seen by requests already running on the IO pool.
     * Each request reads the URL current at call time.
     */
    @Volatile
    private var baseUrl: String = baseUrl

    fun getBaseUrl(): String = baseUrl

    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    /**
     * Sends a heartbeat and returns the coordinator's cycle, or null if the reply can't be parsed.
     * A non-2xx reply throws with the server's "error" message, or "HTTP <code>" if there is none.
     */
    suspend fun heartbeat(req: HeartbeatRequest): CycleDto? = withContext(Dispatchers.IO) {
        val (code, body) = postJsonWithCode("/v1/heartbeat", json.encodeToString(req))
        if (code in 200..299) {
            // A 2xx reply with no body returns null rather than throwing.
            return@withContext body?.let {
                runCatching { json.decodeFromString(CycleDto.serializer(), it) }.getOrNull()
            }
        }
        val message = body?.let {
            // A non-JSON or non-object body, or a non-primitive "error", yields null here instead
            // of a parse exception.
            runCatching { json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
        }
        // error throws IllegalStateException. For example, a 500 with {"error":""} throws "HTTP
        // 500".
        error(message.orEmpty().ifBlank { "HTTP $code" })
    }

    suspend fun getCycle(): CycleDto? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/cycle") ?: return@withContext null
        runCatching {
            json.decodeFromString(CycleDto.serializer(), body)
        }.getOrNull()
    }

    suspend fun getStatus(): StatusDto? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/status") ?: return@withContext null
        runCatching { json.decodeFromString(StatusDto.serializer(), body) }.getOrNull()
    }

    suspend fun getHuntProof(address: String): HuntProofDto? = withContext(Dispatchers.IO) {
        huntProofBody(address, this@CoordinatorClient)
    }

    /** Raw release manifest JSON. */
    suspend fun getReleaseManifestRaw(): String? = withContext(Dispatchers.IO) {
        getJson("/v1/release/manifest")
    }

    /** Raw coordinator directory JSON. */
    suspend fun getDirectoryRaw(): String? = withContext(Dispatchers.IO) {
        getJson("/v1/directory")
    }

    /** Coordinator list, or null if it can't be fetched or parsed. */
    suspend fun getCoordinators(): CoordinatorsResponse? = withContext(Dispatchers.IO) {
        val body = getJson("/v1/coordinators") ?: return@withContext null
        runCatching { json.decodeFromString(CoordinatorsResponse.serializer(), body) }.getOrNull()
    }

    /** Bootstrap peer advertisements; empty if they can't be fetched or parsed. */
    suspend fun getBootstrapPeers(): List<BootstrapPeerDto> = withContext(Dispatchers.IO) {
        val body = getJson("/v1/bootstrap") ?: return@withContext emptyList()
        runCatching {
            json.decodeFromString(BootstrapDto.serializer(), body).peers
        }.getOrNull().orEmpty()
    }

    suspend fun reportBlock(req: BlockReportRequest): Boolean = withContext(Dispatchers.IO) {
        postJson("/v1/block-report", json.encodeToString(req)) != null
    }

    /**
     * Submit a block report and return the coordinator's cycle snapshot.
     *
     * On a non-2xx reply the parsed cycle is returned with [CycleDto.agreed] set to false.
     * Returns null when there is no body or it can't be parsed.
     */
    suspend fun reportBlockForCycle(req: BlockReportRequest): CycleDto? = withContext(Dispatchers.IO) {
        val (code, body) = postJsonWithCode("/v1/block-report", json.encodeToString(req))
        val parsed = body?.let { runCatching { json.decodeFromString(CycleDto.serializer(), it) }.getOrNull() }
        when {
            code in 200..299 -> parsed
            else -> parsed?.copy(agreed = false)
        }
    }

}
