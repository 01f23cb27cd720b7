/*
 * Fetches a single broadcast post by id for an address on the IO dispatcher, yielding null if no
 * body arrives or it fails to decode.
 */
package protocol.sarmad.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.network.CoordinatorClient.BroadcastOneResponse
import protocol.sarmad.network.CoordinatorClient.BroadcastPostDto

suspend fun CoordinatorClient.getBroadcast(address: String, id: String): BroadcastPostDto? = withContext(Dispatchers.IO) {
  val enc = URLEncoder.encode(address, "UTF-8")
  // Form-encoding the id keeps a '/' or '?' in it from altering the request path or query.
  val encId = URLEncoder.encode(id, "UTF-8")
  val body = getJson("/v1/broadcasts/$encId?address=$enc") ?: return@withContext null
  runCatching { json.decodeFromString<BroadcastOneResponse>(body).post }.getOrNull()
}
