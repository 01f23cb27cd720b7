/*
 * Lists broadcast posts for an address on the IO dispatcher, falling back to an empty list rather
 * than null when no body arrives or decoding fails.
 */
package protocol.sarmad.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.network.CoordinatorClient.BroadcastListResponse
import protocol.sarmad.network.CoordinatorClient.BroadcastPostDto

suspend fun CoordinatorClient.listBroadcasts(address: String): List<BroadcastPostDto> = withContext(Dispatchers.IO) {
  val enc = URLEncoder.encode(address, "UTF-8")
  val body = getJson("/v1/broadcasts?address=$enc") ?: return@withContext emptyList()
  // getOrNull turns a decode exception into null, which the elvis then maps to an empty list.
  runCatching { json.decodeFromString<BroadcastListResponse>(body).posts }.getOrNull() ?: emptyList()
}
