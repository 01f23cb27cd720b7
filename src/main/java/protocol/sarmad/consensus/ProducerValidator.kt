/*
 * Checks that a block came from the producer the scheduler expects for the given cycle snapshot.
 * It derives the producer address from the header public key, then requires the address to be
 * active and not yet completed. It reads the skip depth from the header nonce and compares the
 * address to ProducerScheduler.producerAtSkipDepth. The first failing check returns with its
 * message.
 */
package protocol.sarmad.consensus

import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Block

object ProducerValidator {

    data class ValidationResult(
        val valid: Boolean,
        val message: String? = null
    )

    fun validate(
        block: Block,
        snapshot: ProducerScheduler.CycleSnapshot,
        allowedSkipDepth: Int = 0
    ): ValidationResult {
        /**
         * The return inside ifEmpty exits validate, not just the lambda.
         */
        val minerPublicKey = block.header.minerPublicKey.ifEmpty {
            return ValidationResult(false, "Missing producer public key")
        }

        val minerAddress = try {
            AddressUtils.publicKeyToAddress(minerPublicKey.hexToBytes())
        } catch (_: Exception) {
            return ValidationResult(false, "Invalid producer public key")
        }

        if (minerAddress !in snapshot.activeAddresses) {
            return ValidationResult(false, "Producer not in active cycle set")
        }

        if (minerAddress in snapshot.completedAddresses) {
            return ValidationResult(false, "Producer already completed this cycle")
        }

        // The header nonce carries the skip depth.
        val skipDepth = block.header.nonce.toInt().let { if (it < 0) 0 else it }
        /**
         * With the default of 0, only the next producer in the remaining order is accepted.
         */
        if (skipDepth > allowedSkipDepth) {
            return ValidationResult(false, "Skip depth $skipDepth exceeds allowed $allowedSkipDepth")
        }

        val expected = ProducerScheduler.producerAtSkipDepth(snapshot, skipDepth)
            ?: return ValidationResult(false, "No producer available at skip depth $skipDepth")

        return if (expected == minerAddress) {
            ValidationResult(true)
        } else {
            ValidationResult(false, "Unexpected producer: got $minerAddress expected $expected")
        }
    }

    private fun String.hexToBytes(): ByteArray =
        chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
