/*
 * Runs the Referral, Rewards and Node tabs against a node that produces every block, where each
 * block pays this wallet 2 SRMD. Amounts are in units where 1 SRMD is 1_000_000. The test shares a
 * referral link, onboards a second wallet from it, and registers that invitee through this node.
 * It then checks that an empty referral claim is rejected, that a staking subscription outside the
 * allowed range is refused, and that a valid subscription plus the bond lock take 3 SRMD each. The
 * waits run in order because each step needs the balance from more blocks.
 */
package protocol.sarmad.android

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.wallet.Wallet

/**
 * The Rewards and Referral tabs and the Node tab's bond controls, against the coordinator stand-in with
 * this wallet's node producing every block (2 SRMD each to this wallet).
 */
@RunWith(RobolectricTestRunner::class)
class RewardsReferralTest {

    /**
     * The upper limit for any wait that depends on new blocks being produced.
     */
    private val blockWaitMs = 150_000L

    @Test
    fun stakingBondClaimAndReferralLinkThroughTheTabs() {
        NodeTestSupport.startCoordinator()
        try {
            NodeTestSupport.saveWallet()
            val activity = NodeTestSupport.launch()
            val b = activity.binding
            val me = activity.wallet.getAddress()

            // The referral link shared from the Referral tab, opened as an install link by a new wallet
            // (SplashActivity's capture, then what onboarding saves).
            b.tabLayout.getTabAt(4)!!.select()
            b.panelReferral.btnShareReferralLink.performClick()
            // Sharing starts a chooser whose EXTRA_INTENT carries the link as its EXTRA_TEXT.
            val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val link = Uri.parse(shared.getStringExtra(Intent.EXTRA_TEXT))
            val context = RuntimeEnvironment.getApplication()
            val newDir = context.filesDir.resolve("new-wallet")
            assertEquals(InviterCapture.Source.LINK, InviterCapture.captureFromIntent(context, newDir, Intent(Intent.ACTION_VIEW, link)))
            val newStorage = WalletStorage(newDir, context)
            newStorage.completeOnboarding(Wallet().createNew().second)
            // Moves the pending inviter into the saved inviter, as onboarding does.
            newStorage.setInviter(newStorage.getPendingInviter())
            val invitee = Wallet().createFromSeedPhrase(newStorage.getSeed()!!, newStorage.getInviter())
            // The invitee's wallet must name this wallet as its inviter.
            assertEquals(me, invitee.inviterAddress)

            val svc = NodeTestSupport.startNode(activity)!!
            fun balance() = NodeTestSupport.read { svc.stateDb.getBalance(me) }

            // Funded by its first blocks: the invitee's registration goes through this node (as the
            // invitee's own node would send it), and a referral claim with nothing to claim.
            NodeTestSupport.waitUntil("3 SRMD from block rewards", blockWaitMs) { balance() >= 3_000_000L }
            // The invitee's registration is submitted through this node because the invitee runs
            // no node of its own.
            assertTrue(NodeTestSupport.read { svc.submitTransaction(invitee.createInviteRegister()) }.isSuccess)
            b.tabLayout.getTabAt(4)!!.select()
            assertFalse(b.panelReferral.btnClaimReferralRewards.isEnabled)
            // performClick runs the click handler even on a disabled button, so a claim is sent
            // anyway and should be rejected.
            b.panelReferral.btnClaimReferralRewards.performClick()
            NodeTestSupport.waitUntil("the invitee bound to this inviter", blockWaitMs) {
                NodeTestSupport.read { svc.stateDb.getAccount(invitee.getAddress())?.inviterAddress } == me
            }
            NodeTestSupport.waitUntil("the node's refusal of the claim", 10_000) {
                b.panelNode.tvConsoleLog.text.contains("(INVITE:CLAIM) rejected by the state")
            }
            b.tabLayout.getTabAt(4)!!.select()
            NodeTestSupport.idle()
            // With the claim rejected, the claimed total stays at zero.
            assertEquals("Claimed: 0 SRMD", b.panelReferral.tvInviterClaimed.text.toString())

            // Subscribe (an amount out of the contract's range is refused first) and lock the bond.
            b.tabLayout.getTabAt(3)!!.select()
            val amount = b.panelRewards.root.findViewById<EditText>(R.id.etStakingAmount)
            // 6 SRMD covers the 3 SRMD subscription and the 3 SRMD bond.
            NodeTestSupport.waitUntil("6 SRMD and Subscribe enabled", blockWaitMs) {
                balance() >= 6_000_000L && b.panelRewards.btnSubscribeStaking.isEnabled
            }
            // 2 SRMD is below the 3 to 33 SRMD range, so the subscription is refused at once with
            // a toast.
            amount.setText("2")
            b.panelRewards.btnSubscribeStaking.performClick()
            NodeTestSupport.idle()
            assertEquals("Staking subscription refused: Subscription must be 3\u201333 SRMD", ShadowToast.getTextOfLatestToast())
            amount.setText("3")
            b.panelRewards.btnSubscribeStaking.performClick()
            NodeTestSupport.waitUntil("the subscription sent", 10_000) { ShadowToast.getTextOfLatestToast().startsWith("Staking subscription sent") }
            b.tabLayout.getTabAt(0)!!.select()
            NodeTestSupport.idle()
            // The bond can be locked once a subscription has been sent.
            assertTrue(b.panelNode.btnLockBond.isEnabled)
            b.panelNode.btnLockBond.performClick()
            NodeTestSupport.waitUntil("the bond lock sent", 10_000) { ShadowToast.getTextOfLatestToast().startsWith("Bond lock sent") }

            NodeTestSupport.waitUntil("the bond locked", blockWaitMs) { b.panelNode.tvBondStatus.text == "Bond: 3 SRMD locked" }
            // After the lock, only Unbond stays available.
            assertFalse(b.panelNode.btnLockBond.isEnabled)
            assertTrue(b.panelNode.btnUnbond.isEnabled)
            // Every block is this node's: 2 SRMD each, less the 3 SRMD subscription and the 3 SRMD bond.
            NodeTestSupport.waitUntil("the balance 6 SRMD lower", 5_000) {
                val height = b.panelNode.tvBlockHeight.text.toString().toLong()
                // For example, at height 5 the balance shows 10 SRMD less 6, which is 4 SRMD. The
                // height is read on each pass because blocks keep arriving.
                b.panelNode.tvUserBalance.text.toString() == "${SarmadAmount.format(height * 2_000_000L - 6_000_000L)} SRMD"
            }
            b.tabLayout.getTabAt(3)!!.select()
            NodeTestSupport.waitUntil("the paid month", 5_000) { b.panelRewards.tvStakingMonths.text.startsWith("Paid months: 1 of 3") }
            assertTrue(b.panelRewards.tvStakingNextPayment.text.toString(), b.panelRewards.tvStakingNextPayment.text.contains(" paid; next payment in "))
            // A paid subscription disables both Subscribe and Activate.
            assertFalse(b.panelRewards.btnSubscribeStaking.isEnabled)
            assertFalse(b.panelRewards.btnActivateStaking.isEnabled)
        } finally {
            NodeTestSupport.end()
        }
    }
}
