package protocol.sarmad.state

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Stores accounts, account balances, contract balances and staking shares,
// each access guarded by a mutex.
class AccountStateDatabase(dataDir: File) {
    /**
     * Mutex is not reentrant, so locked methods call the *Internal helpers; calling a public
     * method while holding the lock would suspend forever.
     */
    private val mutex = Mutex()
    private val store = KeyValueStore(File(dataDir, "state"))

    private val json = Json { ignoreUnknownKeys = true }

    private fun getAccountInternal(address: String): AccountState? {
        val bytes = store.get("acc_$address") ?: return null
        return try {
            json.decodeFromString<AccountState>(bytes.toString(Charsets.UTF_8))
        } catch (e: Throwable) {
            // Undecodable bytes read as no account, so updateBalance and setBalance replace such a
            // record with a fresh AccountState.
            null
        }
    }

    suspend fun getAccount(address: String): AccountState? = mutex.withLock {
        getAccountInternal(address)
    }

    suspend fun getBalance(address: String): Long = mutex.withLock {
        getAccountInternal(address)?.balance ?: 0L
    }

    private fun setAccountInternal(account: AccountState) {
        val key = "acc_${account.address}"
        val value = json.encodeToString(account).toByteArray(Charsets.UTF_8)
        store.put(key, value)
    }

    suspend fun setAccount(account: AccountState) = mutex.withLock {
        setAccountInternal(account)
    }

    /**
     * Read and write share one lock, so concurrent deltas are not lost.
     */
    suspend fun updateBalance(address: String, delta: Long) = mutex.withLock {
        val account = getAccountInternal(address) ?: AccountState(address)
        // Balance floors at 0: 5 + (-8) stores 0, not -3. A sum past Long.MAX_VALUE wraps negative
        // and also stores 0.
        val newBalance = (account.balance + delta).coerceAtLeast(0L)
        setAccountInternal(account.copy(balance = newBalance))
    }

    suspend fun setBalance(address: String, balance: Long) = mutex.withLock {
        val account = getAccountInternal(address) ?: AccountState(address)
        setAccountInternal(account.copy(balance = balance.coerceAtLeast(0L)))
    }

    suspend fun getContractBalance(contractAddress: String): Long = mutex.withLock {
        // Stored as decimal text; missing or unparsable values read as 0.
        store.get("contract_balance:$contractAddress")
            ?.toString(Charsets.UTF_8)
            ?.toLongOrNull()
            ?: 0L
    }

    suspend fun setContractBalance(contractAddress: String, balance: Long): Unit = mutex.withLock {
        store.put(
            "contract_balance:$contractAddress",
            balance.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8)
        )
    }

    suspend fun getStakingShares(address: String): Long = mutex.withLock {
        store.get("staking_shares:$address")
            ?.toString(Charsets.UTF_8)
            ?.toLongOrNull()
            ?: 0L
    }

    suspend fun setStakingShares(address: String, shares: Long): Unit = mutex.withLock {
        store.put(
            "staking_shares:$address",
            shares.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8)
        )
    }
}
