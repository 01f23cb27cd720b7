package protocol.sarmad.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Client for the coordinator. Holds the block and sync-plan queries and the
 * broadcast list, lookup, post, close, vote and reply calls, which run their
 * requests on the IO dispatcher.
 */
class CoordinatorClient {

    private val json: Json

    /**
     * A null from getJson and a body that fails to decode both give null, so callers cannot tell a
     * failed request from a malformed response.
     */
    suspend fun getBlocks(fromHeight: Long, limit: Int = 100): BlocksResponse? = withContext(Dispatchers.IO) {
        val s = getJson("/v1/blocks?from=$fromHeight&limit=$limit") ?: return@withContext null
        runCatching { json.decodeFromString(BlocksResponse.serializer(), s) }.getOrNull()
    }

    suspend fun getSyncPlan(localHeight: Long, mode: String): SyncPlanDto? = withContext(Dispatchers.IO) {
        val s = getJson("/v1/sync-plan?localHeight=$localHeight&mode=$mode") ?: return@withContext null
        runCatching { json.decodeFromString(SyncPlanDto.serializer(), s) }.getOrNull()
    }

    /**
     * Any failure, fetch or decode, becomes an empty list, which looks the same as a coordinator
     * with no broadcasts.
     */
    suspend fun listBroadcasts(address: String): List<BroadcastPostDto> = withContext(Dispatchers.IO) {
        val s = getJson(address)
        s?.let {
            runCatching {
                json.decodeFromString(ListSerializer(BroadcastPostDto.serializer()), it)
            }.getOrNull()
        } ?: emptyList()
    }

    suspend fun getBroadcast(id: String, address: String): BroadcastPostDto? = withContext(Dispatchers.IO) {
        val s = getJson(address) ?: return@withContext null
        runCatching { json.decodeFromString(BroadcastPostDto.serializer(), s) }.getOrNull()
    }

    /**
     * These write calls return Result instead of null, so whatever failure postBroadcastPath
     * reports reaches the caller.
     */
    suspend fun postBroadcast(body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts", body)
    }

    suspend fun closeBroadcast(id: String, body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts/$id/close", body)
    }

    suspend fun voteBroadcast(id: String, body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts/$id/vote", body)
    }

    suspend fun replyBroadcast(id: String, body: Map<String, Any?>): Result<BroadcastPostDto> = withContext(Dispatchers.IO) {
        postBroadcastPath("/v1/broadcasts/$id/reply", body)
    }

}
