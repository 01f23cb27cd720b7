/*
 * Sets up the wallet panel on MainActivity. It wires send, address generation, seed copy and the
 * SARFEES proof, and refreshes from the running node every five seconds. A refresh writes nothing
 * when the node is stopped or a read comes back null, so the previous text stays. Sending checks
 * the address, parses the amount and, when an amount is given, checks the balance against amount
 * plus gas before handing off to sendSrmdResult. Generating an address first pays ADDRESS_FEE
 * through a zero-amount transfer to the burn address.
 */
package protocol.sarmad.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.metrics.TxHistoryItem
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.network.getHuntProof
import protocol.sarmad.state.StateProcessor

// Wallet panel (tab_wallet): balance, address, send, generate address, seed copy, SARFEES proof.

/** The address fee: the gas of a zero-amount transfer to the burn address (the smallest transfer gas). */
private const val ADDRESS_FEE = ProtocolConstants.MIN_TRANSFER_GAS_FEE

/** How often the panel re-reads the running node. */
private const val WALLET_REFRESH_MS = 5_000L

internal fun MainActivity.setupWalletPanel() {
    val w = binding.panelWallet
    w.tvWalletSyncStatus.text = "Node stopped"
    w.btnSendSrmd.setOnClickListener { sendSrmd() }
    w.btnGenerateAddress.setOnClickListener { generateAddressWithFee() }
    w.btnCopySeed.setOnClickListener {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("seed", wallet.seedPhrase.orEmpty()))
        Toast.makeText(this, "Seed phrase copied", Toast.LENGTH_SHORT).show()
    }
    w.btnSarfeesProve.setOnClickListener { proveSarfees() }
    // The loop runs until lifecycleScope is cancelled; passes made while the node is stopped
    // return at once.
    lifecycleScope.launch {
        while (isActive) {
            refreshWalletPanel()
            delay(WALLET_REFRESH_MS)
        }
    }
}

/** Balance, sync, height, rewards, pending transfers and activity of the wallet's address, from the running node. */
private suspend fun MainActivity.refreshWalletPanel() {
    val service = nodeService ?: return
    val w = binding.panelWallet
    val address = wallet.getAddress()
    // Destructures the persisted state into height and balance; null stops the refresh before
    // anything is written.
    val (height, balance) = loadPersistedState(this) ?: return
    val rewards = fetchRewardStats(this, address) ?: return
    val peers = service.getNetworkStats().activeNodeCount
    // Counts the address's history entries that are still pending; a count of zero hides the
    // banner.
    val pending = addressHistory(address).count { it.status == TxHistoryItem.Status.PENDING }
    val stats = service.getUserStats(address)
    w.tvWalletBalance.text = "${SarmadAmount.format(balance)} SRMD"
    w.tvWalletSyncStatus.text = if (rewards.chainCaughtUp) "Synced" else "Syncing…"
    w.tvWalletHeightPeers.text = "Height #$height · $peers peer(s)"
    w.tvWalletPendingBanner.text = "$pending transaction(s) pending"
    w.tvWalletPendingBanner.visibility = if (pending > 0) View.VISIBLE else View.GONE
    // A negative last-paid month index means no month has been paid yet.
    w.tvWalletStakedMonth.text = if (rewards.stakingLastPaidMonthIndex < 0) {
        "Staked months: none"
    } else {
        "Staked months: ${rewards.stakingPaidMonths}/${rewards.stakingRequiredMonths} (last paid month #${rewards.stakingLastPaidMonthIndex})"
    }
    w.tvWalletClaimables.text = "Claimable: staking ${SarmadAmount.format(rewards.stakingClaimableEstimate)} · " +
        "activity ${SarmadAmount.format(rewards.activityClaimable)} · referral ${SarmadAmount.format(rewards.inviterClaimable)} SRMD"
    w.tvBlocksMined.text = "Blocks mined: ${stats.blocksMined}"
    w.tvTxSent.text = "Transactions sent: ${stats.transactionsSent}"
    w.tvTxReceived.text = "Transactions received: ${stats.transactionsReceived}"
    w.tvGasSpent.text = "Gas spent: ${SarmadAmount.format(stats.gasSpent)} SRMD"
}

