package protocol.sarmad.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Minimal HTTP client for the coordinator.
 */
class CoordinatorClient(
    @Volatile private var baseUrl: String = "http://coordinator.example",
) {
    /**
     * Unknown keys are ignored so extra server fields don't break decoding.
     */
    private val json: Json = Json { isLenient = true; ignoreUnknownKeys = true }

    /**
     * Posts [body] as a JSON object; succeeds with the server's `post` when it answers ok,
     * otherwise fails with the server's error or the HTTP status.
     */
    private fun postBroadcastPath(path: String, body: Map<String, Any?>): Result<Any?> {
        val obj = buildJsonObject {
            for ((k, v) in body) {
                put(
                    k,
                    when (v) {
                        // List elements are sent as strings, with a null element becoming "". Any
                        // other unsupported type is sent as its toString().
                        null -> JsonNull
                        is Boolean -> JsonPrimitive(v)
                        is Number -> JsonPrimitive(v)
                        is String -> JsonPrimitive(v)
                        is List<*> -> JsonArray(v.map { JsonPrimitive(it?.toString() ?: "") })
                        else -> JsonPrimitive(v.toString())
                    },
                )
            }
        }
        val str = json.encodeToString(obj)
        val (code, resp) = postJsonWithCode(path, str)
        // A 2xx with a blank body skips parsing and fails as "HTTP <code>", not "failed".
        if (code in 200..299 && !resp.isNullOrBlank()) {
            val parsed = runCatching { json.decodeFromString<BroadcastOkResponse>(resp) }.getOrNull()
            val post = parsed?.post
            // A 2xx still fails unless it parses, has ok set and carries a non-null post.
            if (parsed == null || !parsed.ok || post == null) {
                val err = parsed?.error
                return Result.failure(IllegalStateException(if (err.isNullOrBlank()) "failed" else err))
            }
            return Result.success(post)
        }
        val err = resp?.let { runCatching { json.decodeFromString<BroadcastOkResponse>(it).error }.getOrNull() }
        return Result.failure(IllegalStateException(if (err.isNullOrBlank()) "HTTP $code" else err))
    }

    /**
     * Returns the raw gzip bytes undecompressed, or null on any non-2xx status or I/O error.
     */
    suspend fun downloadLatestSnapshotGzip(): ByteArray? = withContext(Dispatchers.IO) {
        val c = open("/v1/snapshot/latest", "GET") ?: return@withContext null
        try {
            if (c.responseCode in 200..299) {
                c.inputStream.use { it.readBytes() }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    fun parseChainSnapshotJson(text: String): ChainSnapshotDto? =
        runCatching { json.decodeFromString<ChainSnapshotDto>(text) }.getOrNull()

    suspend fun submitTx(tx: TransactionDto): Boolean = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(TxSubmission(tx))
        postJson("/v1/tx", payload) != null
    }

    suspend fun getMempool(): List<TransactionDto> = withContext(Dispatchers.IO) {
        val raw = getJson("/v1/mempool") ?: return@withContext emptyList()
        // A body that does not decode gives an empty list, the same as an empty mempool.
        runCatching { json.decodeFromString<MempoolResponse>(raw).txs }.getOrDefault(emptyList())
    }

    suspend fun publishGenesis(token: String?, genesisTimestamp: Long): Boolean = withContext(Dispatchers.IO) {
        val pathQ = if (token.isNullOrBlank()) "/v1/genesis" else "/v1/genesis?t=${token}"
        val env = json.encodeToString(WsEnvelope("genesis_time", WsGenesisTime(genesisTimestamp)))
        postJson(pathQ, env) != null
    }

    suspend fun resetNetwork(token: String?): Result<Unit> = withContext(Dispatchers.IO) {
        val pathQ = if (token.isNullOrBlank()) "/v1/dev/reset" else "/v1/dev/reset?t=${token}"
        val body = ""
        val (code, _) = postJsonWithCode(pathQ, body)
        when (code) {
            // Only exactly 200 counts as success. Other 2xx codes fall through to "dev reset
            // failed".
            200 -> Result.success(Unit)
            403 -> Result.failure(IllegalStateException("dev reset is disabled on server"))
            401 -> Result.failure(IllegalStateException("dev reset token required (${code})"))
            else -> Result.failure(IllegalStateException("dev reset failed (HTTP ${code})"))
        }
    }

    private fun getJson(path: String): String? {
        val c = open(path, "GET") ?: return null
        return try {
            if (c.responseCode in 200..299) {
                c.inputStream.bufferedReader().readText()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            c.disconnect()
        }
    }

    private fun postJson(path: String, body: String): String? {
        val (code, out) = postJsonWithCode(path, body)
        // A 2xx whose body could not be read yields null, so callers treat it like a failed
        // request. An empty body ("") counts as success.
        return if (code in 200..299) out else {
            null
        }
    }

    /**
     * Returns HTTP status and best-effort body (including error JSON when status is 4xx/5xx);
     * status is 0 when the request could not be made.
     */
    private fun postJsonWithCode(path: String, body: String): Pair<Int, String?> {
        // Status 0 means no HTTP exchange happened: the URL was bad, the connection failed or the
        // write threw.
        val c = open(path, "POST") ?: return 0 to null
        return try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = c.responseCode
            // Non-2xx replies are read from errorStream so the server's error JSON reaches the
            // caller. That stream can be null, giving a null body.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val out = runCatching { stream?.bufferedReader()?.readText() }.getOrNull()
            code to out
        } catch (_: Exception) {
            0 to null
        } finally {
            c.disconnect()
        }
    }

    private fun open(path: String, method: String): HttpURLConnection? {
        return try {
            val url = URL(baseUrl.trimEnd('/') + path)
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
            }
            c
        } catch (_: Exception) {
            null
        }
    }
}
