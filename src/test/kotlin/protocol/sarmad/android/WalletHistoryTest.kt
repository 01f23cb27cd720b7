/*
 * Checks the wallet panel's send and address-generation flows and how the History panel shows the
 * results, using a node that earns 2 SRMD for every block it produces. Sent transfers must appear
 * as PENDING and later as CONFIRMED, with both balances checked. Sends with an empty amount, a bad
 * address or too large an amount must be refused without recording a transfer. A new address is
 * added only when its fee transaction is accepted. The helpers read History rows and the
 * blocks-mined count directly from the views.
 */
package protocol.sarmad.android

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import protocol.sarmad.android.databinding.ItemTxHistoryBinding
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.metrics.TxHistoryItem
import protocol.sarmad.state.StateProcessor
import protocol.sarmad.wallet.Wallet

@RunWith(RobolectricTestRunner::class)
class WalletHistoryTest {

    /** The block reward StateProcessor credits the producer; the test wallets earn nothing else. */
    private val reward = 2_000_000L

    /**
     * Uses the status text as the failure message when the start returns no node.
     */
    private fun startNode(activity: MainActivity): NodeService =
        NodeTestSupport.startNode(activity).also { assertNotNull(activity.binding.tvNodeStatus.text.toString(), it) }!!

    /**
     * Binds a row view to each child of the history list, in display order.
     */
    private fun historyRows(activity: MainActivity): List<ItemTxHistoryBinding> = activity.binding.panelHistory.historyList.let { list ->
        (0 until list.childCount).map { ItemTxHistoryBinding.bind(list.getChildAt(it)) }
    }

    /**
     * Returns null until a row addressed to that recipient appears.
     */
    private fun rowTo(activity: MainActivity, to: String) = historyRows(activity).firstOrNull { it.tvHistTo.text == "To: $to" }

    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

    /**
     * When the count does not parse, -1 is returned, so waits that need at least 1 block keep
     * polling.
     */
    private fun minedAndBalance(activity: MainActivity): Pair<Long, String> = activity.binding.panelWallet.let {
        it.tvBlocksMined.text.removePrefix("Blocks mined: ").toString().toLongOrNull() to it.tvWalletBalance.text.toString()
    }.let { (mined, balance) -> (mined ?: -1L) to balance }

