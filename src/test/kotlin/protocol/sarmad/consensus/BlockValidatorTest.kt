/*
 * Checks that BlockValidator, given the genesis block as tip, accepts a signed child and names the
 * rule that each altered child breaks. All cases reuse one signed transaction and compare only the
 * leading words of the reason.
 */
package protocol.sarmad.consensus

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import protocol.sarmad.childOf
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.GenesisBlock
import protocol.sarmad.wallet.Wallet

class BlockValidatorTest {
    private val tip = GenesisBlock.createWithTimestamp(1_000L)

    companion object {
        // Shared by both tests and built on first use. It sends 5,000 from a fresh wallet to the
        // address made from the one-byte key 1.
        val tx by lazy { Wallet().createNew().first.createSignedTransaction(AddressUtils.publicKeyToAddress(byteArrayOf(1)), 5_000L) }
    }

    @Test
    fun acceptsSignedChildOfTip() {
        assertTrue(BlockValidator(1).validate(childOf(tip, listOf(tx)), tip).valid)
    }

    @Test
    fun rejectsChildrenThatBreakARule() {
        val good = childOf(tip, listOf(tx))
        // A list, not a map: blocks whose transactions differ only in the signature are equal.
        val cases = listOf(
            childOf(GenesisBlock.createWithTimestamp(2_000L), listOf(tx)) to "Previous hash",
            good.copy(header = good.header.copy(timestamp = tip.header.timestamp)) to "Timestamp",
            good.copy(header = good.header.copy(transactionCount = 2)) to "Transaction count",
            good.copy(transactions = listOf(tx.copy(amount = 6_000L))) to "Merkle root",
            childOf(tip, listOf(tx.copy(signature = "0".repeat(1_000_000)))) to "Block size",
            childOf(tip, listOf(tx.copy(fromAddress = AddressUtils.publicKeyToAddress(byteArrayOf(2))))) to "Signer key",
            childOf(tip, listOf(tx.copy(amount = 6_000L))) to "Bad signature",
            childOf(tip, listOf(tx.copy(signature = "zz" + tx.signature.drop(2)))) to "Bad signature",
        )
        for ((block, reason) in cases) {
            val result = BlockValidator(1).validate(block, tip)
            // A longer reason that starts with the expected words still passes. A null reason
            // gives null and fails the check.
            assertEquals(reason, result.reason?.take(reason.length))
        }
    }
}
