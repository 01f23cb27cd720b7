/*
 * Sends a genesis timestamp as a JSON POST with a reset-token header; a blank token or an unopened
 * connection returns false before anything is written.
 */
package protocol.sarmad.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.network.CoordinatorClient.GenesisRequest

/** Posts the genesis timestamp to the coordinator; true on a 2xx reply. */
suspend fun CoordinatorClient.publishGenesis(token: String, genesisTimestamp: Long): Boolean = withContext(Dispatchers.IO) {
  if (token.isBlank()) return@withContext false
  val conn = open("/v1/genesis", "POST") ?: return@withContext false
  try {
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    conn.setRequestProperty("X-Sarmad-Reset-Token", token)
    val body = json.encodeToString(GenesisRequest(genesisTimestamp))
    conn.outputStream.use { it.write(body.toByteArray()) }
    // Reading responseCode completes the exchange; any exception from writing or reading is caught
    // below and reported as false.
    conn.responseCode in 200..299
  } catch (_: Exception) {
    false
  } finally {
    conn.disconnect()
  }
}
