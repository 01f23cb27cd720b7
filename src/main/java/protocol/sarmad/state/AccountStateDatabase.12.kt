package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountStateDatabase(
    private val mutex: Mutex,
    private val store: KeyValueStore,
) {
    data class GlobalState(
        val staking: Map<String, Long>,
        val contractBalances: Map<String, Long>,
        val contractStaking: Map<String, Long>,
        val daoTotalSupply: Map<String, Long>,
        val nodeStaking: Map<String, Long>,
        val nodeClaimable: Map<String, Long>,
        val nodeActive: Map<String, Int>,
    )

    data class ContractSnapshot(
        val id: String,
        val scheduleId: String,
        val payloadBase64: String,
        val contractAddress: String?,
        val creator: String,
        val status: String,
        val shards: Int,
        val minStake: Long,
        val distributed: Long,
        val maxSupply: Long,
        val vestingTotal: Long,
        val creatorRewards: Long,
        val activityBudgetTotal: Long,
        val activityTotal: Long,
        val allocations: Map<String, Long>,
        val staking: Map<String, Long>,
        val contractBalances: Map<String, Long>,
        val daoTotalSupply: Long,
        val nodeStaking: Map<String, Long>,
        val nodeClaimable: Map<String, Long>,
        val nodeActive: Map<String, Int>,
        val yield: Long,
        val lastAccrual: Long?,
        val conditions: List<String>,
        val conditionsMet: Boolean,
    )

    data class StakeSnapshot(
        val address: String,
        val shares: Long,
        val claim: Long,
        val matured: Long,
    )

    data class StateSnapshot(
        val accounts: Map<String, AccountRecord>,
        val chainAppliedHeight: Long,
        val srmdDecimals: Int,
        val totalSupply: Long,
        val circulatingSupply: Long,
        val bridgeCaps: List<BridgeCapState>,
        val bridgeExposureTotalUsd: Long,
        val perAssetExposureUsd: Map<String, Long>,
        val epochCaps: List<BridgeCapState>,
        val epochExposureTotalUsd: Long,
        val epochExposureUsd: Map<String, Long>,
        val ghostClaimMissCount: Long,
        val bridgeVars: Map<String, String>,
        val wallets: List<WalletRecord>,
        val walletAccounts: Map<String, WalletAccount>,
        val balanceSnapshots: Map<String, List<BridgeBalanceSnapshot>>,
        val globalState: GlobalState,
        val staking: StakingSnapshot,
        val protocolAdmins: List<String>,
        val protocolAdmin: String?,
        val treasuryAddress: String?,
        val chainId: String?,
        val networkMagic: String?,
        val ruleActivationHeights: Map<String, Long>,
        val contracts: List<ContractSnapshot>,
        val pushConfigs: List<PushSubscriptionConfig>,
    )

    /**
     * Clears every key, including the decimals marker and the applied height. Afterwards the
     * height reads -1 and the decimals read 0.
     */
    suspend fun reset() = mutex.withLock {
        store.clear()
    }

    /**
     * Returns -1 when the height is missing or not a number, so callers can tell that no block has
     * been applied yet.
     */
    suspend fun getAppliedChainHeight(): Long = mutex.withLock {
        val value = store.get("chain_applied_height")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        value
    }

    suspend fun setAppliedChainHeight(height: Long) {
        mutex.withLock {
            // Negative heights are stored as 0, so -1 is only ever returned when nothing is
            // stored.
            store.put("chain_applied_height", height.coerceAtLeast(0L).toString().toByteArray())
        }
    }

    suspend fun srmdDecimals(): Int = mutex.withLock {
        store.get("srmd_decimals")?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
    }

    // Rescales stored amounts to 6-decimal units once, then records the new decimals.
    suspend fun ensureDecimalUnits() {
        mutex.withLock {
            val version = store.get("srmd_decimals")?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
            // Stores already at 6 or more decimals are left alone, so calling this again never
            // multiplies amounts a second time. The return also releases the lock.
            if (version >= 6) return
            val accountKeys = store.keys("acc_")
            accountKeys.forEach { key ->
                val address = key.removePrefix("acc_")
                val acc = getAccountInternal(address) ?: return@forEach
                // Scales a whole-unit balance to 6-decimal units, e.g. 5 becomes 5_000_000.
                setAccountInternal(acc.copy(balance = acc.balance * 1_000_000L))
            }
            listOf(
                "contract_balance:",
                "staking_shares:",
                "staking_claimed_total:",
                "staking_reward_claimable:",
                "activity_earned_total:",
                "activity_claimable:",
                "coord_points:",
                "coord_earned_total:",
                "inviter_claimable:",
                "inviter_earned_total:",
                "inviter_daily:",
            ).forEach { prefix ->
                store.keys(prefix).forEach { key ->
                    val address = key.removePrefix(prefix)
                    if (address.isEmpty()) return@forEach
                    // Aggregate entries stored under the "total" suffix are skipped. The shares
                    // total is rebuilt below from the rescaled per-address values.
                    if (address == "total") return@forEach
                    val entryKey = prefix + address
                    val current = store.get(entryKey)?.toString(Charsets.UTF_8)?.toLongOrNull()
                    if (current != null) {
                        store.put(entryKey, (current * 1_000_000L).toString().toByteArray())
                    }
                }
            }
            val matured = store.get("staking_matured_total")?.toString(Charsets.UTF_8)?.toLongOrNull()
            if (matured != null) {
                store.put("staking_matured_total", (matured * 1_000_000L).toString().toByteArray())
            }
            // This runs after the shares were rescaled, so the sum is already in 6-decimal units,
            // e.g. 2_000_000 + 3_000_000 gives 5_000_000.
            val sharesKeys = store.keys("staking_shares:")
            var sharesTotal = 0L
            sharesKeys.forEach { key ->
                val address = key.removePrefix("staking_shares:")
                if (address.isEmpty() || address == "total") return@forEach
                sharesTotal += store.get("staking_shares:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
            }
            store.put("staking_shares_total", sharesTotal.toString().toByteArray())
            // The marker is written only after all rescaling is done.
            store.put("srmd_decimals", "6".toByteArray())
        }
    }

    /**
     * Records 6 decimals without rescaling anything, so a later ensureDecimalUnits leaves the
     * stored amounts as they are.
     */
    suspend fun markDecimalUnits() {
        mutex.withLock {
            store.put("srmd_decimals", "6".toByteArray())
        }
    }

    private data class ActivityState(val earned: Long, val claimable: Long)
    private data class CoordState(val points: Long, val earned: Long)
    private data class InviterState(val earned: Long, val claimable: Long)
}