    @Test
    fun sentSrmdIsPendingInHistoryThenConfirmedAndMovesBothBalances() {
        NodeTestSupport.startCoordinator()
        try {
            NodeTestSupport.saveWallet()
            val activity = NodeTestSupport.launch()
            val node = startNode(activity)
            val w = activity.binding.panelWallet
            NodeTestSupport.waitUntil("a block reward", 60_000) { minedAndBalance(activity).first >= 1L }
            val recipient = Wallet().createNew().first.getAddress()
            // 0.5 SRMD is 500_000 units, and a gas of 1_000 units shows as 0.001 SRMD.
            val amount = 500_000L
            val gas = 1_000L
            // The history list shows up to 20 rows, which leaves room for the new transfer's row.
            activity.binding.panelHistory.btnHistoryLimit20.performClick()

            w.etSendAddress.setText(recipient)
            w.etSendAmount.setText("0.5")
            w.btnSendSrmd.performClick()
            NodeTestSupport.waitUntil("the send result", 5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Sent 0.5 SRMD") == true }
            NodeTestSupport.waitUntil("the pending transfer in History", 10_000) { rowTo(activity, recipient) != null }
            val pending = rowTo(activity, recipient)!!
            assertEquals("PENDING", pending.tvHistStatus.text.toString())
            assertEquals("OUT", pending.tvHistDirection.text.toString())
            assertEquals("-0.5 SRMD", pending.tvHistAmount.text.toString())
            assertEquals("Gas: 0.001 SRMD", pending.tvHistGas.text.toString())
            // The pending banner stays visible while the transfer is unconfirmed.
            assertEquals(View.VISIBLE, w.tvWalletPendingBanner.visibility)

            NodeTestSupport.waitUntil("the transfer in a block", 60_000) { rowTo(activity, recipient)?.tvHistStatus?.text == "CONFIRMED" }
            assertTrue(rowTo(activity, recipient)!!.tvHistHeight.text.startsWith("Block #"))
            assertTrue(activity.binding.panelHistory.tvHistoryCount.text.startsWith("Showing "))
            assertEquals(View.GONE, activity.binding.panelHistory.tvHistoryEmpty.visibility)
            // The sender's balance is its block rewards less the amount and gas; the recipient's is the amount.
            NodeTestSupport.waitUntil("the sender's balance to show the transfer", 15_000) {
                val (mined, balance) = minedAndBalance(activity)
                // For example, 3 mined blocks give 6_000_000 − 500_000 − 1_000 = 5_499_000 units,
                // shown as formatted SRMD. The banner must be gone by then as well.
                balance == "${SarmadAmount.format(reward * mined - amount - gas)} SRMD" && w.tvWalletPendingBanner.visibility == View.GONE
            }
            assertEquals("Gas spent: 0.001 SRMD", w.tvGasSpent.text.toString())
            // The recipient receives exactly the amount, because the gas is paid by the sender.
            assertEquals(amount, NodeTestSupport.read { node.getUserStats(recipient).walletBalance })
        } finally {
            NodeTestSupport.end()
        }
    }

    @Test
    fun sendRefusesEmptyAmountBadAddressAndAmountOverBalance() {
        NodeTestSupport.startCoordinator()
        try {
            NodeTestSupport.saveWallet()
            val activity = NodeTestSupport.launch()
            val node = startNode(activity)
            val w = activity.binding.panelWallet
            val recipient = Wallet().createNew().first.getAddress()

            w.etSendAddress.setText(recipient)
            w.etSendAmount.setText("")
            w.btnSendSrmd.performClick()
            NodeTestSupport.waitUntil("the empty amount refused", 5_000) { toastIs("Invalid amount") }

            w.etSendAddress.setText("SRMDnot-an-address")
            w.etSendAmount.setText("1")
            w.btnSendSrmd.performClick()
            NodeTestSupport.waitUntil("the bad address refused", 5_000) { toastIs("Invalid address") }

            w.etSendAddress.setText(recipient)
            // One million SRMD exceeds anything the node can have earned so far.
            w.etSendAmount.setText("1000000")
            w.btnSendSrmd.performClick()
            NodeTestSupport.waitUntil("the amount over the balance refused", 5_000) {
                ShadowToast.getTextOfLatestToast()?.startsWith("Insufficient balance") == true
            }
            // None of the three refused sends may leave an outgoing transfer in the node's
            // history.
            val sent = NodeTestSupport.read { node.getAddressHistory(activity.wallet.getAddress()) }
                .filter { it.kind == TxHistoryItem.Kind.TRANSFER && it.direction == TxHistoryItem.Direction.OUT }
            assertEquals(emptyList<TxHistoryItem>(), sent)
        } finally {
            NodeTestSupport.end()
        }
    }

    @Test
    fun generateAddressAddsAnAddressOnlyOnceItsFeeTransactionIsAccepted() {
        NodeTestSupport.startCoordinator()
        try {
            NodeTestSupport.saveWallet()
            val activity = NodeTestSupport.launch()
            val w = activity.binding.panelWallet
            val first = activity.wallet.getAddress()

            // No node: no fee transaction can be sent, so no address.
            w.btnGenerateAddress.performClick()
            // Without a running node, the address count stays at one.
            NodeTestSupport.waitUntil("the refusal without a node", 5_000) { toastIs("Start the node first") }
            assertEquals(1, activity.wallet.getAddressCount())

            startNode(activity)
            NodeTestSupport.waitUntil("a block reward", 60_000) { minedAndBalance(activity).first >= 1L }
            w.btnGenerateAddress.performClick()
            NodeTestSupport.waitUntil("the generated address", 10_000) { toastIs("Address generated") }
            assertEquals(2, activity.wallet.getAddressCount())
            // The newly generated address becomes the one shown on the panel.
            assertEquals(activity.wallet.getAddress(1), w.tvAddress.text.toString())
            assertTrue(activity.wallet.getAddress(1) != first)
            activity.binding.panelHistory.btnHistoryLimit20.performClick()
            // The fee transaction is a transfer to the burn address, so it shows up as a History
            // row sent to that address.
            NodeTestSupport.waitUntil("the fee transaction in History", 10_000) { rowTo(activity, StateProcessor.BURN_SARMD) != null }
            assertEquals("Gas: 0.001 SRMD", rowTo(activity, StateProcessor.BURN_SARMD)!!.tvHistGas.text.toString())

            // The coordinator gone: the fee transaction is not accepted and no address is added.
            NodeTestSupport.end()
            w.btnGenerateAddress.performClick()
            NodeTestSupport.waitUntil("the refused fee transaction", 10_000) { toastIs("Coordinator did not accept the transaction") }
            // The refusal leaves the address count and the displayed address unchanged.
            assertEquals(2, activity.wallet.getAddressCount())
            assertEquals(activity.wallet.getAddress(1), w.tvAddress.text.toString())
        } finally {
            // end may already have run above; calling it again does nothing.
            NodeTestSupport.end()
        }
    }
}
