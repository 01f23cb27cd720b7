/*
 * End-to-end test of CoordinatorClient against a CoordinatorStandIn server on a free local port.
 * One client joins a cycle by heartbeat, submits a transaction, and reports the genesis child that
 * holds it. It then reads the chain, status, mempool and gzip snapshot to check that the report
 * was applied. Next it posts, votes on and closes a broadcast, and checks refusals and a reset
 * that needs a token. Each step depends on earlier ones, so their order cannot change.
 */
package coordinator

import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockHeader
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.GenesisConfig
import protocol.sarmad.core.Transaction
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.network.RelayBlockCodec
import protocol.sarmad.network.listBroadcasts
import protocol.sarmad.network.resetNetwork

class CoordinatorStandInTest {

    @Test
    fun clientAnswersFollowWhatWasSent() = runBlocking {
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = CoordinatorStandIn.start(0, "s3cret")
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val client = CoordinatorClient(base)
            val node = "SRMDnode"

            // Heartbeat: the node joins the cycle and is its only producer.
            val cycle = client.heartbeat(CoordinatorClient.HeartbeatRequest(address = node, publicKey = "ab12"))!!
            assertEquals(listOf(node), cycle.activeNodes.map { it.address })
            assertEquals(node, cycle.currentProducer)

            // A posted transaction waits in the mempool.
            val tx = Transaction("SRMDfrom", "SRMDto", 5L, 1L, 1_700_000_000_000L, "sig", "ab12")
            // The transaction must be in the mempool before the block report, because the test
            // later checks that the report cleared it.
            assertTrue(client.submitTx(RelayBlockCodec.toDto(tx)))
            assertEquals(listOf(tx.txHash()), client.getMempool().map { it.txHash })

            // Block report: the genesis block's child holding that transaction.
            val genesis = GenesisConfig.GENESIS_BLOCK
            val child = Block(
                header = genesis.header.copy(
                    previousBlockHash = genesis.blockHash(),
                    timestamp = genesis.header.timestamp + BlockTimeSchedule.BLOCK_TIME_SECONDS,
                    minerPublicKey = "ab12",
                    transactionCount = 1,
                ),
                transactions = listOf(tx),
            )
            // Builds a report for the heartbeat's cycle. The height is passed separately, so the
            // same block can later be reported at a wrong height.
            fun report(block: Block, height: Long, producer: String) = CoordinatorClient.BlockReportRequest(
                cycleId = cycle.cycleId, producerAddress = producer, blockHash = block.blockHash(),
                height = height, tipTimestamp = block.header.timestamp, block = RelayBlockCodec.toDto(block, height),
            )
            // A null response makes ?. give null, which fails this equality.
            assertEquals(true, client.reportBlockForCycle(report(child, 1L, node))?.blockStored)

            // The chain, status and mempool follow the report.
            val blocks = client.getBlocks(0L)!!
            assertEquals(1L, blocks.tip.height)
            assertEquals(child.blockHash(), blocks.tip.hash)
            assertEquals(child.blockHash(), RelayBlockCodec.toBlock(blocks.blocks.single())!!.blockHash())
            assertEquals(child.blockHash(), client.getStatus()!!.tipHash)
            assertTrue(client.getMempool().isEmpty())
            val gz = client.downloadLatestSnapshotGzip()!!
            val snapshot = client.parseChainSnapshotJson(GZIPInputStream(gz.inputStream()).bufferedReader().readText())!!
            assertEquals(child.blockHash(), snapshot.tipHash)

            // Broadcast: post, vote, close by the author.
            val post = client.postBroadcast(
                mapOf("address" to "SRMDauthor", "type" to "vote", "title" to "Q", "body" to "?", "options" to listOf("yes", "no")),
            ).getOrThrow()
            val voted = client.voteBroadcast(post.id, mapOf("address" to node, "optionIndex" to 1)).getOrThrow()
            // Tally keys are option indexes as strings: option 1 has one vote and option 0 has
            // none.
            assertEquals(mapOf("0" to 0, "1" to 1), voted.tally)
            assertEquals(1, voted.myVoteOptionIndex)
            assertTrue(client.closeBroadcast(post.id, mapOf("address" to "SRMDauthor")).getOrThrow().closed)
            assertTrue(client.listBroadcasts(node).single().closed)

            // Refusals: a block that does not extend the tip, a vote on a closed post, a close by
            // someone else, and a reset without (or with a wrong) token.
            val stale = client.reportBlockForCycle(report(child, 2L, node))!!
            assertEquals(false, stale.blockStored)
            assertFalse(stale.agreed)
            assertTrue(client.voteBroadcast(post.id, mapOf("address" to node, "optionIndex" to 0)).isFailure)
            assertTrue(client.closeBroadcast(post.id, mapOf("address" to node)).isFailure)
            assertTrue(client.resetNetwork("wrong").isFailure)
            // A raw POST with no token, used to check the HTTP status directly.
            val noToken = URL("$base/v1/reset").openConnection() as HttpURLConnection
            noToken.requestMethod = "POST"
            assertEquals(401, noToken.responseCode)
            // None of the refused calls changed the chain.
            assertEquals(1L, client.getStatus()!!.chainHeight)
            assertTrue(client.resetNetwork("s3cret").isSuccess)
            // After the reset, no blocks come back from height 0.
            assertNull(client.getBlocks(0L)!!.blocks.firstOrNull())
        } finally {
            server.stop(0)
        }
    }
}
