/*
 * Wires the Node panel's three producer-bond buttons to bond transactions, and keeps their enabled
 * state and the status line in step with the wallet's bond stats. Each button builds its
 * transaction through submitBondTx, which hands the builder to submitFromUi and re-reads the stats
 * once the submission has finished. The stats are also re-read when the panel is shown or a new
 * block arrives. With no running node, or when the read fails, showBondStats gets null, so every
 * button stays disabled.
 */
package protocol.sarmad.android

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import protocol.sarmad.core.Transaction
import protocol.sarmad.metrics.RewardStats
import protocol.sarmad.wallet.Wallet

// Producer-bond controls of the Node panel: lock, unbond, claim.

internal fun MainActivity.setupBondControls() {
    val node = binding.panelNode
    node.btnLockBond.setOnClickListener { submitBondTx("Bond lock") { it.createProducerBond() } }
    node.btnUnbond.setOnClickListener { submitBondTx("Unbond") { it.createProducerUnbond() } }
    node.btnClaimBond.setOnClickListener { submitBondTx("Bond claim") { it.createProducerClaimBond() } }
    // All three buttons start disabled and the status asks for a node until the first read
    // arrives.
    showBondStats(null)
    refreshWhenShownOrNewBlock(node.root) { refreshBondControls() }
}

private fun MainActivity.submitBondTx(what: String, build: (Wallet) -> Transaction) {
    submitFromUi(what, { svc -> submitProducerBondTxResult(svc, build, wallet) }) { refreshBondControls() }
}

/** Reads the node's producer bond state and shows it. */
private fun MainActivity.refreshBondControls() {
    val svc = nodeService ?: return showBondStats(null)
    lifecycleScope.launch {
        // A failed read becomes null, which disables every button instead of leaving an earlier
        // enabled state in place.
        showBondStats(runCatching { getProducerBondRewardStats(svc, wallet.getAddress()) }.getOrNull())
    }
}

private fun MainActivity.showBondStats(s: RewardStats?) {
    val node = binding.panelNode
    // As StateProcessor takes them: a bond only with none locked, unbond while bonded, claim after the delay.
    node.btnLockBond.isEnabled = s != null && !s.producerBonded && s.producerBondLocked == 0L && s.producerUnbondAt == 0L
    node.btnUnbond.isEnabled = s?.producerBonded == true
    node.btnClaimBond.isEnabled = s?.producerBondClaimable == true
    // Order matters here: a claimable bond also has producerUnbondAt above 0, so the claimable
    // case has to be tested before the unbonding one.
    node.tvBondStatus.text = when {
        s == null -> "Bond: start the node to see it"
        s.producerBondClaimable -> "Bond: ${srmdText(s.producerBondLocked)} unlocked, ready to claim"
        s.producerUnbondAt > 0L -> "Bond: ${srmdText(s.producerBondLocked)} unbonding, ${s.producerUnbondDaysLeft} day(s) left"
        s.producerBondLocked > 0L -> "Bond: ${srmdText(s.producerBondLocked)} locked"
        else -> "Bond: none locked"
    }
}
