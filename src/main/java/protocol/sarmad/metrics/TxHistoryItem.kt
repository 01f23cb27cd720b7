/*
 * Holds one transaction history record as an immutable value, with nested enums classifying its
 * direction, kind and status.
 */
package protocol.sarmad.metrics

/**
 * Equality and hashing compare every constructor field, including the nullable block height and
 * hash.
 */
data class TxHistoryItem(
    val txHash: String,
    val direction: Direction,
    val kind: Kind,
    val status: Status,
    val amount: Long,
    val gasFee: Long,
    val from: String,
    val to: String,
    val counterparty: String,
    val timestampSeconds: Long,
    val blockHeight: Long?,
    val blockHash: String?,
    val payload: String,
) {
    enum class Direction { IN, OUT }

    enum class Kind {
        TRANSFER,
        STAKE_SUBSCRIBE,
        STAKE_ACTIVATE,
        STAKE_CLAIM,
        ACTIVE_HEARTBEAT,
        ACTIVE_CLAIM,
        INVITE_CLAIM,
        BLOCK_REWARD,
        OTHER,
    }

    /**
     * A record is always either confirmed or pending.
     */
    enum class Status { CONFIRMED, PENDING }
}
