/*
 * Persists a node's account and reward state in a key-value store, with account records as JSON
 * under acc_ keys and every other value as UTF-8 text (decimal numbers, 1/0 flags or
 * newline-separated address lists) under a prefix plus address or a fixed key. Most public suspend
 * methods take the mutex once around their store access and hand the work to private helpers that
 * assume it is held; isProducerBonded instead calls two locking getters in turn. Totals and lists,
 * such as staking shares, joined or parked producers and tracked addresses, are either recomputed
 * by scanning keys or kept as one text value that each change rewrites whole. applySnapshotState
 * wipes the store and rebuilds it from a snapshot, and ensureDecimalUnits rescales stored amounts
 * once, with the srmd_decimals marker keeping the two from scaling the same values twice.
 */
package protocol.sarmad.state

import java.io.File
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import protocol.sarmad.contracts.ProducerAdmissionContract
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.SarmadAmount

// Coordinator accounting values (keys: coord_heartbeat_day:, coord_earned_total:).
const val STATE_KEY_COORD_HEARTBEAT_DAY = "coord_heartbeat_day:"
/**
 * getLastCoordHeartbeatDay builds this key from a literal string rather than these constants, so
 * the literal and the constant must stay identical or the setter and getter address different
 * keys.
 */
const val STATE_KEY_COORD_EARNED_TOTAL = "coord_earned_total:"

// Stores accounts, account balances, contract balances and staking shares,
// each access guarded by a mutex.
/**
 * Database layer for node state storage.
 * Values are stored as UTF-8 decimal strings in a key-value store; every access holds the mutex.
 */
