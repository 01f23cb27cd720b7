/*
 * Sets up the rewards panel on MainActivity and holds helpers shared with other panels. Four
 * buttons (staking subscribe, activate, claim, and activity claim) send through submitFromUi, and
 * each refreshes the panel once the node answers. A refresh reads the reward stats and, when the
 * node runs and a positive amount is typed, a staking estimate for that amount. showRewardStats
 * then fills or clears every field. refreshWhenShownOrNewBlock refreshes a panel only while it is
 * visible, on tab selection or when the block-height text changes.
 */
package protocol.sarmad.android

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import protocol.sarmad.contracts.StakingRewardContract
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.metrics.RewardStats

// Rewards panel (tab_rewards): staking and activity rewards.

internal fun MainActivity.setupRewardsPanel() {
    val p = binding.panelRewards
    // The amount field is looked up by id from the panel root, not through the binding.
    val amountField = p.root.findViewById<EditText>(R.id.etStakingAmount)
    p.btnSubscribeStaking.setOnClickListener {
        // Only an unparsable amount is stopped here; the 3–33 SRMD range in the message is not
        // checked in this code.
        val amount = SarmadAmount.parse(amountField.text.toString())
        if (amount == null) {
            Toast.makeText(this, "Enter the amount to subscribe (3–33 SRMD)", Toast.LENGTH_LONG).show()
            return@setOnClickListener
        }
        submitFromUi("Staking subscription", { svc -> submitStakingPaymentResult(svc, wallet, amount) }) { refreshRewardsPanel() }
    }
    p.btnActivateStaking.setOnClickListener {
        submitFromUi("Staking activation", { svc -> submitContractTxResult(svc) { wallet.createActivateStaking() } }) { refreshRewardsPanel() }
    }
    p.btnClaimStaking.setOnClickListener {
        submitFromUi("Staking claim", { svc -> submitContractTxResult(svc) { wallet.createClaimStaking() } }) { refreshRewardsPanel() }
    }
    p.btnClaimActivityRewards.setOnClickListener {
        submitFromUi("Activity claim", { svc -> submitContractTxResult(svc) { wallet.createClaimActivity() } }) { refreshRewardsPanel() }
    }
    // Starts with all buttons disabled and the "start the node" text until the first refresh.
    showRewardStats(null, null)
    refreshWhenShownOrNewBlock(p.root) { refreshRewardsPanel() }
}

/** Reads the node's reward stats (and the estimate for the amount typed) and shows them. */
private fun MainActivity.refreshRewardsPanel() {
    lifecycleScope.launch {
        val stats = runCatching { fetchRewardStats(this@refreshRewardsPanel, wallet.getAddress()) }.getOrNull()
        val amount = SarmadAmount.parse(binding.panelRewards.root.findViewById<EditText>(R.id.etStakingAmount).text.toString())
        val svc = nodeService
        // An estimate is requested only with a running node and a positive parsed amount; a failed
        // estimate is dropped, and the line shows no extra part.
        val withAmount = if (svc != null && amount != null && amount > 0L) {
            runCatching { amount to estimateStakingPayment(svc, wallet, amount) }.getOrNull()
        } else null
        showRewardStats(stats, withAmount)
    }
}

