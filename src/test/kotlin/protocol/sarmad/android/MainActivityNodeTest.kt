/*
 * Drives MainActivity's node panel end to end against the test coordinator server, using the UI
 * flows in NodeTestSupport. The first test starts a full node through Start, waits for a block it
 * produced, and checks that block on disk and on the server. It then exercises Reset Network, the
 * keep-screen-on, charge-only and mining switches, and Stop. Last, it builds two new NodeService
 * instances from the same seed phrase, one full and one snapshot, and checks that both reach the
 * stopped node's height, tip and balance. The second test points the app at a closed port and
 * expects an error status instead of a crash.
 */
package protocol.sarmad.android

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.wallet.Wallet
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityNodeTest {

    /**
     * Stops every node and the server after each test so the next test can bind the node's P2P
     * port again.
     */
    @After
    fun end() = NodeTestSupport.end()

    /**
     * A sticky ACTION_BATTERY_CHANGED broadcast is kept by the system and delivered to any later
     * receiver, so the node reads the charging state set here. An EXTRA_PLUGGED value of 0 means
     * the device runs on battery.
     */
    private fun setCharging(plugged: Int) = RuntimeEnvironment.getApplication()
        .sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    @Test
    fun nodeFromTheUiProducesBlocksThatFreshNodesDownloadOrTakeAsSnapshot() {
        val url = NodeTestSupport.startCoordinator()
        val phrase = NodeTestSupport.saveWallet()
        val activity = NodeTestSupport.launch()
        val node = activity.binding.panelNode
        val service = NodeTestSupport.startNode(activity, "full")
        assertNotNull(activity.binding.tvNodeStatus.text.toString(), service)
        // The assertion above uses the status text as its failure message, so a failed start shows
        // why it failed.
        service!!
        // Starting the node from the UI must also start the foreground service.
        assertEquals(NodeForegroundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // The height only turns numeric and at least 1 once this node has stored a block. Text
        // that does not parse counts as 0.
        NodeTestSupport.waitUntil("a produced block on screen", 60_000) { (node.tvBlockHeight.text.toString().toLongOrNull() ?: 0L) >= 1L }

        // The height on screen is a block this node produced and the stand-in stored; the balance follows the state.
        val shown = node.tvBlockHeight.text.toString().toLong()
        // A separate client on the same URL reads what the server holds, independently of the
        // node.
        val standIn = CoordinatorClient(url)
        val mine = NodeTestSupport.read { service.storage.getBlockAtHeight(shown)!! }
        assertEquals(activity.wallet.getPublicKeyHex(), mine.header.minerPublicKey)
        // The server's hash for that height must match the node's own block.
        assertEquals(mine.blockHash(), NodeTestSupport.read { standIn.getBlocks(shown, 1)!!.blocks.single().hash })
        // Both sides are read on each pass because new blocks keep raising the balance between
        // checks.
        NodeTestSupport.waitUntil("the balance on screen", 5_000) {
            val balance = NodeTestSupport.read { service.stateDb.getBalance(activity.wallet.getAddress()) }
            balance > 0L && node.tvUserBalance.text.toString() == "${SarmadAmount.format(balance)} SRMD"
        }
        // Selecting this tab lets the network panel fill in. The wait only looks for its "Blocks:"
        // prefix.
        activity.binding.tabLayout.getTabAt(7)!!.select()
        NodeTestSupport.waitUntil("network stats", 5_000) { activity.binding.panelNetwork.tvNetworkHeight.text.startsWith("Blocks:") }

        // Reset Network: Yes unlocks after the countdown, and the reset stays founder-only.
        node.btnResetNetwork.performClick()
        NodeTestSupport.waitUntil("the reset dialog", 5_000) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnConfirmYes) != null }
        val yes = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirmYes)!!
        // The Yes button starts disabled while the countdown runs.
        assertFalse(yes.isEnabled)
        // This advances four seconds of simulated main-looper time, which is enough for the
        // countdown to finish without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(yes.isEnabled)
        yes.performClick()
        // The saved wallet is not allowed to reset the network, so the refusal appears in the
        // node's console log.
        NodeTestSupport.waitUntil("the refusal", 5_000) { node.tvConsoleLog.text.contains("Reset refused") }

        // The switches act on the running node and the window.
        node.switchKeepScreenOn.isChecked = true
        // Checking the switch sets the window flag directly, with no looper pass in between.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        setCharging(0)
        node.switchChargeOnly.isChecked = true
        // With charge-only on and no charger, the node stops mining immediately.
        assertFalse("mining while unplugged", service.miningEnabled)
        setCharging(BatteryManager.BATTERY_PLUGGED_AC)
        // Plugging in is picked up asynchronously, so the test polls until mining resumes.
        NodeTestSupport.waitUntil("mining back on charge", 5_000) { service.miningEnabled }
        node.switchMining.isChecked = false
        assertFalse(service.miningEnabled)

        node.btnStopNode.performClick()
        assertEquals("Stopped", activity.binding.tvNodeStatus.text.toString())
        // Stop clears the activity's reference to the node at once.
        assertNull(activity.nodeService)
        val job = service.scope.coroutineContext[Job]!!
        // When the scope's Job has no children left, every coroutine the node launched has
        // finished.
        NodeTestSupport.waitUntil("the node's tasks to end", 10_000) { job.children.none() }
        assertEquals(NodeForegroundService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)

        // Fresh nodes (new data dirs) as MainActivity creates them: full downloads the blocks, snapshot installs the tip.
        val status = NodeTestSupport.read { standIn.getStatus()!! }
        // The node is stopped but its storage is still readable, and the height must equal the
        // server's chain height.
        val height = NodeTestSupport.read { service.getBlockHeight() }
        assertEquals(status.chainHeight, height)
        assertEquals(status.tipHash, NodeTestSupport.read { service.storage.getTip()!!.blockHash() })
        val first = NodeTestSupport.read { service.storage.getBlockAtHeight(1)!! }
        val balance = NodeTestSupport.read { service.stateDb.getBalance(activity.wallet.getAddress()) }
        for (mode in listOf("full", "snapshot")) {
            // Each mode gets its own data directory so it starts empty. The same phrase gives the
            // same keys, and therefore the same address as the activity's wallet.
            val fresh = NodeService(RuntimeEnvironment.getApplication().filesDir.resolve("fresh-$mode"), Wallet().createFromSeedPhrase(phrase))
            val log = StringBuffer()
            fresh.onLog = { log.append(it).append('\n') }
            // Mining is off so the fresh node cannot add blocks and move its height away from the
            // value being compared.
            fresh.setMiningEnabled(false)
            try {
                // The progress callback does nothing. The start runs through read so the main
                // looper keeps running while it waits.
                assertTrue(NodeTestSupport.read { fresh.start(fresh.wallet.getPublicKeyHex(), mode) { _, _, _ -> } }.isSuccess)
                assertEquals(height, NodeTestSupport.read { fresh.getBlockHeight() })
                assertEquals(status.tipHash, NodeTestSupport.read { fresh.storage.getTip()!!.blockHash() })
                assertEquals(balance, NodeTestSupport.read { fresh.stateDb.getBalance(activity.wallet.getAddress()) })
                if (mode == "full") {
                    // Only a full download stores block 1. A snapshot installs just the tip and
                    // its state.
                    assertEquals(first.blockHash(), NodeTestSupport.read { fresh.storage.getBlockAtHeight(1)!!.blockHash() })
                } else {
                    assertTrue(log.toString(), log.contains("Installed the snapshot at #$height"))
                }
            } finally {
                // Stopping in finally frees the port even when an assertion fails, before the next
                // mode starts.
                fresh.stop()
            }
        }
    }

    @Test
    fun unreachableCoordinatorShowsAnErrorNotACrash() {
        NodeTestSupport.startCoordinator()
        NodeTestSupport.saveWallet()
        // end stops the server and clears the URL property, so the property is set again by hand
        // to a loopback port where nothing is listening.
        NodeTestSupport.end() // the URL now names a closed port
        val closed = "http://127.0.0.1:1"
        System.setProperty("sarmad.coordinator.url", closed)
        val activity = NodeTestSupport.launch()
        activity.binding.panelNode.btnStartNode.performClick()
        // The Start button becomes enabled again when the reachability check has finished.
        NodeTestSupport.waitUntil("the start check to end", 30_000) { activity.binding.panelNode.btnStartNode.isEnabled }
        assertEquals("Error: Coordinator unreachable", activity.binding.tvNodeStatus.text.toString())
        assertNull(activity.nodeService)
        // No dialog means the flow stopped before the sync-mode dialog could appear.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.isFinishing)
    }
}