class AccountStateDatabase(
    private val store: KeyValueStore,
    private val nodeId: NodeId? = null,
    private val signer: NodeSigner? = null,
    /**
     * Mutex is not reentrant, so locked methods call the *Internal helpers; calling a public
     * method while holding the lock would suspend forever.
     *
     * Unless one is passed in, locks calls on this instance only; a caller's read then write takes the lock twice, so
     * another coroutine can write in between.
     *
     * Kotlin's Mutex is not reentrant, so no method here may call another while holding it. Each
     * call locks alone, so a get then a set are two separate critical sections.
     *
     * Each call locks only its own single get or put, so a read followed by a set is two separate
     * steps and not atomic as a pair.
     *
     * kotlinx Mutex is not reentrant, so a withLock block must never call another accessor here;
     * it would suspend forever.
     *
     * Each method locks on its own, so a caller's get followed by set is not one atomic step.
     *
     * Mutex is not reentrant, so no method may call another from inside its lock. A get followed
     * by a set takes the lock twice, so read-modify-write across two calls is not atomic.
     *
     * The kotlinx Mutex is not reentrant. The *Unlocked helpers must never call the public
     * methods, or the coroutine deadlocks. The track* read-modify-write steps rely on this lock to
     * avoid losing entries.
     *
     * Kotlin's Mutex is not reentrant, so code running under withLock must not call another
     * locking method of this class.
     */
    private val mutex: Mutex = Mutex(),
) {
    /**
     * Opens the store in a state subdirectory of dataDir, leaves nodeId and signer null and
     * creates a fresh mutex, so this instance shares its lock with no other.
     */
    constructor(dataDir: File) : this(KeyValueStore(File(dataDir, "state")))

    /**
     * ignoreUnknownKeys lets stored account JSON that carries fields AccountState lacks still
     * decode, instead of falling into the null path of getAccountInternal.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Assumes the mutex is held. A missing key and any decode failure both give null, so callers
     * cannot tell an absent account from an unreadable one.
     */
    private fun getAccountInternal(address: String): AccountState? {
        val bytes = store.get("acc_$address") ?: return null
        return try {
            json.decodeFromString<AccountState>(bytes.toString(Charsets.UTF_8))
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun getAccount(address: String): AccountState? = mutex.withLock {
        getAccountInternal(address)
    }

    /**
     * A missing or unreadable account counts as balance 0.
     */
    suspend fun getBalance(address: String): Long = mutex.withLock {
        getAccountInternal(address)?.balance ?: 0L
    }

    /**
     * Assumes the mutex is held. Replaces the whole record, so callers that change one field must
     * start from the current record, as updateBalance does with copy, to keep nonce and the other
     * fields.
     */
    private fun setAccountInternal(account: AccountState) {
        val key = "acc_${account.address}"
        val value = json.encodeToString(account).toByteArray(Charsets.UTF_8)
        store.put(key, value)
    }

    suspend fun setAccount(account: AccountState) = mutex.withLock {
        setAccountInternal(account)
    }

    /**
     * Read and write run inside one lock, so concurrent updates on this instance cannot lose each
     * other. A missing or unreadable account starts from AccountState(address). The sum is floored
     * at zero: balance 10 with delta -15 stores 0, and delta +5 stores 15.
     */
    suspend fun updateBalance(address: String, delta: Long) = mutex.withLock {
        val account = getAccountInternal(address) ?: AccountState(address)
        val newBalance = (account.balance + delta).coerceAtLeast(0L)
        setAccountInternal(account.copy(balance = newBalance))
    }

    /**
     * Absolute counterpart of updateBalance: a negative balance such as -3 is stored as 0, and the
     * other fields are kept from the existing record.
     */
    suspend fun setBalance(address: String, balance: Long) = mutex.withLock {
        val account = getAccountInternal(address) ?: AccountState(address)
        setAccountInternal(account.copy(balance = balance.coerceAtLeast(0L)))
    }

    /**
     * Stored as decimal text; missing or non-numeric text reads as 0.
     */
    suspend fun getContractBalance(contractAddress: String): Long = mutex.withLock {
        store.get("contract_balance:$contractAddress")
            ?.toString(Charsets.UTF_8)
            ?.toLongOrNull()
            ?: 0L
    }

    /**
     * Negative balances are stored as 0, so an entry written here never reads back negative.
     */
    suspend fun setContractBalance(contractAddress: String, balance: Long): Unit = mutex.withLock {
        store.put(
            "contract_balance:$contractAddress",
            balance.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Per-address shares live under staking_shares:<address>; recomputeTotalStakingSharesUnlocked
     * scans this same prefix to build the total.
     */
    suspend fun getStakingShares(address: String): Long = mutex.withLock {
        store.get("staking_shares:$address")
            ?.toString(Charsets.UTF_8)
            ?.toLongOrNull()
            ?: 0L
    }

    /**
     * Writing shares does not refresh staking_shares_total; that key is rewritten when
     * getTotalStakingSharesSubscribed, or addTotalStakingSharesSubscribed with a nonzero delta,
     * runs.
     */
    suspend fun setStakingShares(address: String, shares: Long): Unit = mutex.withLock {
        store.put(
            "staking_shares:$address",
            shares.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8)
        )
    }

    // Suspending accessors for the staking records kept per address: paid month count, last paid
    // month index, last paid time, matured flag and last claim month. Each read and write runs
    // under the shared mutex.
    suspend fun getStakingPaidMonths(address: String): Int = mutex.withLock {
        // Parsed as Int, so missing text or a value outside the Int range reads as 0.
        store.get("staking_months:$address")?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
    }

    suspend fun setStakingPaidMonths(address: String, months: Int) = mutex.withLock {
        // Negative month counts are stored as 0.
        store.put("staking_months:$address", months.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    /** Index of the most recently paid stake-month, or -1 when none paid. */
    suspend fun getLastStakingPaidMonthIndex(address: String): Long = mutex.withLock {
        // Unlike most getters here the fallback is -1, not 0; a stored -1 and a missing key read
        // the same.
        store.get("staking_last_paid_month:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
    }

    suspend fun setLastStakingPaidMonthIndex(address: String, monthIndex: Long) = mutex.withLock {
        // Stored without a floor, so -1 can be written back to mean no paid month.
        store.put("staking_last_paid_month:$address", monthIndex.toString().toByteArray(Charsets.UTF_8))
    }

    /** Network time of the last staking payment, 0 if never. */
    suspend fun getLastStakingPaidAt(address: String): Long = mutex.withLock {
        store.get("staking_last_paid_at:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setLastStakingPaidAt(address: String, networkTs: Long) = mutex.withLock {
        // Negative times are stored as 0, the same value the getter returns for never paid.
        store.put("staking_last_paid_at:$address",
            networkTs.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
    }

    /** Whether the stake of the address has matured; false when never set. */
    suspend fun isStakeMatured(address: String): Boolean = mutex.withLock {
        // Only the exact text 1 counts as matured; 0, a missing key or any other text reads false.
        store.get("staking_matured:$address")?.toString(Charsets.UTF_8) == "1"
    }

    suspend fun setStakeMatured(address: String, matured: Boolean) = mutex.withLock {
        // false is stored as the text 0 rather than by deleting the key, unlike
        // setArscBlockEpochMode.
        store.put("staking_matured:$address",
            (if (matured) "1" else "0").toByteArray(Charsets.UTF_8))
    }

    /** Index of the most recently claimed month, or -1 when nothing has been claimed. */
    suspend fun getLastStakingClaimMonth(address: String): Long = mutex.withLock {
        // Same -1 fallback as getLastStakingPaidMonthIndex; a stored value, negative or not, is
        // returned as is.
        store.get("staking_last_claim_month:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
    }

    suspend fun setLastStakingClaimMonth(address: String, monthIndex: Long) = mutex.withLock {
        // Stored as given, so -1 can be written back.
        store.put("staking_last_claim_month:$address", monthIndex.toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getMaturedStakingSharesTotal(): Long = mutex.withLock {
        // One global key, read back as stored; it is not recomputed from the per-address
        // staking_matured flags.
        store.get("staking_matured_total")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setMaturedStakingSharesTotal(total: Long): Unit = mutex.withLock {
        // Negative totals are stored as 0.
        val t = total.coerceAtLeast(0L)
        store.put("staking_matured_total", t.toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getTotalStakingSharesSubscribed(): Long = mutex.withLock {
        // Recompute from the per-address entries and refresh the cached total.
        val computed = recomputeTotalStakingSharesUnlocked()
        // Keeps staking_shares_total in step with the scan; nothing in this class reads that key
        // back, so callers always get the freshly computed sum.
        store.put("staking_shares_total", computed.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        computed
    }

    suspend fun addTotalStakingSharesSubscribed(delta: Long): Unit = mutex.withLock {
        // delta only decides whether anything happens: zero returns early, and any other value
        // runs the same rescan as getTotalStakingSharesSubscribed, so the stored total reflects
        // the per-address entries rather than the old total plus delta.
        if (delta == 0L) return@withLock
        val computed = recomputeTotalStakingSharesUnlocked()
        store.put("staking_shares_total", computed.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Assumes the mutex is held. Sums every staking_shares:<address> entry, skipping an empty
     * suffix and the suffix total; the cached total lives under staking_shares_total, which this
     * prefix does not match. Entries a=5 and b=7 give 12, and a non-numeric entry counts as 0.
     */
    private fun recomputeTotalStakingSharesUnlocked(): Long {
        var sum = 0L
        for (k in store.keys("staking_shares:")) {
            val addr = k.removePrefix("staking_shares:")
            if (addr.isEmpty() || addr == "total") continue
            val v = store.get("staking_shares:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
            sum += v
        }
        return sum
    }

    suspend fun getInviterClaimable(address: String): Long = mutex.withLock {
        // Missing or non-numeric text reads as 0.
        store.get("inviter_claimable:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setInviterClaimable(address: String, amount: Long): Unit = mutex.withLock {
        val v = amount.coerceAtLeast(0L)
        store.put("inviter_claimable:$address", v.toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getInviterClaimableUpdatedAt(address: String): Long = mutex.withLock {
        store.get("inviter_claimable_ts:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setInviterClaimableUpdatedAt(address: String, networkTs: Long): Unit = mutex.withLock {
        // The time is stored as given, without the zero floor the amount setters apply.
        store.put("inviter_claimable_ts:$address", networkTs.toString().toByteArray(Charsets.UTF_8))
    }

    /** Daily accrued amount for a given dayIndex. */
    suspend fun getInviterDailyAccrued(address: String, dayIndex: Long): Long = mutex.withLock {
        // Keyed by both address and dayIndex as inviter_daily:<address>:<dayIndex>, so each day
        // has its own entry; nothing here deletes earlier days.
        store.get("inviter_daily:$address:$dayIndex")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    // Suspending getters and setters that keep per-account inviter, activity and claim
    // values in the key-value store, each guarded by the shared mutex.
    suspend fun setInviterDailyAccrued(address: String, dayIndex: Long, amount: Long): Unit = mutex.withLock {
        // This key form must match getInviterDailyAccrued and the entries applySnapshotState and
        // ensureDecimalUnits write or rescale under the inviter_daily: prefix.
        val key = "inviter_daily:${address}:$dayIndex"
        // Negative amounts are stored as 0.
        store.put(key, amount.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getInviterRewardsEarnedTotal(address: String): Long = mutex.withLock {
        store.get("inviter_earned_total:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setInviterRewardsEarnedTotal(address: String, amount: Long): Unit = mutex.withLock {
        // Negative totals are stored as 0.
        store.put("inviter_earned_total:$address", amount.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityMinutes(address: String): Long = mutex.withLock {
        store.get("activity_minutes:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setActivityMinutes(address: String, minutes: Long): Unit = mutex.withLock {
        // Negative minute counts are stored as 0.
        store.put("activity_minutes:$address", minutes.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityLastHeartbeatTs(address: String): Long = mutex.withLock {
        store.get("activity_last_hb_ts:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setActivityLastHeartbeatTs(address: String, networkTs: Long): Unit = mutex.withLock {
        // A negative time is stored as 0, which reads the same as no heartbeat.
        store.put("activity_last_hb_ts:$address", networkTs.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityEpochStart(): Long = mutex.withLock {
        // A single global value, not per address; 0 when never set or unreadable.
        store.get("activity_epoch_start")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun setActivityEpochStart(networkTs: Long): Unit = mutex.withLock {
        store.put("activity_epoch_start", networkTs.coerceAtLeast(0).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun getActivityClaimable(address: String): Long = mutex.withLock {
        store.get("activity_claimable:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    // Per-account activity state (claimable amounts, claimable timestamps, points, points timestamps
    // and earned rewards totals), each stored as UTF-8 text in the key-value store under the mutex.
    suspend fun setActivityClaimable(address: String, amount: Long) {
        // Negative amounts are stored as 0.
        mutex.withLock {
            store.put(
                "activity_claimable:$address",
                amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    suspend fun getActivityClaimableAt(address: String): Long {
        return mutex.withLock {
            store.get("activity_claimable_at:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityClaimableAt(address: String, networkTs: Long) {
        // Negative times are stored as 0.
        mutex.withLock {
            store.put(
                "activity_claimable_at:$address",
                networkTs.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    suspend fun getActivityPoints(address: String): Long {
        return mutex.withLock {
            store.get("activity_claimable:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityPoints(address: String, points: Long) {
        mutex.withLock {
            store.put(
                "activity_claimable:$address",
                points.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    suspend fun getActivityPointsUpdatedAt(address: String): Long {
        return mutex.withLock {
            // Prefer the claimable timestamp; fall back to the points timestamp.
            store.get("activity_claimable_at:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: store.get("activity_points_ts:$address")
                    ?.toString(Charsets.UTF_8)
                    ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityPointsUpdatedAt(address: String, networkTs: Long) {
        mutex.withLock {
            // Writes only activity_points_ts, which getActivityPointsUpdatedAt consults only when
            // activity_claimable_at is missing or unreadable.
            store.put(
                "activity_points_ts:$address",
                networkTs.toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    suspend fun getActivityRewardsEarnedTotal(address: String): Long {
        return mutex.withLock {
            store.get("activity_earned_total:$address")
                ?.toString(Charsets.UTF_8)
                ?.toLongOrNull()
                ?: 0L
        }
    }

    suspend fun setActivityRewardsEarnedTotal(address: String, amount: Long) {
        // Negative totals are stored as 0.
        mutex.withLock {
            store.put(
                "activity_earned_total:$address",
                amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    // Each accessor takes the mutex before touching the store.
    suspend fun getLastMinedAt(address: String): Long = mutex.withLock {
        // decodeToString decodes UTF-8, the same text form the Charsets.UTF_8 getters use, so
        // values written in either style read back alike.
        store.get("last_mined_at:$address")?.decodeToString()?.toLongOrNull() ?: 0L
    }

    suspend fun setLastMinedAt(address: String, networkTs: Long): Unit = mutex.withLock {
        // Stored as given, unlike setLastMinedHeight, which floors at 0.
        store.put("last_mined_at:$address", networkTs.toString().encodeToByteArray())
    }

    suspend fun getLastMinedHeight(address: String): Long = mutex.withLock {
        store.get("last_mined_height:$address")?.decodeToString()?.toLongOrNull() ?: 0L
    }

    suspend fun setLastMinedHeight(address: String, height: Long): Unit = mutex.withLock {
        store.put("last_mined_height:$address", height.coerceAtLeast(0L).toString().encodeToByteArray())
    }

    suspend fun isArscBlockEpochMode(): Boolean = mutex.withLock {
        // Only the text 1 means enabled; a missing key or any other text means disabled.
        store.get("arsc_block_epoch")?.decodeToString() == "1"
    }

    suspend fun setArscBlockEpochMode(enabled: Boolean): Unit = mutex.withLock {
        // Disabling deletes the key instead of writing 0; the getter reads a deleted key as false.
        if (enabled) {
            store.put("arsc_block_epoch", "1".encodeToByteArray())
        } else {
            store.delete("arsc_block_epoch")
        }
    }

    suspend fun listProducerJoined(): List<String> = mutex.withLock {
        // The stored text goes through a set, so sorting here gives a stable, duplicate-free order
        // however the text was written.
        producerJoinedListLocked().sorted()
    }

    suspend fun getInviteeCount(address: String): Int = mutex.withLock {
        // Parsed as Int; missing or out-of-range text reads as 0.
        store.get("invitee_count:$address")?.decodeToString()?.toIntOrNull() ?: 0
    }

    suspend fun setInviteeCount(address: String, count: Int): Unit = mutex.withLock {
        store.put("invitee_count:$address", count.coerceAtLeast(0).toString().encodeToByteArray())
    }

    suspend fun getProducerBondLocked(address: String): Long = mutex.withLock {
        // A missing bond reads as 0; isProducerBonded passes this value to
        // ProducerAdmissionContract.isActiveBond.
        store.get("producer_bond:$address")?.decodeToString()?.toLongOrNull() ?: 0L
    }

    // Keeps the producer bond, unbond time, joined and parked records in the key-value store,
    // guarded by a mutex.
    private val bondKeyPrefix = "producer_bond:"
    /**
     * Both prefixes must match the literal producer_bond: and producer_unbond_at: strings used by
     * getProducerBondLocked, chainProducerAddresses and applySnapshotState.
     */
    private val unbondKeyPrefix = "producer_unbond_at:"

    suspend fun setProducerBondLocked(address: String, amount: Long) {
        // An explicit lock with unlock in finally acts like withLock: the mutex is released even
        // if store.put throws.
        mutex.lock()
        try {
            val key = "$bondKeyPrefix$address"
            // Negative bonds are stored as 0.
            store.put(key, amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        } finally {
            mutex.unlock()
        }
    }

    suspend fun getProducerUnbondAt(address: String): Long {
        mutex.lock()
        try {
            val key = "$unbondKeyPrefix$address"
            // return inside try still runs the finally block, so the lock is released on the
            // normal path as well.
            return store.get(key)?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        } finally {
            mutex.unlock()
        }
    }

    suspend fun setProducerUnbondAt(address: String, networkTs: Long) {
        mutex.lock()
        try {
            val key = "$unbondKeyPrefix$address"
            // Negative times are stored as 0, the same as the getter's missing value.
            store.put(key, networkTs.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        } finally {
            mutex.unlock()
        }
    }

    suspend fun isProducerBonded(address: String): Boolean {
        // Each getter takes the lock on its own, so bond and unbond time come from two separate
        // critical sections and a writer can change either in between; chainProducerAddresses
        // reads both under one lock instead.
        val amt = getProducerBondLocked(address)
        val unbondAt = getProducerUnbondAt(address)
        return ProducerAdmissionContract.isActiveBond(amt, unbondAt)
    }

    /**
     * Joined producers are kept as one newline-separated text value under this key, not as one key
     * per address.
     */
    private val producerJoinedKey = "producer_joined_addrs"

    /**
     * Every caller holds the mutex. Lines are trimmed and blank lines dropped, so text such as
     * "b\n a\n\n" gives {b, a}; a missing key gives an empty set.
     */
    private fun producerJoinedListLocked(): MutableSet<String> {
        val raw = store.get(producerJoinedKey)?.toString(Charsets.UTF_8).orEmpty()
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableSet()
    }

    /**
     * Drops blank entries and writes the rest sorted, one per line; an empty set is still written
     * as empty text rather than deleting the key.
     */
    private fun writeProducerJoinedListLocked(joined: MutableSet<String>) {
        val sorted = joined.filter { it.isNotBlank() }.distinct().sorted()
        store.put(producerJoinedKey, sorted.joinToString("\n").toByteArray(Charsets.UTF_8))
    }

    private val producerParkedKey = "producer_parked_addrs"

    private fun producerParkedListLocked(): MutableSet<String> {
        val raw = store.get(producerParkedKey)?.toString(Charsets.UTF_8).orEmpty()
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableSet()
    }

    /**
     * Same format as the joined list, but an empty result deletes the key; a missing key and empty
     * text both read back as an empty set.
     */
    private fun writeProducerParkedListLocked(parked: MutableSet<String>) {
        val sorted = parked.filter { it.isNotBlank() }.distinct().sorted()
        if (sorted.isEmpty()) {
            store.delete(producerParkedKey)
        } else {
            store.put(producerParkedKey, sorted.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun isProducerJoined(address: String): Boolean {
        mutex.withLock {
            // return leaves the inline withLock block, and withLock still unlocks on the way out.
            return producerJoinedListLocked().contains(address)
        }
    }

    suspend fun isProducerParked(address: String): Boolean {
        mutex.withLock {
            return producerParkedListLocked().contains(address)
        }
    }

    suspend fun setProducerJoined(address: String, joined: Boolean) {
        mutex.withLock {
            // A blank address returns before any read or write, leaving both lists unchanged.
            if (address.isBlank()) return
            val set = producerJoinedListLocked()
            // Adding an address already present or removing one that is absent still rewrites the
            // joined list.
            if (joined) set.add(address) else set.remove(address)
            writeProducerJoinedListLocked(set)
            // Any change to membership also clears the parked flag.
            val parked = producerParkedListLocked()
            // The parked list is rewritten only when the address was actually in it.
            if (parked.remove(address)) writeProducerParkedListLocked(parked)
        }
    }

    suspend fun setProducerParked(address: String, parked: Boolean) {
        mutex.withLock {
            // Parking neither checks nor changes joined membership, so an address can be parked
            // without being joined.
            if (address.isBlank()) return
            val set = producerParkedListLocked()
            if (parked) {
                set.add(address)
            } else {
                set.remove(address)
            }
            // Always rewrites, so unparking the last address deletes the key.
            writeProducerParkedListLocked(set)
        }
    }

    suspend fun getCoordPoints(address: String): Long {
        mutex.withLock {
            return store.get("coord_points:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    suspend fun setCoordPoints(address: String, points: Long) {
        mutex.withLock {
            // Negative points are stored as 0.
            store.put("coord_points:$address", points.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun getCoordPointsUpdatedAt(address: String): Long {
        mutex.withLock {
            return store.get("coord_points_ts:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    suspend fun setCoordPointsUpdatedAt(address: String, networkTs: Long) {
        mutex.withLock {
            // Stored as given, with no zero floor.
            store.put("coord_points_ts:$address", networkTs.toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun getLastCoordHeartbeatDay(address: String): Long {
        mutex.withLock {
            // -1 when missing, so a recorded day 0 is distinct from no heartbeat.
            return store.get("coord_heartbeat_day:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        }
    }

    suspend fun getLastActivityHeartbeatDay(address: String): Long {
        mutex.withLock {
            // Same -1 fallback as the coordinator heartbeat day.
            return store.get("activity_heartbeat_day:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        }
    }

    suspend fun setLastActivityHeartbeatDay(address: String, dayIndex: Long) {
        mutex.withLock {
            // Stored as given, so -1 can be written back.
            store.put("activity_heartbeat_day:$address", dayIndex.toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun replaceProducerParked(addresses: Collection<String>) {
        mutex.withLock {
            // Replaces the parked list wholesale without checking joined membership; an empty or
            // all-blank collection deletes the key.
            writeProducerParkedListLocked(addresses.filter { it.isNotBlank() }.toMutableSet())
        }
    }

    /** Sorted non-parked joined producers; when admission is required at [chainHeight], only those with an active bond. */
    suspend fun chainProducerAddresses(chainHeight: Long): List<String> {
        // Both lists and every bond entry are read under one lock, so the result reflects one
        // consistent state of this instance.
        mutex.withLock {
            val parked = producerParkedListLocked()
            val joined = producerJoinedListLocked()
            // When admission is not required at this height, parking alone decides: joined {c, a,
            // b} with parked {b} gives [a, c].
            if (!ProtocolConstants.producerAdmissionRequired(chainHeight)) {
                return joined.filter { it !in parked }.sorted()
            }
            return joined.filter { addr ->
                if (addr in parked) return@filter false
                // Reads the bond keys directly, since calling getProducerBondLocked or
                // getProducerUnbondAt here would wait on the mutex this block already holds;
                // missing entries read as 0.
                val bond = store.get("producer_bond:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
                val unbond = store.get("producer_unbond_at:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
                ProducerAdmissionContract.isActiveBond(bond, unbond)
            }.sorted()
        }
    }

    /** Set last coordinator heartbeat day for account. */
    suspend fun setLastCoordHeartbeatDay(address: String, dayIndex: Long) {
        mutex.withLock {
            // Stored as given; this is the same key getLastCoordHeartbeatDay reads through its
            // literal prefix.
            store.put(STATE_KEY_COORD_HEARTBEAT_DAY + address, dayIndex.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get coordinator earned total. Returns 0 if missing or unreadable. */
    suspend fun getCoordRewardsEarnedTotal(address: String): Long {
        mutex.withLock {
            return store.get(STATE_KEY_COORD_EARNED_TOTAL + address)?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    /** Set coordinator earned total; negative amounts are stored as 0. */
    suspend fun setCoordRewardsEarnedTotal(address: String, amount: Long) {
        mutex.withLock {
            store.put(STATE_KEY_COORD_EARNED_TOTAL + address, amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get staking claimed total. Returns 0 if missing or unreadable. */
    suspend fun getStakingClaimedTotal(address: String): Long {
        mutex.withLock {
            return store.get("staking_claimed_total:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    /** Set staking claimed total; negative amounts are stored as 0. */
    suspend fun setStakingClaimedTotal(address: String, amount: Long) {
        mutex.withLock {
            store.put("staking_claimed_total:$address", amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get staking reward period. Returns -1 if none is recorded or the value is unreadable. */
    suspend fun getStakingRewardPeriod(address: String): Long {
        mutex.withLock {
            return store.get("staking_reward_period:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        }
    }

    /** Set staking reward period (stored as given). */
    suspend fun setStakingRewardPeriod(address: String, period: Long) {
        mutex.withLock {
            store.put("staking_reward_period:$address", period.toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get claimable staking reward. Returns 0 if missing or unreadable. */
    suspend fun getStakingRewardClaimable(address: String): Long {
        mutex.withLock {
            return store.get("staking_reward_claimable:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    /** Set claimable staking reward; negative amounts are stored as 0. */
    suspend fun setStakingRewardClaimable(address: String, amount: Long) {
        mutex.withLock {
            store.put("staking_reward_claimable:$address", amount.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    /** Get the time at which the staking reward becomes claimable. Returns 0 if missing or unreadable. */
    suspend fun getStakingRewardClaimableAt(address: String): Long {
        mutex.withLock {
            // Reads the same key that putStakingRewardClaimableAtUnlocked writes through
            // KEY_STAKING_REWARD_CLAIMABLE_AT_PREFIX.
            return store.get("staking_reward_claimable_at:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    // Staking reward, reward address tracking and transaction payout storage
    // members, each guarded by the database mutex.
    private fun putStakingRewardClaimableAtUnlocked(address: String, networkTs: Long) {
        // Negative times are stored as 0. StandardCharsets.UTF_8 and Charsets.UTF_8 give the same
        // bytes, so this pairs with the Charsets-based getter.
        store.put(KEY_STAKING_REWARD_CLAIMABLE_AT_PREFIX + address, networkTs.coerceAtLeast(0L).toString().toByteArray(StandardCharsets.UTF_8))
    }

    private fun getLastMaterializedStakingPeriodUnlocked(): Long {
        // A missing key and unreadable text both give -1; this is one global period, not per
        // address.
        val raw = store.get(KEY_STAKING_REWARD_GLOBAL_PERIOD) ?: return -1L
        return raw.toString(StandardCharsets.UTF_8).toLongOrNull() ?: -1L
    }

    private fun setLastMaterializedStakingPeriodUnlocked(period: Long) {
        // Stored as given, including -1.
        store.put(KEY_STAKING_REWARD_GLOBAL_PERIOD, period.toString().toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Assumes the mutex is held. Lines are trimmed and blanks dropped, and a missing key gives an
     * empty set.
     */
    private fun getTrackedStakingAddressesUnlocked(): Set<String> {
        val raw = store.get(KEY_STAKING_TRACKED_ADDRS) ?: return emptySet()
        return raw.toString(StandardCharsets.UTF_8)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun trackStakingAddressUnlocked(address: String) {
        // Read-modify-write of the whole list; the caller's lock keeps a concurrent track call
        // from overwriting this one's addition.
        val set = getTrackedStakingAddressesUnlocked().toMutableSet()
        // An address already tracked returns without writing.
        if (!set.add(address)) return
        // Written sorted, so the stored order does not depend on the order addresses were added.
        store.put(KEY_STAKING_TRACKED_ADDRS, set.sorted().joinToString("\n").toByteArray(StandardCharsets.UTF_8))
    }

    private fun getTrackedRewardAddressesUnlocked(): Set<String> {
        val raw = store.get(KEY_REWARD_TRACKED_ADDRS) ?: return emptySet()
        return raw.toString(StandardCharsets.UTF_8)
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun trackRewardAddressUnlocked(address: String) {
        val set = getTrackedRewardAddressesUnlocked().toMutableSet()
        if (!set.add(address)) return
        // Unlike the staking list this one is written unsorted, in the set's iteration order:
        // existing entries in stored order, then the new address.
        store.put(KEY_REWARD_TRACKED_ADDRS, set.joinToString("\n").toByteArray(StandardCharsets.UTF_8))
    }


    private fun setTxClaimPayoutUnlocked(txHash: String, amount: Long) {
        // A blank hash or a non-positive amount is ignored, so getTxClaimPayout returns 0 for it,
        // as for a hash never recorded; a later call with the same hash overwrites the earlier
        // amount.
        if (txHash.isBlank() || amount <= 0L) return
        store.put(KEY_TX_PAYOUT_PREFIX + txHash, amount.toString().toByteArray(StandardCharsets.UTF_8))
    }

    suspend fun setStakingRewardClaimableAt(address: String, networkTs: Long) = mutex.withLock {
        putStakingRewardClaimableAtUnlocked(address, networkTs)
    }

    suspend fun getLastMaterializedStakingPeriod(): Long = mutex.withLock {
        getLastMaterializedStakingPeriodUnlocked()
    }

    suspend fun setLastMaterializedStakingPeriod(period: Long) = mutex.withLock {
        setLastMaterializedStakingPeriodUnlocked(period)
    }

    /**
     * The set is built from a fresh read, so callers can keep it after the lock is released.
     */
    suspend fun getTrackedStakingAddresses(): Set<String> = mutex.withLock {
        getTrackedStakingAddressesUnlocked()
    }

    /**
     * The whole read, add and write runs in one critical section.
     */
    suspend fun trackStakingAddress(address: String) = mutex.withLock {
        trackStakingAddressUnlocked(address)
    }

    suspend fun getTrackedRewardAddresses(): Set<String> = mutex.withLock {
        getTrackedRewardAddressesUnlocked()
    }

    suspend fun trackRewardAddress(address: String) = mutex.withLock {
        trackRewardAddressUnlocked(address)
    }

    suspend fun setTxClaimPayout(txHash: String, amount: Long) = mutex.withLock {
        setTxClaimPayoutUnlocked(txHash, amount)
    }

    /**
     * These key strings are also spelled out as literals in getTxClaimPayout, getTotalCoordPoints
     * and applySnapshotState, so each pair must stay identical.
     */
    companion object {
        private const val KEY_STAKING_REWARD_CLAIMABLE_AT_PREFIX = "staking_reward_claimable_at:"
        private const val KEY_STAKING_TRACKED_ADDRS = "staking_tracked_addrs"
        private const val KEY_STAKING_REWARD_GLOBAL_PERIOD = "staking_reward_global_period"
        private const val KEY_REWARD_TRACKED_ADDRS = "reward_tracked_addrs"
        private const val KEY_TX_PAYOUT_PREFIX = "tx_claim_payout:"
    }

    // The code below reads and writes account, staking, activity, coordinator and producer
    // state through the key-value store, guarded by a mutex, using these helpers.

    // Scales a snapshot amount to 6-decimal units, e.g. 5 at scale 1_000_000 gives 5_000_000.
    private fun scaled(scale: Long, value: Long): Long = value * scale

    // One decimal-text entry per address under prefix. Amounts (scaleValues) are scaled and
    // stored as 0 when negative; times, days and periods are stored as given.
    private fun putLongMap(database: AccountStateDatabase, scale: Long, prefix: String, values: Map<String, Long>, scaleValues: Boolean) {
        // Writes through database.store and takes no lock itself; every caller passes this from
        // inside withLock.
        values.forEach { (address, value) ->
            val stored = if (scaleValues) scaled(scale, value).coerceAtLeast(0L) else value
            database.store.put(prefix + address, stored.toString().toByteArray(Charsets.UTF_8))
        }
    }

    private fun putIntMap(database: AccountStateDatabase, prefix: String, values: Map<String, Int>) {
        // Values are written as given, with no scaling or zero floor.
        values.forEach { (address, value) ->
            database.store.put(prefix + address, value.toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun getTxClaimPayout(txHash: String): Long = mutex.withLock {
        // Unknown hashes, and those setTxClaimPayoutUnlocked skipped, read as 0.
        store.get("tx_claim_payout:$txHash")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
    }

    suspend fun getTotalCoordPoints(): Long = mutex.withLock {
        // Only addresses in the tracked reward list are summed, so coord_points for untracked
        // addresses do not count: tracked a=3 and b=4 plus untracked c=10 give 7.
        val addrs = store.get("reward_tracked_addrs")?.toString(Charsets.UTF_8).orEmpty()
        addrs.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .fold(0L) { acc, addr ->
                acc + (store.get("coord_points:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L)
            }
    }

    suspend fun getAllAccountAddresses(): List<String> = mutex.withLock {
        // Lists every acc_ key without decoding it, so addresses whose record is unreadable are
        // included too; order follows store.keys.
        store.keys("acc_").map { it.removePrefix("acc_") }
    }

    suspend fun applySnapshotState(snap: ChainSnapshotState, sourceDecimals: Int = 0): Unit = mutex.withLock {
        // Clearing first removes any key the snapshot does not carry, including
        // chain_applied_height, so getAppliedChainHeight returns -1 until it is set again.
        store.clear()
        // Snapshots with fewer than 6 decimals are scaled up by 1_000_000.
        val scale = if (sourceDecimals < SarmadAmount.DECIMALS) SarmadAmount.UNITS else 1L
        // Accounts with a blank address are dropped; the balance is scaled then floored at 0 and
        // the nonce floored at 0. AccountState is built by position, so this argument order must
        // match its constructor.
        snap.accounts
            .filter { it.address.isNotBlank() }
            .forEach { account ->
                setAccountInternal(
                    AccountState(
                        account.address,
                        scaled(scale, account.balance).coerceAtLeast(0L),
                        account.nonce.coerceAtLeast(0L),
                        account.publicKeyHex,
                        account.inviterAddress
                    )
                )
            }
        // Contract balances are scaled but written without a zero floor.
        snap.contractBalances.forEach { (contractAddress, balance) ->
            store.put("contract_balance:$contractAddress", scaled(scale, balance).toString().toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "staking_shares:", snap.stakingShares, true)
        // Sums the same scaled, floored values putLongMap writes, so it equals what
        // recomputeTotalStakingSharesUnlocked would return: shares 2 and 3 at scale 10 give 50.
        store.put(
            "staking_shares_total",
            snap.stakingShares.values.fold(0L) { acc, value -> acc + scaled(scale, value).coerceAtLeast(0L) }
                .toString().toByteArray(Charsets.UTF_8)
        )
        // Paid month counts are counts, not amounts, so they are written unscaled.
        putIntMap(this, "staking_months:", snap.stakingPaidMonths)
        putLongMap(this, scale, "staking_last_paid_month:", snap.lastStakingPaidMonth, false)
        // true becomes 1 and false 0, the forms isStakeMatured reads.
        snap.stakeMatured.forEach { (address, value) ->
            store.put("staking_matured:$address", if (value) "1".toByteArray(Charsets.UTF_8) else "0".toByteArray(Charsets.UTF_8))
        }
        // The matured total is floored before scaling, while the per-address maps scale first; for
        // in-range values both orders give the same result.
        store.put(
            "staking_matured_total",
            scaled(scale, snap.maturedStakingSharesTotal.coerceAtLeast(0L)).toString().toByteArray(Charsets.UTF_8)
        )
        putLongMap(this, scale, "staking_last_claim_month:", snap.lastStakingClaimMonth, false)
        putLongMap(this, scale, "staking_claimed_total:", snap.stakingClaimedTotal, true)
        putLongMap(this, scale, "staking_reward_period:", snap.stakingRewardPeriod, false)
        putLongMap(this, scale, "staking_reward_claimable:", snap.stakingRewardClaimable, true)
        putLongMap(this, scale, "staking_reward_claimable_at:", snap.stakingRewardClaimableAt, false)
        // Written even when it is -1, so getLastMaterializedStakingPeriod returns the snapshot
        // value unchanged.
        store.put("staking_reward_global_period", snap.lastMaterializedStakingPeriod.toString().toByteArray(Charsets.UTF_8))
        // An empty tracked list writes no key, which reads back as an empty set.
        if (snap.trackedStakingAddresses.isNotEmpty()) {
            store.put("staking_tracked_addrs", snap.trackedStakingAddresses.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "activity_claimable:", snap.activityPoints, true)
        putLongMap(this, scale, "activity_points_ts:", snap.activityPointsUpdatedAt, false)
        putLongMap(this, scale, "activity_earned_total:", snap.activityRewardsEarnedTotal, true)
        putLongMap(this, scale, "activity_heartbeat_day:", snap.lastActivityHeartbeatDay, false)
        putLongMap(this, scale, "activity_minutes:", snap.activityMinutes, false)
        putLongMap(this, scale, "activity_last_hb_ts:", snap.activityLastHeartbeatTs, false)
        // Stored as given, without the zero floor setActivityEpochStart applies.
        store.put("activity_epoch_start", snap.activityEpochStart.toString().toByteArray(Charsets.UTF_8))
        putLongMap(this, scale, "activity_claimable:", snap.activityClaimable, true)
        putLongMap(this, scale, "activity_claimable_at:", snap.activityClaimableAt, false)
        putLongMap(this, scale, "coord_points:", snap.coordPoints, true)
        putLongMap(this, scale, "coord_points_ts:", snap.coordPointsUpdatedAt, false)
        putLongMap(this, scale, "coord_heartbeat_day:", snap.lastCoordHeartbeatDay, false)
        putLongMap(this, scale, "coord_earned_total:", snap.coordRewardsEarnedTotal, true)
        putLongMap(this, scale, "last_mined_at:", snap.lastMinedAt, false)
        putLongMap(this, scale, "last_mined_height:", snap.lastMinedHeight, false)
        // Only true is written; the store was just cleared, so false leaves the key absent, which
        // reads as disabled.
        if (snap.arscBlockEpoch) {
            store.put("arsc_block_epoch", "1".toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "inviter_claimable:", snap.inviterClaimable, true)
        putLongMap(this, scale, "inviter_claimable_ts:", snap.inviterClaimableUpdatedAt, false)
        // Snapshot keys are appended as is, so they must already be in address:dayIndex form for
        // getInviterDailyAccrued to find them.
        snap.inviterDailyAccrued.forEach { (key, value) ->
            store.put("inviter_daily:$key", scaled(scale, value).toString().toByteArray(Charsets.UTF_8))
        }
        putLongMap(this, scale, "inviter_earned_total:", snap.inviterRewardsEarnedTotal, true)
        putIntMap(this, "invitee_count:", snap.inviteeCount)
        // Bonds are scaled like other amounts, while unbond times are stored unscaled.
        putLongMap(this, scale, "producer_bond:", snap.producerBondLocked, true)
        putLongMap(this, scale, "producer_unbond_at:", snap.producerUnbondAt, false)
        if (snap.producerJoined.isNotEmpty()) {
            // Blank and duplicate addresses are removed and the rest sorted, the same form
            // writeProducerJoinedListLocked produces.
            val joined = snap.producerJoined.filter { it.isNotBlank() }.distinct().sorted()
            store.put("producer_joined_addrs", joined.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        if (snap.producerParked.isNotEmpty()) {
            val parked = snap.producerParked.filter { it.isNotBlank() }.distinct().sorted()
            store.put("producer_parked_addrs", parked.joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        // Without invitee counts in the snapshot, derive them from the accounts' inviters.
        if (snap.inviteeCount.isEmpty()) {
            // Accounts A and B invited by X plus C with no inviter give X=2, written under
            // invitee_count: like snapshot counts.
            val inviteeCounts = mutableMapOf<String, Int>()
            snap.accounts.forEach { account ->
                val inviter = account.inviterAddress ?: return@forEach
                inviteeCounts[inviter] = (inviteeCounts[inviter] ?: 0) + 1
            }
            putIntMap(this, "invitee_count:", inviteeCounts)
        }
        if (snap.trackedRewardAddresses.isNotEmpty()) {
            // Sorted on write, though trackRewardAddressUnlocked later appends without sorting.
            store.put("reward_tracked_addrs", snap.trackedRewardAddresses.sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
        }
        // Records decimals as 6 after the rebuild; while that is at least SarmadAmount.DECIMALS,
        // ensureDecimalUnits returns at once instead of scaling the snapshot values a second time.
        store.put("srmd_decimals", "6".toByteArray(Charsets.UTF_8))
    }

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

    suspend fun reset() = mutex.withLock {
        // Clears every key, including srmd_decimals and chain_applied_height, so srmdDecimals then
        // returns 0 and getAppliedChainHeight returns -1.
        store.clear()
    }

    suspend fun getAppliedChainHeight(): Long = mutex.withLock {
        // setAppliedChainHeight floors at 0, so -1 only appears for a missing or unreadable key.
        store.get("chain_applied_height")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
    }

    suspend fun setAppliedChainHeight(height: Long) {
        mutex.withLock {
            // Kotlin's String.toByteArray() defaults to UTF-8, matching the charset the getter
            // decodes with.
            store.put("chain_applied_height", height.coerceAtLeast(0L).toString().toByteArray())
        }
    }

    suspend fun srmdDecimals(): Int = mutex.withLock {
        // 0 when the marker is missing, which ensureDecimalUnits treats as needing a rescale.
        store.get("srmd_decimals")?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
    }

    // Rescales stored amounts to 6-decimal units once, then records the new decimals.
    suspend fun ensureDecimalUnits() {
        mutex.withLock {
            val version = store.get("srmd_decimals")?.toString(Charsets.UTF_8)?.toIntOrNull() ?: 0
            // The whole pass runs under one lock, and once the marker reaches
            // SarmadAmount.DECIMALS it returns without changes, so running it again after a
            // completed pass does not multiply amounts twice.
            if (version >= SarmadAmount.DECIMALS) return
            val accountKeys = store.keys("acc_")
            accountKeys.forEach { key ->
                val address = key.removePrefix("acc_")
                // An account whose record cannot be decoded is skipped and left as stored; a
                // balance of 5 becomes 5 × SarmadAmount.UNITS.
                val acc = getAccountInternal(address) ?: return@forEach
                setAccountInternal(acc.copy(balance = acc.balance * SarmadAmount.UNITS))
            }
            // Only these amount prefixes are rescaled. Time keys such as
            // staking_reward_claimable_at:, activity_claimable_at: and inviter_claimable_ts: do
            // not match, since an underscore rather than a colon follows the shared stem, and
            // inviter_daily: entries keep their address:dayIndex suffix when the key is rebuilt.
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
                    // An empty suffix or the suffix total is skipped, the same rule
                    // recomputeTotalStakingSharesUnlocked uses.
                    if (address.isEmpty()) return@forEach
                    if (address == "total") return@forEach
                    val entryKey = prefix + address
                    val current = store.get(entryKey)?.toString(Charsets.UTF_8)?.toLongOrNull()
                    // Non-numeric values are left untouched rather than reset.
                    if (current != null) {
                        store.put(entryKey, (current * SarmadAmount.UNITS).toString().toByteArray())
                    }
                }
            }
            // The matured total is a single key outside the prefixes above, so it is scaled
            // separately; a missing or unreadable value stays as it is.
            val matured = store.get("staking_matured_total")?.toString(Charsets.UTF_8)?.toLongOrNull()
            if (matured != null) {
                store.put("staking_matured_total", (matured * SarmadAmount.UNITS).toString().toByteArray())
            }
            // Rebuilt after the per-address entries were scaled, so it sums the new values: shares
            // 2 and 3 give 5 × SarmadAmount.UNITS.
            val sharesKeys = store.keys("staking_shares:")
            var sharesTotal = 0L
            sharesKeys.forEach { key ->
                val address = key.removePrefix("staking_shares:")
                if (address.isEmpty() || address == "total") return@forEach
                sharesTotal += store.get("staking_shares:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
            }
            store.put("staking_shares_total", sharesTotal.toString().toByteArray())
            // Written last, after every amount has been rescaled.
            store.put("srmd_decimals", "6".toByteArray())
        }
    }

    suspend fun markDecimalUnits() {
        mutex.withLock {
            // Sets the marker without touching any amount, for a store whose values are already in
            // the new units; a later ensureDecimalUnits then returns immediately.
            store.put("srmd_decimals", "6".toByteArray())
        }
    }

    private data class ActivityState(val earned: Long, val claimable: Long)
    private data class CoordState(val points: Long, val earned: Long)
    private data class InviterState(val earned: Long, val claimable: Long)
}
