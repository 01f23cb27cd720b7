/*
 * Applies blocks through StateProcessor to an AccountStateDatabase in a temporary folder, then
 * checks balances, staking shares and the staking contract balance. The first test expects a
 * transfer to cost the amount plus 0.1% gas and a subscription to move funds into the staking
 * contract. The second expects failing transactions to be reported through onRejectedTx with their
 * hash and kind, and to change nothing.
 */
package protocol.sarmad.state

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import protocol.sarmad.childOf
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.GenesisBlock
import protocol.sarmad.wallet.Wallet

class StateProcessorTest {
    @get:Rule val tmp = TemporaryFolder()

    private val staking = "SRMD1STAKINGREWARD0000000000000000000"
    private val to = AddressUtils.publicKeyToAddress(byteArrayOf(1))
    private val genesis = GenesisBlock.createWithTimestamp(0L)

    companion object {
        val wallet: Wallet by lazy { Wallet().createNew().first }
    }

    @Test
    fun blockAppliesTransferAndStakeSubscribe() = runBlocking {
        val db = AccountStateDatabase(tmp.root)
        val from = wallet.getAddress()
        db.setBalance(from, 100_000_000L)
        val transfer = wallet.createSignedTransaction(to, 10_000_000L) // gas 0.1% = 10,000
        val subscribe = wallet.createStakingSubscribe(3_000_000L)

        StateProcessor(db).applyBlock(childOf(genesis, listOf(transfer, subscribe)), 1)

        // 100,000,000 − (10,000,000 + 10,000 gas) − 3,000,000 = 86,990,000.
        assertEquals(100_000_000L - 10_010_000L - 3_000_000L, db.getBalance(from))
        assertEquals(10_000_000L, db.getBalance(to))
        assertEquals(3_000_000L, db.getStakingShares(from))
        assertEquals(3_000_000L + 1_000_000L, db.getContractBalance(staking)) // subscription + block share
    }

    @Test
    fun overspendAndSameMonthResubscribeAreRejected() = runBlocking {
        val db = AccountStateDatabase(tmp.root)
        val from = wallet.getAddress()
        db.setBalance(from, 6_000_000L)
        val overspend = wallet.createSignedTransaction(to, 6_000_000L) // plus 6,000 gas
        val first = wallet.createStakingSubscribe(3_000_000L)
        // Shifting the timestamp by 1 keeps the two subscriptions from being identical, so the
        // rejected one can be told apart by its hash.
        val again = wallet.createStakingSubscribe(3_000_000L).copy(timestamp = first.timestamp + 1)
        val rejected = mutableListOf<Pair<String, String>>()

        StateProcessor(db, onRejectedTx = { hash, op -> rejected += hash to op })
            .applyBlock(childOf(genesis, listOf(overspend, first, again)), 1)

        // Starting from 6,000,000, the transfer needs 6,006,000 and is rejected. first then leaves
        // 3,000,000, and again is a second subscription in the same month, so it is rejected too.
        assertEquals(listOf(overspend.txHash() to "transfer", again.txHash() to "STAKE:SUBSCRIBE"), rejected)
        assertEquals(3_000_000L, db.getBalance(from))
        assertEquals(0L, db.getBalance(to))
        assertEquals(3_000_000L, db.getStakingShares(from))
    }
}
