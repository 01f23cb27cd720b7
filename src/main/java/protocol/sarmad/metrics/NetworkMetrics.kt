/*
 * Tracks network-wide burn and transaction counters that persist across restarts in a plain
 * key=value text file, and builds read-only views of the chain for network stats, per-wallet stats
 * and per-address history. The counters are loaded once at construction, and every mutating call
 * changes them under one coroutine Mutex and then rewrites the file. The stats and history methods
 * walk the stored chain from height 0 to the current height and join it with account state and,
 * for history, with mempool transactions. Miner addresses are derived from each block header's hex
 * public key.
 */
package protocol.sarmad.metrics

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Block
import protocol.sarmad.core.ContractPayload
import protocol.sarmad.core.Transaction
import protocol.sarmad.state.AccountStateDatabase
import protocol.sarmad.storage.BlockchainStorage
import protocol.sarmad.storage.MempoolStorage

class NetworkMetrics(
    private val dataDir: File
) {
    /**
     * Serializes counter updates and file rewrites. getNetworkStats and getUserStats also hold it,
     * while getAddressHistory reads without it.
     */
    private val mutex = Mutex()
    /**
     * One file per data directory. save rewrites it whole, so the latest counter values always
     * replace what is there.
     */
    private val metricsFile = File(dataDir, "network_metrics.txt")
    
    // Persistent Network Statistics
    @Volatile var totalCoinsBurned: Long = 0L
        private set
    @Volatile var gasFeesBurned: Long = 0L
        private set
    @Volatile var inviterRewardsBurned: Long = 0L
        private set
    @Volatile private var stakingUnclaimedBurned: Long = 0L
    @Volatile private var activityUnclaimedBurned: Long = 0L
    @Volatile private var totalTransactions: Long = 0L
    
    init {
        load()
    }
    
    /**
     * Each line is split on "=". For example, "gasFeesBurned=12" sets 12, while a missing or
     * non-numeric value sets 0. Unknown keys are ignored. If reading throws, the fields assigned
     * before the failure keep their new values and the rest keep their defaults.
     */
    private fun load() {
        if (metricsFile.exists()) {
            try {
                metricsFile.readLines().forEach { line ->
                    val parts = line.split("=")
                    val key = parts[0]
                    val value = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                    when (key) {
                        "totalCoinsBurned" -> totalCoinsBurned = value
                        "gasFeesBurned" -> gasFeesBurned = value
                        "inviterRewardsBurned" -> inviterRewardsBurned = value
                        "stakingUnclaimedBurned" -> stakingUnclaimedBurned = value
                        "activityUnclaimedBurned" -> activityUnclaimedBurned = value
                        "totalTransactions" -> totalTransactions = value
                    }
                }
            } catch (e: Exception) {
                // Silent catch for corrupt metrics file
            }
        }
    }
    
    private fun save() {
        // trimIndent strips the shared indentation, so each line starts with its key and matches
        // the format load parses.
        metricsFile.writeText("""
            totalCoinsBurned=$totalCoinsBurned
            gasFeesBurned=$gasFeesBurned
            inviterRewardsBurned=$inviterRewardsBurned
            stakingUnclaimedBurned=$stakingUnclaimedBurned
            activityUnclaimedBurned=$activityUnclaimedBurned
            totalTransactions=$totalTransactions
        """.trimIndent())
    }
    
    /**
     * Zeroes all six counters and persists them in the same locked step, so a concurrent
     * recordBurn can't interleave between the reset and the write.
     */
    suspend fun reset() {
        mutex.withLock {
            totalCoinsBurned = 0L
            gasFeesBurned = 0L
            inviterRewardsBurned = 0L
            stakingUnclaimedBurned = 0L
            activityUnclaimedBurned = 0L
            totalTransactions = 0L
            save()
        }
    }

    /**
     * Called when coins are burned (expired rewards or gas fees).
     */
    suspend fun recordBurn(type: String, amount: Long) {
        mutex.withLock {
            // The total grows for every type, including unrecognized ones. Only the four listed
            // types also feed a sub-counter. For example, recordBurn("gas", 300) adds 300 to both
            // the total and gasFeesBurned, while an unknown type adds 300 to the total only.
            totalCoinsBurned += amount
            when (type) {
                "inviter_reward" -> inviterRewardsBurned += amount
                "staking_unclaimed" -> stakingUnclaimedBurned += amount
                "activity_unclaimed" -> activityUnclaimedBurned += amount
                "gas" -> gasFeesBurned += amount
            }
            save()
            
            println("""
                BURN EVENT:
                type=$type
                amount=$amount SRMD
                totalBurned=$totalCoinsBurned
            """.trimIndent())
        }
    }
    
    /**
     * Called when a new block is applied to the chain.
     */
    suspend fun recordBlockApplied(block: Block) {
        mutex.withLock {
            // Adds this block's transaction count on every call. No record is kept of blocks
            // already counted, so the caller decides how often each block is reported.
            totalTransactions += block.transactions.size
            save()
        }
    }
    
    /**
     * Returns a comprehensive snapshot of network-wide statistics.
     */
    suspend fun getNetworkStats(
        storage: BlockchainStorage,
        stateDb: AccountStateDatabase,
        mempoolSize: Int,
        activeNodeCount: Int
    ): NetworkStats = mutex.withLock {
        // Heights start at 0, so the block count is the top height plus one. For example, top
        // height 9 gives 10 blocks.
        val height = storage.getHeight() + 1
        val difficultyTarget = storage.getDifficultyTarget()
        
        // Total minted = height * block_reward
        val BLOCK_REWARD = 5_000_000L
        // Continuing the example, 10 blocks times 5_000_000 gives 50_000_000 minted. This is
        // derived from the height and is not read from state.
        val totalMinted = height * BLOCK_REWARD
        
        // Pool balances are read from account state by fixed contract address on each call.
        val stakingPoolBalance = stateDb.getContractBalance("SRMD1STAKINGREWARD0000000000000000000")
        val activeNodesPoolBalance = stateDb.getContractBalance("SRMD1ACTIVENODES00000000000000000000")
        
        NetworkStats(
            totalBlocks = height,
            totalTransactions = totalTransactions,
            totalCoinsMinted = totalMinted,
            totalCoinsBurned = totalCoinsBurned,
            gasFeesBurned = gasFeesBurned,
            inviterRewardsBurned = inviterRewardsBurned,
            stakingPoolBalance = stakingPoolBalance,
            activeNodesPoolBalance = activeNodesPoolBalance,
            currentDifficulty = difficultyTarget,
            mempoolSize = mempoolSize,
            activeNodeCount = activeNodeCount
        )
    }
    
    /**
     * Returns comprehensive analytics for the user's personal node.
     */
    suspend fun getUserStats(
        walletAddress: String,
        storage: BlockchainStorage,
        stateDb: AccountStateDatabase
    ): UserStats = mutex.withLock {
        // These tallies are rebuilt from a full chain scan on every call and are not persisted.
        var blocksMined = 0L
        var txSent = 0L
        var txReceived = 0L
        var gasFees = 0L

        // Iterate local chain for user's actions
        val currentHeight = storage.getHeight()
        for (h in 0..currentHeight) {
            // Heights with no stored block are skipped rather than ending the scan.
            val block = storage.getBlockAtHeight(h) ?: continue
            
            // Check if user mined block by deriving SRMD address from block's miner public key
            if (block.header.minerPublicKey.isNotEmpty()) {
                // Hex decoding turns "0a1b" into bytes [10, 27]. Malformed hex throws and yields
                // "", so that block is not counted as mined by a non-empty wallet address.
                val minerAddress = try {
                    val pubKeyBytes = block.header.minerPublicKey
                        .chunked(2)
                        .map { it.toInt(16).toByte() }
                        .toByteArray()
                    AddressUtils.publicKeyToAddress(pubKeyBytes)
                } catch (_: Exception) { "" }
                if (minerAddress == walletAddress) blocksMined++
            }
            
            for (tx in block.transactions) {
                // Gas is charged only to the sender, so received transactions add to txReceived
                // but not to gasFees. A self-transfer increments both sent and received.
                if (tx.fromAddress == walletAddress) {
                    txSent++
                    gasFees += tx.gasFee
                }
                if (tx.toAddress == walletAddress) txReceived++
            }
        }
        
        val currentBalance = stateDb.getBalance(walletAddress)
        val inviterRewards = stateDb.getInviterRewardsEarnedTotal(walletAddress)
        val activityRewards = stateDb.getActivityRewardsEarnedTotal(walletAddress)
        val stakingShares = stateDb.getStakingShares(walletAddress)
        
        UserStats(
            walletBalance = currentBalance,
            blocksMined = blocksMined,
            transactionsSent = txSent,
            transactionsReceived = txReceived,
            gasSpent = gasFees,
            inviterRewardsEarned = inviterRewards,
            activityRewardsEarned = activityRewards,
            stakingSharesOwned = stakingShares
        )
    }

    /**
     * On-chain history for one address: mined blocks it produced,
     * its committed + pending transactions, merged newest-first.
     *
     * Claim transactions (STAKE/ACTIVE/INVITE CLAIM) sent by the address are
     * shown as inbound. When [stateDb] is given, the payout it recorded for a
     * claim is shown as the claim's amount; otherwise the tx amount is used.
     */
    suspend fun getAddressHistory(
        walletAddress: String,
        storage: BlockchainStorage,
        mempool: MempoolStorage,
        stateDb: AccountStateDatabase? = null
    ): List<TxHistoryItem> {
        // A blank address returns an empty list before any chain or mempool scan.
        if (walletAddress.isBlank()) return emptyList()
        val items = mutableListOf<TxHistoryItem>()

        // Mined blocks.
        val currentHeight = storage.getHeight()
        for (h in 0..currentHeight) {
            val block = storage.getBlockAtHeight(h) ?: continue
            val blockHash = block.blockHash()
            val ts = block.header.timestamp
            val miner = minerAddressOf(block)
            // minerAddressOf returns null for empty, "genesis" or undecodable keys, and null never
            // equals a non-blank wallet address.
            if (miner == walletAddress) {
                items += TxHistoryItem(
                    txHash = "reward:$blockHash",
                    direction = TxHistoryItem.Direction.IN,
                    kind = TxHistoryItem.Kind.BLOCK_REWARD,
                    status = TxHistoryItem.Status.CONFIRMED,
                    amount = 2_000_000L,
                    gasFee = 0L,
                    from = "network",
                    to = walletAddress,
                    counterparty = "network",
                    timestampSeconds = ts,
                    blockHeight = h,
                    blockHash = blockHash,
                    payload = blockHash,
                )
            }
            for (tx in block.transactions) {
                // A payout is looked up only when stateDb is given. Otherwise 0 is passed, and
                // toHistoryItem keeps the transaction amount.
                val claimed = stateDb?.getTxClaimPayout(tx.txHash()) ?: 0L
                tx.toHistoryItem(walletAddress, TxHistoryItem.Status.CONFIRMED, ts, h, blockHash, claimed)?.let {
                    items += it
                }
            }
        }

        // Pending user transactions (not yet in a block).
        for (tx in mempool.getAll()) {
            val rawTs = tx.timestamp
            // Normalizes pending timestamps to seconds. Values above 1_000_000_000_000 are taken
            // as milliseconds, so 1_500_000_000_000 becomes 1_500_000_000. Non-positive values
            // become 0.
            val ts = when {
                rawTs > 1_000_000_000_000L -> rawTs / 1000L   // ms → s
                rawTs > 0L -> rawTs
                else -> 0L
            }
            // Pending items carry no height or hash and use the default claim payout of 0.
            tx.toHistoryItem(walletAddress, TxHistoryItem.Status.PENDING, ts, null, null)?.let {
                items += it
            }
        }

        // Sorts newest first. For equal timestamps, a pending item's null height counts as
        // Long.MAX_VALUE, so it sorts ahead of confirmed items, and confirmed items sort by
        // descending height.
        return items.sortedWith(
            compareByDescending<TxHistoryItem> { it.timestampSeconds }
                .thenByDescending { it.blockHeight ?: Long.MAX_VALUE }
        )
    }

    /**
     * Returns the address derived from the header's hex public key, or null when there is no
     * usable key.
     */
    private fun minerAddressOf(block: Block): String? {
        val pubKeyHex = block.header.minerPublicKey
        if (pubKeyHex.isEmpty() || pubKeyHex == "genesis") return null
        return try {
            val pubKeyBytes = pubKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            AddressUtils.publicKeyToAddress(pubKeyBytes)
        } catch (_: Exception) {
            null
        }
    }

    private fun Transaction.toHistoryItem(
        walletAddress: String,
        status: TxHistoryItem.Status,
        timestampSeconds: Long,
        blockHeight: Long?,
        blockHash: String?,
        /**
         * Credit settled on-chain for this tx, from [AccountStateDatabase.getTxClaimPayout].
         * When positive, it replaces the tx amount for claim transactions.
         */
        claimPayout: Long = 0L,
    ): TxHistoryItem? {
        val isOut = fromAddress == walletAddress
        val isIn = toAddress == walletAddress
        // Transactions that neither send from nor send to the address produce no history item.
        if (!isOut && !isIn) return null

        // The decoded payload shadows the transaction's raw payload for the rest of this method. A
        // null or empty result is classified as a plain transfer.
        val payload = ContractPayload.decode(payload)
        // Heartbeats are machine keepalives: keep them out of human history.
        if (payload == "ACTIVE:HEARTBEAT" || payload == "COORD:HEARTBEAT") return null

        val kind = when (payload) {
            null, "" -> TxHistoryItem.Kind.TRANSFER
            "STAKE:SUBSCRIBE" -> TxHistoryItem.Kind.STAKE_SUBSCRIBE
            "STAKE:ACTIVATE" -> TxHistoryItem.Kind.STAKE_ACTIVATE
            "STAKE:CLAIM" -> TxHistoryItem.Kind.STAKE_CLAIM
            "ACTIVE:CLAIM" -> TxHistoryItem.Kind.ACTIVE_CLAIM
            "INVITE:CLAIM" -> TxHistoryItem.Kind.INVITE_CLAIM
            else -> TxHistoryItem.Kind.OTHER
        }
        val isClaim = kind == TxHistoryItem.Kind.STAKE_CLAIM ||
            kind == TxHistoryItem.Kind.ACTIVE_CLAIM ||
            kind == TxHistoryItem.Kind.INVITE_CLAIM

        // The order of cases matters. The claim case comes first, so a claim the caller sent shows
        // as IN even though the caller is the sender. Any other self-transfer shows as OUT.
        val direction = when {
            // A claim sent by the caller credits the caller.
            isClaim && isOut -> TxHistoryItem.Direction.IN
            isOut && !isIn -> TxHistoryItem.Direction.OUT
            isIn && !isOut -> TxHistoryItem.Direction.IN
            isOut && isIn -> TxHistoryItem.Direction.OUT // self-transfer: net outflow (gas)
            else -> TxHistoryItem.Direction.IN
        }
        // Shows the other party for one-sided transfers. For self-transfers, and for the
        // both-sides case, it falls back to toAddress, which is the caller.
        val counterparty = when {
            isOut && !isIn -> toAddress
            isIn && !isOut -> fromAddress
            else -> toAddress
        }

        val txHash = txHash()
        // A claim credited on-chain reports its payout instead of the tx amount.
        val reportedAmount = if (isClaim && claimPayout > 0L) claimPayout else amount
        return TxHistoryItem(
            txHash = txHash,
            direction = direction,
            kind = kind,
            status = status,
            amount = reportedAmount,
            gasFee = gasFee,
            from = fromAddress,
            to = toAddress,
            counterparty = counterparty,
            timestampSeconds = timestampSeconds,
            blockHeight = blockHeight,
            blockHash = blockHash,
            payload = txHash,
        )
    }
}
