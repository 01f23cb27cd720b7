/*
 * Defines every message that peers exchange as one closed, serializable hierarchy, so a receiver
 * can decode an incoming payload and switch exhaustively on its kind. Each subclass's serial name
 * tags it when encoded polymorphically through the parent type.
 */
package protocol.sarmad.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import protocol.sarmad.core.Block
import protocol.sarmad.core.Transaction

/**
 * Because the class is sealed, a `when` over its subclasses needs no else branch.
 */
@Serializable
sealed class NetworkMessage {

    // Handshake
    @Serializable
    @SerialName("HELLO")
    data class Hello(
        val peerId: String,
        val version: Int,
        val port: Int
    ) : NetworkMessage()

    // Transaction propagation
    @Serializable
    @SerialName("NEW_TRANSACTION")
    data class NewTransaction(
        val transaction: Transaction
    ) : NetworkMessage()

    // Block propagation
    @Serializable
    @SerialName("NEW_BLOCK")
    data class NewBlock(
        val block: Block
    ) : NetworkMessage()

    // Peer discovery
    @Serializable
    @SerialName("PEER_LIST")
    data class PeerList(
        val peers: List<PeerInfo>
    ) : NetworkMessage()

    // Block request/response
    @Serializable
    @SerialName("REQUEST_BLOCK")
    data class RequestBlock(
        val blockHash: String
    ) : NetworkMessage()

    /**
     * Same payload shape as NewBlock; only the serial name tells a reply from a broadcast.
     */
    @Serializable
    @SerialName("BLOCK_RESPONSE")
    data class BlockResponse(
        val block: Block
    ) : NetworkMessage()

    // Heartbeat / Liveness
    @Serializable
    @SerialName("PING")
    data object Ping : NetworkMessage()

    /**
     * Ping and Pong carry no fields, so they encode as just their serial name.
     */
    @Serializable
    @SerialName("PONG")
    data object Pong : NetworkMessage()

    /**
     * Not a message subtype; it appears only inside PeerList.
     */
    @Serializable
    data class PeerInfo(
        val address: String,
        val port: Int,
        val peerId: String
    )
}
