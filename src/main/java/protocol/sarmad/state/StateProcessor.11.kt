package protocol.sarmad.state

import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Block

/**
 * Converts [Block] objects into state mutations against [AccountStateDatabase].
 */
class StateProcessor(
    private val db: AccountStateDatabase,
    private val onBurn: (suspend (contractAddress: String, amount: Long) -> Unit)? = null
) {
    /**
     * Credits the miner with 2M and records when and at which height it last mined.
     * Adds 1M each to the staking reward and active nodes contract balances.
     * The 1M inviter share goes to the miner's inviter. Without an inviter, or when
     * the inviter is the miner itself, that share is burned instead.
     */
    private suspend fun applyBlockReward(block: Block, height: Long, networkTs: Long) {
        val minerAddress = block.header.minerPublicKey.let {
            if (it.isNotEmpty() && it != "genesis") {
                // A key that fails to decode or convert becomes null instead of throwing. With no
                // miner, the contract shares are still paid and the inviter share is burned.
                runCatching { AddressUtils.publicKeyToAddress(hexToBytes(it)) }.getOrNull()
            } else null
        }

        if (minerAddress != null) {
            db.updateBalance(minerAddress, 2000000L)
            db.setLastMinedAt(minerAddress, networkTs)
            db.setLastMinedHeight(minerAddress, height)
        }
        // This runs whether or not a miner address resolved.
        db.setContractBalance("SRMD1STAKINGREWARD0000000000000000000",
            db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000") + 1000000L)
        db.setContractBalance("SRMD1ACTIVENODES00000000000000000000",
            db.getContractBalance("SRMD1ACTIVENODES00000000000000000000") + 1000000L)

        val minerAccount = if (minerAddress != null) db.getAccount(minerAddress) else null
        val inviterAddress = minerAccount?.inviterAddress
        // The early return stops a paid inviter share from also being burned.
        if (inviterAddress != null && inviterAddress != minerAddress) {
            accrueInviterReward(inviterAddress, networkTs)
            return
        }

        // No inviter (or a self-reference): the inviter share burns.
        onBurn?.invoke("inviter_reward", 1000000L)
        // The burned amount is credited to the burn address after the callback runs.
        db.updateBalance("SRMDBURN000000000000000000000000000", 1000000L)
    }
}
