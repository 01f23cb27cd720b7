package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads; null until
     * assigned.
     */
    @Volatile private var baseUrl: String? = null

    // One coordinator entry; every field falls back to its default when absent.
    @Serializable
    data class CoordinatorEntryDto(
        val id: String = "",
        val address: String = "",
        val publicKey: String = "",
        val baseUrl: String = "",
        val activeCount: Int = 0,
        val relayHeight: Long = 0L,
        val version: String = "",
        val lastSeenMs: Long = 0L,
    )

}
