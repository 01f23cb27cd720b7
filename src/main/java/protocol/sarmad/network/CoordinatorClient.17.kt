package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Holds response shapes; every field has a default, so absent JSON keys still decode.
 */
object CoordinatorClient {

    /** Mempool response. */
    @Serializable
    data class MempoolResponse(
        val txs: List<TransactionDto> = emptyList()
    )

    /** Hunt proof. */
    @Serializable
    data class HuntProofDto(
        val bound: Boolean = false,
        val hunting: Boolean = false,
        val window: Long = 0L,
        val hmac: String = "",
        val driverState: String = ""
    )

}