private fun MainActivity.showRewardStats(s: RewardStats?, withAmount: Pair<Long, Double>?) {
    val p = binding.panelRewards
    // Each button is enabled only when stats exist and the matching flag is true.
    p.btnSubscribeStaking.isEnabled = s?.canSubscribeStaking == true
    p.btnActivateStaking.isEnabled = s?.canActivateStaking == true
    p.btnClaimStaking.isEnabled = s?.canClaimStaking == true
    p.btnClaimActivityRewards.isEnabled = s?.canClaimActivity == true
    // Clears every other field, so values from an earlier read don't stay on screen after the node
    // stops.
    if (s == null) {
        p.tvStakingMonths.text = "Start the node to see your rewards"
        listOf(
            p.tvStakingNextPayment, p.tvStakingNextMonthEstimate, p.tvStakingClaimable, p.tvStakingClaimed,
            p.tvActivityHours, p.tvActivityEpochSettle, p.tvActivityCooldown, p.tvActivityClaimable, p.tvActivityClaimed,
        ).forEach { it.text = "" }
        return
    }
    p.tvStakingMonths.text = "Paid months: ${s.stakingPaidMonths} of ${s.stakingRequiredMonths}" +
        (if (s.stakingMatured) " (stake active)" else "") + ", shares ${srmdText(s.stakingShares)}"
    // Integer division gives the current month index, the whole number of MONTH_SECONDS since
    // timestamp zero.
    val thisMonth = s.networkTimestampSeconds / StakingRewardContract.MONTH_SECONDS
    // The branches are checked in order: a matured stake needs no payment, a payment already made
    // for this month shows the days left, and anything else is due.
    p.tvStakingNextPayment.text = when {
        s.stakingMatured -> "Stake active: no more payments"
        s.stakingLastPaidMonthIndex == thisMonth ->
            "Month ${s.stakingLastPaidMonthIndex} paid; next payment in ${s.stakingDaysUntilNextPayment} day(s)"
        else -> "Payment for month $thisMonth due"
    }
    // The estimates are Doubles and are cut toward zero by toLong before formatting.
    p.tvStakingNextMonthEstimate.text = "Next month estimate: ${srmdText(s.stakingNextMonthEstimate.toLong())}" +
        (withAmount?.let { (amount, est) -> " (${srmdText(est.toLong())} with ${srmdText(amount)} more)" } ?: "")
    p.tvStakingClaimable.text = "Claimable: ${srmdText(s.stakingClaimableEstimate)}"
    p.tvStakingClaimed.text = "Claimed: ${srmdText(s.stakingClaimedTotal)}"
    // Block-based epochs count eligible blocks and remaining blocks; time-based ones count logged
    // hours and remaining time.
    p.tvActivityHours.text =
        if (s.activityBlockEpoch) "Eligible blocks: ${s.activityEligibleBlocks}" else "Hours logged: ${s.activityHoursLogged}"
    p.tvActivityEpochSettle.text = if (s.activityBlockEpoch) {
        "Epoch settles in ${s.activityEpochRemainingBlocks} block(s)"
    } else {
        "Epoch settles in ${duration(s.activityEpochRemainingSeconds)}"
    }
    // A cooldown of zero or less shows as "none".
    p.tvActivityCooldown.text =
        if (s.activityClaimCooldownSeconds > 0L) "Claim cooldown: ${duration(s.activityClaimCooldownSeconds)}" else "Claim cooldown: none"
    p.tvActivityClaimable.text = "Claimable: ${srmdText(s.activityClaimable)}"
    p.tvActivityClaimed.text = "Claimed: ${srmdText(s.activityClaimedTotal)}"
}

internal fun srmdText(units: Long): String = "${SarmadAmount.format(units)} SRMD"

/**
 * For example, 3725 seconds gives 3725/3600 = 1 hour and 125/60 = 2 minutes, shown as "1 h 2 min";
 * leftover seconds are dropped.
 */
private fun duration(seconds: Long): String = "${seconds / 3600} h ${seconds % 3600 / 60} min"

/**
 * Submits through the running node and shows the node's answer; [after] runs once it answered.
 * Without a running node nothing is sent.
 */
internal fun MainActivity.submitFromUi(what: String, submit: suspend (NodeService) -> Result<Unit>, after: () -> Unit) {
    // Without a running node only a toast is shown; submit and after never run.
    val svc = nodeService
    if (svc == null) {
        Toast.makeText(this, "Start the node first", Toast.LENGTH_LONG).show()
        return
    }
    lifecycleScope.launch {
        val result = submit(svc)
        // Failures come back inside the Result, which shows the exception's message, or the
        // exception itself when it has none.
        val text = result.fold(
            { "$what sent; it takes effect once a block holds it" },
            { "$what refused: ${it.message ?: it}" },
        )
        Toast.makeText(this@submitFromUi, text, Toast.LENGTH_LONG).show()
        // Runs after both success and refusal, so the panel re-reads either way.
        after()
    }
}

/**
 * Runs [refresh] when [panel]'s tab is shown or tapped again (MainActivity's own tab listener, added
 * first, has already made it visible) and, while it is shown, when the node shows a new block height.
 */
internal fun MainActivity.refreshWhenShownOrNewBlock(panel: View, refresh: () -> Unit) {
    // The visibility check makes only the panel currently shown refresh, even though every panel
    // adds a listener to the same tab layout.
    binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            if (panel.visibility == View.VISIBLE) refresh()
        }
        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = onTabSelected(tab)
    })
    // Any change to the node panel's block-height text counts as a new block.
    binding.panelNode.tvBlockHeight.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (panel.visibility == View.VISIBLE) refresh()
        }
    })
}