/** False, with a message, when the wallet's applied balance is below [cost]. */
private suspend fun MainActivity.canPay(service: NodeService, cost: Long): Boolean {
    val balance = service.loadPersistedState().second
    // Equal is enough: with a balance of 10 and a cost of 10 it returns true.
    if (balance >= cost) return true
    Toast.makeText(this, "Insufficient balance: ${SarmadAmount.format(balance)} SRMD, needs ${SarmadAmount.format(cost)}", Toast.LENGTH_LONG).show()
    return false
}

private fun MainActivity.sendSrmd() {
    val w = binding.panelWallet
    val service = nodeService
    if (service == null) {
        Toast.makeText(this, "Start the node first", Toast.LENGTH_LONG).show()
        return
    }
    val to = w.etSendAddress.text.toString().trim()
    if (!AddressUtils.isValidSrmdAddress(to)) {
        Toast.makeText(this, "Invalid address", Toast.LENGTH_LONG).show()
        return
    }
    // Empty, malformed, too precise, overflowing or non-positive amounts are null: sendSrmdResult refuses them.
    val amount = runCatching { SarmadAmount.parse(w.etSendAmount.text.toString()) }.getOrNull()?.takeIf { it > 0L }
    lifecycleScope.launch {
        // The balance check runs only for a parsed amount and covers the amount plus its transfer
        // gas; a null amount goes straight to sendSrmdResult.
        if (amount != null && !canPay(service, amount + ProtocolConstants.transferGasFee(amount))) return@launch
        val result = sendSrmdResult(service, wallet, to, amount)
        if (result.isSuccess) {
            // Only the amount is cleared on success; the destination address stays in its field.
            w.etSendAmount.setText("")
            Toast.makeText(this@sendSrmd, "Sent ${SarmadAmount.format(amount ?: 0L)} SRMD to $to (pending)", Toast.LENGTH_LONG).show()
            // Refreshes at once instead of waiting for the next five-second pass, so the pending
            // banner updates.
            refreshWalletPanel()
        } else {
            Toast.makeText(this@sendSrmd, result.exceptionOrNull()?.message ?: "Send failed", Toast.LENGTH_LONG).show()
        }
    }
}

private fun MainActivity.generateAddressWithFee() {
    val service = nodeService
    if (service == null) {
        Toast.makeText(this, "Start the node first", Toast.LENGTH_LONG).show()
        return
    }
    lifecycleScope.launch {
        if (!canPay(service, ADDRESS_FEE)) return@launch
        // The fee is paid as a zero-amount transfer to the burn address carrying ADDRESS_FEE as
        // gas, and that signed transaction is handed to generateAddress.
        val feeTx = wallet.createSignedTransaction(StateProcessor.BURN_SARMD, 0L, gasFee = ADDRESS_FEE)
        generateAddress(wallet, service, feeTx)
    }
}

/** Copies the SARFEES bind proof and shows the coordinator's hunt proof for the wallet's address. */
private fun MainActivity.proveSarfees() {
    // The bind proof reaches the clipboard before the coordinator is asked, so it is copied even
    // when no hunt proof comes back.
    val proof = wallet.createSarfeesBindProof()
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("sarfees", proof))
    lifecycleScope.launch {
        val hunt = CoordinatorClient().getHuntProof(wallet.getAddress())
        // There are three outcomes: no answer, an answer that is not bound, and a bound answer
        // showing its hunting state, window and the first 16 characters of its HMAC.
        val text = when {
            hunt == null -> "Bind proof copied; the coordinator gave no hunt proof"
            !hunt.bound -> "Bind proof copied; not bound (${hunt.driverState})"
            else -> "Bind proof copied; ${if (hunt.hunting) "hunting" else "not hunting"} (${hunt.driverState}), window ${hunt.window}, proof ${hunt.hmac.take(16)}…"
        }
        Toast.makeText(this@proveSarfees, text, Toast.LENGTH_LONG).show()
    }
}
