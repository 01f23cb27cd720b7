/*
 * Checks that BlockchainStorage in a temporary folder grows block by block and keeps its genesis,
 * height, tip and blocks across a reopen of the same folder. It also checks that storage refuses
 * blocks that repeat the tip, skip a height or point to a block other than the tip.
 */
package protocol.sarmad.storage

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import protocol.sarmad.childOf

class BlockchainStorageTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun chainGrowsAndSurvivesReopen() = runBlocking {
        val storage = BlockchainStorage(tmp.root)
        val genesis = storage.initialize()
        val b1 = childOf(genesis)
        val b2 = childOf(b1)
        val b3 = childOf(b2)
        assertTrue(storage.addBlock(b1, 1) && storage.addBlock(b2, 2) && storage.addBlock(b3, 3))

        // A second instance on the same folder must read back what the first one wrote.
        val reopened = BlockchainStorage(tmp.root)
        assertEquals(genesis.blockHash(), reopened.initialize().blockHash())
        assertEquals(3L, reopened.getHeight())
        assertEquals(b3.blockHash(), reopened.getTip()?.blockHash())
        assertEquals(b2.blockHash(), reopened.getBlockAtHeight(2)?.blockHash())
    }

    @Test
    fun addBlockRefusesBlocksThatDoNotChain() = runBlocking {
        val storage = BlockchainStorage(tmp.root)
        val genesis = storage.initialize()
        val b1 = childOf(genesis)
        assertTrue(storage.addBlock(b1, 1))
        assertFalse(storage.addBlock(b1, 1))                 // the tip again
        assertFalse(storage.addBlock(childOf(b1), 3))        // skips a height
        // Height 2 would be right for this block, but its header now points to genesis, so only
        // the parent link is wrong.
        val offTip = childOf(b1).let { it.copy(header = it.header.copy(previousBlockHash = genesis.blockHash())) }
        assertFalse(storage.addBlock(offTip, 2))             // does not extend the tip
        assertEquals(1L, storage.getHeight())
        assertEquals(b1.blockHash(), storage.getTip()?.blockHash())
    }
}
