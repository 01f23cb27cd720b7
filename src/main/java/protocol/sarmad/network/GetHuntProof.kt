/*
 * Fetches the hunt proof for an address on the IO dispatcher; a null body and a decode failure
 * both yield null, so callers cannot tell them apart.
 */
package protocol.sarmad.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.network.CoordinatorClient.HuntProofDto

suspend fun CoordinatorClient.getHuntProof(address: String): HuntProofDto? = withContext(Dispatchers.IO) {
  val enc = URLEncoder.encode(address, "UTF-8")
  val body = getJson("/v1/sarfees/hunt-proof?address=$enc") ?: return@withContext null
  runCatching { json.decodeFromString<HuntProofDto>(body) }.getOrNull()
}
