/*
 * Sets up the referral panel on MainActivity. It shows the wallet address, a share intent for the
 * install link, a claim button and hint text built from InviterContract values. The claim is sent
 * through submitFromUi, and the panel re-reads its data afterwards. It also refreshes whenever the
 * tab is shown or a new block arrives. Each refresh reads the reward stats and the inviter bound
 * on chain, and renders them with fallbacks.
 */
package protocol.sarmad.android

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import protocol.sarmad.contracts.InviterContract
import protocol.sarmad.metrics.RewardStats

// Referral panel (tab_referral): referral link, inviter, referral rewards.

internal fun MainActivity.setupReferralPanel() {
    val p = binding.panelReferral
    p.tvReferralAddress.text = wallet.getAddress()
    p.btnShareReferralLink.setOnClickListener {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, referralLink(wallet.getAddress()))
        // Wraps the share intent in a chooser, so the user picks which app receives the link.
        startActivity(Intent.createChooser(send, "Share your referral link"))
    }
    p.btnClaimReferralRewards.setOnClickListener {
        submitFromUi("Referral claim", { svc -> claimReferralRewards(svc, wallet) }) { refreshReferralPanel() }
    }
    p.tvInviterClaimHint.text = "Each block an invitee produces earns you " +
        "${srmdText(InviterContract.minClaim())}. Claim from ${srmdText(InviterContract.minClaim())}; unclaimed rewards " +
        "burn ${InviterContract.claimWindowHours()} h after the last one arrived."
    // Starts in the "no stats" state, with the claim button disabled, until the first refresh.
    showReferralStats(null, null)
    refreshWhenShownOrNewBlock(p.root) { refreshReferralPanel() }
}

/** The install link that opens the app with [address] as inviter (manifest scheme, InviterCapture.extractFromUri). */
private fun referralLink(address: String): String = "sarmad://install?${InviterCapture.EXTRA_INVITER}=$address"

/** Reads the node's reward stats and the inviter bound on chain, and shows them. */
private fun MainActivity.refreshReferralPanel() {
    lifecycleScope.launch {
        // Each read fails on its own into null, so the stats can still show while the bound
        // inviter is missing, and the other way round.
        val stats = runCatching { fetchRewardStats(this@refreshReferralPanel, wallet.getAddress()) }.getOrNull()
        val bound = runCatching { nodeService?.stateDb?.getAccount(wallet.getAddress())?.inviterAddress }.getOrNull()
        showReferralStats(stats, bound)
    }
}

private fun MainActivity.showReferralStats(s: RewardStats?, boundInviter: String?) {
    val p = binding.panelReferral
    // Picks, in order, the inviter bound on chain, then the wallet's locally known inviter marked
    // as not yet bound, then "None".
    p.tvMyInviterAddress.text = boundInviter
        ?: wallet.inviterAddress?.let { "$it (not bound on chain yet)" }
        ?: "None"
    // Enabled only when stats were read and they report that a referral claim is possible.
    p.btnClaimReferralRewards.isEnabled = s?.canClaimReferral == true
    p.tvInviterClaimable.text = s?.let { "Claimable: ${srmdText(it.inviterClaimable)}" } ?: "Start the node to see your referral rewards"
    p.tvInviterClaimed.text = s?.let { "Claimed: ${srmdText(it.inviterClaimedTotal)}" }.orEmpty()
}
