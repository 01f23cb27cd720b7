/*
 * Runs first-time setup, where the user either creates a new wallet or restores one from a seed
 * phrase, and then hands over to MainActivity. Creating generates a phrase and picks one random
 * word position. The finish button turns on only when the "saved" box is ticked and that word is
 * typed correctly. Restoring checks an optional inviter address first, then the phrase. Both paths
 * end in finishOnboarding, which stores the phrase and the inviter. newPhrase and confirmIndex are
 * written only by showCreate and read by the copy, check and finish handlers.
 */
package protocol.sarmad.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.security.SecureRandom
import protocol.sarmad.android.databinding.ActivityOnboardingBinding
import protocol.sarmad.wallet.Wallet

/** First run: create a wallet (phrase shown and confirmed) or restore one, then open [MainActivity]. */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var storage: WalletStorage
    /**
     * Stays null until showCreate runs; while it is null, copying puts empty text on the clipboard
     * and the finish-create button does nothing.
     */
    private var newPhrase: String? = null
    /**
     * A zero-based index into the phrase's space-separated words; the prompt shows it plus one.
     */
    private var confirmIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        storage = WalletStorage(filesDir.resolve("blockchain"), this)
        // Prefills the inviter field from storage, so a pending inviter goes through the restore
        // path's validation like a typed one.
        storage.getPendingInviter()?.let { binding.etInviterAddress.setText(it) }

        binding.btnCreateWallet.setOnClickListener { showCreate() }
        binding.btnRestoreWallet.setOnClickListener { showPage(binding.pageRestore) }
        binding.btnBackFromCreate.setOnClickListener { showPage(binding.pageWelcome) }
        binding.btnBackFromRestore.setOnClickListener { showPage(binding.pageWelcome) }
        binding.btnCopySeed.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("seed", newPhrase.orEmpty()))
        }
        binding.cbSeedSaved.setOnCheckedChangeListener { _, _ -> updateFinishCreate() }
        binding.etConfirmWord.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = updateFinishCreate()
        })
        // The create path takes the pending inviter from storage directly, not from the inviter
        // text field.
        binding.btnFinishCreate.setOnClickListener { newPhrase?.let { finishOnboarding(it, storage.getPendingInviter()) } }
        binding.btnFinishRestore.setOnClickListener { restore() }
        showPage(binding.pageWelcome)
    }

    /**
     * Exactly one of the three pages is visible after each call, matched by identity.
     */
    private fun showPage(page: View) {
        for (p in listOf(binding.pageWelcome, binding.pageCreateSeed, binding.pageRestore)) {
            p.visibility = if (p === page) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each call makes a brand-new wallet, so going back and pressing create again gives a
     * different phrase and resets the checkbox and the typed word.
     */
    private fun showCreate() {
        val phrase = Wallet().createNew().second
        newPhrase = phrase
        // For a 24-word phrase, nextInt(24) gives 0..23, so the prompt asks for a word between #1
        // and #24.
        confirmIndex = SecureRandom().nextInt(phrase.split(" ").size)
        binding.tvSeedPhrase.text = phrase
        binding.tvConfirmWordPrompt.text = "Type word #${confirmIndex + 1} of your phrase"
        binding.etConfirmWord.setText("")
        binding.cbSeedSaved.isChecked = false
        updateFinishCreate()
        showPage(binding.pageCreateSeed)
    }

    private fun updateFinishCreate() {
        // getOrNull returns null for an out-of-range index, and a null newPhrase also gives null;
        // either way the button stays disabled.
        val word = newPhrase?.split(" ")?.getOrNull(confirmIndex)
        // For example, with the word "apple" and the box ticked, typing " Apple " enables the
        // button, because the input is trimmed and compared ignoring case.
        binding.btnFinishCreate.isEnabled = binding.cbSeedSaved.isChecked &&
            word != null && binding.etConfirmWord.text.toString().trim().equals(word, ignoreCase = true)
    }

    private fun restore() {
        val phrase = binding.etRestoreSeed.text.toString()
        val inviter = InviterCapture.sanitize(binding.etInviterAddress.text.toString())
        // The inviter is checked before the phrase, so an invalid inviter stops here with a status
        // message and the phrase is never examined.
        if (inviter != null && !InviterCapture.looksLikeAddress(inviter)) {
            binding.tvInviterStatus.text = "Inviter address is not valid"
            return
        }
        if (phrase.isBlank() || !Wallet.isValidSeedPhrase(phrase)) {
            Toast.makeText(this, "Seed phrase is not valid", Toast.LENGTH_LONG).show()
            return
        }
        binding.tvInviterStatus.text = inviter?.let { "Inviter: $it" }.orEmpty()
        // Stores the normalized phrase, not the raw text that was typed.
        finishOnboarding(Wallet.normalizeSeedPhrase(phrase), inviter)
    }

    private fun finishOnboarding(phrase: String, inviter: String?) {
        // Stores the phrase before the inviter; finish() then closes onboarding, so Back from
        // MainActivity does not return here.
        storage.completeOnboarding(phrase)
        inviter?.let { storage.setInviter(it) }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
