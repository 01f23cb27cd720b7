/*
 * Triggers a coordinator reset with an authenticated POST of an empty JSON object, mapping the
 * outcome to a Result whose failure message separates a missing token, an unreachable coordinator,
 * a rejected token, a disabled reset and other HTTP errors.
 */
package protocol.sarmad.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the coordinator to reset its network state.
 * The token is sent in the X-Sarmad-Reset-Token header and must match the server's.
 */
suspend fun CoordinatorClient.resetNetwork(token: String): Result<Unit> = withContext(Dispatchers.IO) {
  if (token.isBlank()) return@withContext Result.failure(IllegalStateException("reset token not configured"))
  val conn = open("/v1/reset", "POST")
    ?: return@withContext Result.failure(IllegalStateException("cannot reach coordinator"))
  try {
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    conn.setRequestProperty("X-Sarmad-Reset-Token", token)
    conn.outputStream.use { it.write("{}".toByteArray()) }
    when (conn.responseCode) {
      in 200..299 -> Result.success(Unit)
      403 -> Result.failure(IllegalStateException("forbidden (bad or missing reset token)"))
      503 -> Result.failure(IllegalStateException("coordinator reset disabled (SARMAD_RESET_TOKEN not set on VPS)"))
      else -> {
        // The error stream is preferred for non-2xx replies; a failed read yields an empty string,
        // so a 500 with no readable body becomes "HTTP 500".
        val err = runCatching {
          (conn.errorStream ?: conn.inputStream)?.bufferedReader()?.readText()
        }.getOrNull().orEmpty()
        Result.failure(IllegalStateException(if (err.isBlank()) "HTTP ${conn.responseCode}" else "HTTP ${conn.responseCode}: $err"))
      }
    }
  } catch (e: Exception) {
    // Network or I/O exceptions are returned as the failure itself rather than thrown to the
    // caller.
    Result.failure(e)
  } finally {
    conn.disconnect()
  }
}
