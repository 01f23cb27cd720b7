/*
 * Checks OnboardingActivity's create and restore paths by reading what WalletStorage holds after
 * each click, and checks InviterCapture's handling of intents. Creating a wallet saves the phrase
 * only after the confirm word matches and the saved box is checked. Restoring refuses empty or
 * invalid phrases and an invalid inviter address, but accepts a valid phrase that is padded and
 * uppercased. Inviter capture takes the address from a nested install link and ignores plain
 * clipboard text.
 */
package protocol.sarmad.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import protocol.sarmad.android.databinding.ActivityOnboardingBinding
import protocol.sarmad.wallet.Wallet

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    /**
     * The binding is rebuilt from the first child of the content view, which holds the layout the
     * activity inflated.
     */
    private fun binding(activity: OnboardingActivity): ActivityOnboardingBinding =
        ActivityOnboardingBinding.bind((activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0))

    /**
     * Points at the same "blockchain" directory onboarding writes to.
     */
    private fun storage(activity: OnboardingActivity) = WalletStorage(activity.filesDir.resolve("blockchain"), activity)

    @Test
    fun createWalletSavesPhraseOnlyAfterConfirmation() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val b = binding(activity)
        b.btnCreateWallet.performClick()
        val phrase = b.tvSeedPhrase.text.toString()
        assertTrue(Wallet.isValidSeedPhrase(phrase))
        // The prompt names a 1-based word number such as "#3", which becomes list index 2.
        val index = Regex("#(\\d+)").find(b.tvConfirmWordPrompt.text)!!.groupValues[1].toInt() - 1
        b.etConfirmWord.setText(phrase.split(" ")[index])
        // The right word alone is not enough while the saved box is unchecked.
        assertFalse("finish before the saved box is checked", b.btnFinishCreate.isEnabled)
        b.cbSeedSaved.isChecked = true
        // With the box checked, a wrong word must disable Finish again.
        b.etConfirmWord.setText("wrong")
        assertFalse("finish with a wrong word", b.btnFinishCreate.isEnabled)
        b.etConfirmWord.setText(phrase.split(" ")[index])
        assertTrue(b.btnFinishCreate.isEnabled)
        b.btnFinishCreate.performClick()
        assertEquals(phrase, storage(activity).getSeed())
        // Finishing opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun restoreRefusesEmptyAndWrongPhrasesAndBadInviter() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val b = binding(activity)
        b.btnRestoreWallet.performClick()
        b.etRestoreSeed.setText("")
        b.btnFinishRestore.performClick()
        b.etRestoreSeed.setText("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon")
        b.btnFinishRestore.performClick()
        // Neither the empty phrase nor the repeated-word phrase leaves a seed in storage.
        assertNull(storage(activity).getSeed())

        val (wallet, phrase) = Wallet().createNew()
        // Extra spaces and uppercase letters are accepted later, but here the invalid inviter
        // alone blocks saving.
        b.etRestoreSeed.setText("  " + phrase.uppercase() + " ")
        b.etInviterAddress.setText("SRMDnot-an-address")
        b.btnFinishRestore.performClick()
        assertNull(storage(activity).getSeed())

        val inviter = Wallet().createNew().first.getAddress()
        b.etInviterAddress.setText(inviter)
        b.btnFinishRestore.performClick()
        // The stored phrase equals the original lowercase one, so restore trims and lowercases the
        // input before saving.
        assertEquals(phrase, storage(activity).getSeed())
        assertEquals(inviter, storage(activity).getInviter())
        // The restored phrase must derive the same address as the wallet that created it.
        assertEquals(wallet.getAddress(), Wallet().createFromSeedPhrase(storage(activity).getSeed()!!).getAddress())
    }

    @Test
    fun inviterIsTakenFromInstallLinkButNotFromPlainClipboardText() {
        val context = RuntimeEnvironment.getApplication()
        val inviter = Wallet().createNew().first.getAddress()
        val dir = context.filesDir.resolve("link")
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds ordinary text, so nothing there may be taken as an inviter.
        cm.setPrimaryClip(ClipData.newPlainText("x", "hello there"))
        // A blank intent yields null even though the clipboard has text.
        assertNull(InviterCapture.captureFromIntent(context, dir, Intent()))

        // The inviter link is URL-encoded inside the install link's url parameter, so capture must
        // decode it before reading the inviter.
        val link = Uri.parse("sarmad://install?url=" + Uri.encode("sarmad://open?inviter=$inviter"))
        assertEquals(InviterCapture.Source.LINK, InviterCapture.captureFromIntent(context, dir, Intent(Intent.ACTION_VIEW, link)))
        // Capture stores the inviter as pending in the directory it was given, not as the final
        // inviter.
        assertEquals(inviter, WalletStorage(dir, context).getPendingInviter())
    }
}
