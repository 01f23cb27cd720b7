package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Holds the heartbeat wire format. Every field except address and publicKey has a default, so
 * kotlinx.serialization can decode a heartbeat that leaves those fields out.
 */
class CoordinatorClient {

    /** Heartbeat message sent to the coordinator. */
    @Serializable
    data class HeartbeatRequest(
        val address: String,
        val publicKey: String,
        val peerHost: String? = null,
        val peerPort: Int? = null,
        val chainHeight: Long = 0L,
        val tipHash: String = "",
        val tipTimestamp: Long = 0L,
        /** Whether this node is producing; defaulted to true on the wire. */
        val producingEnabled: Boolean = true,
        // Client version reported by the app.
        val clientVersion: String = "",
        // Platform identifier.
        val platform: String = "",
        // Client wall-clock ms at send time.
        val timestampMs: Long = 0L,
        // Build attestation token; empty when none is supplied.
        val buildAttestation: String = "",
        val signature: String = "",
    )
}
