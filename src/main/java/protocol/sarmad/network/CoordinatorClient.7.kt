package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {

    /** Wire types exchanged with the coordinator. */
    @Serializable
    data class BootstrapDto(
        val peers: List<BootstrapPeerDto> = emptyList()
    )

    /**
     * Decoding fails without host or port; a missing peerId decodes as empty.
     */
    @Serializable
    data class BootstrapPeerDto(
        val host: String,
        val port: Int,
        val peerId: String = ""
    )

    /**
     * Missing posts decode as an empty list.
     */
    @Serializable
    data class BroadcastListResponse(
        val posts: List<BroadcastPostDto> = emptyList()
    )
}
