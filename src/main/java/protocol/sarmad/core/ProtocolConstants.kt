/*
 * Network-wide constants and small rules. They cover where to find coordinator directories, the
 * transfer fee, and the activation heights for block-based activity epochs and producer admission.
 * They also give the activity share count, the legacy epoch length (3,333 × 33 = 109,989 s) and
 * the block size limit. All values are fixed except the directory list, which reads a system
 * property on every access.
 */
package protocol.sarmad.core

object ProtocolConstants {

    /** Used when the JVM system property "sarmad.coordinator.url" is not set. */
    const val DEFAULT_COORDINATOR_DIRECTORY_URL = "http://203.0.113.10:9334"

    /**
     * Coordinator directory URLs: the JVM system property "sarmad.coordinator.url" (one URL or
     * several separated by commas), else [DEFAULT_COORDINATOR_DIRECTORY_URL]. Read on each access.
     */
    val COORDINATOR_DIRECTORY_URLS: List<String>
        get() = (System.getProperty("sarmad.coordinator.url") ?: "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { listOf(DEFAULT_COORDINATOR_DIRECTORY_URL) }

    /** Plain transfers pay 0.1% of the amount, at least 1,000 units (0.001 SRMD). */
    const val MIN_TRANSFER_GAS_FEE = 1_000L
    const val TRANSFER_GAS_FEE_DIVISOR = 1_000L

    /**
     * Example: an amount of 500,000 gives 500, which is raised to 1,000; an amount of 5,000,000
     * gives 5,000.
     */
    fun transferGasFee(amount: Long): Long = maxOf(MIN_TRANSFER_GAS_FEE, amount / TRANSFER_GAS_FEE_DIVISOR)

    /** Blocks per activity epoch, as in StateProcessor.settleActivityEpochBlocks. */
    const val ARSC_EPOCH_BLOCKS = 3333L

    /** Activity rewards switch from time epochs to block epochs after the first epoch of blocks. */
    const val ARSC_BLOCK_EPOCH_ACTIVATION_HEIGHT = ARSC_EPOCH_BLOCKS

    /**
     * Heights 0–3,332 use time epochs; height 3,333 and above use block epochs.
     */
    fun arscBlockEpochActive(height: Long): Boolean = height >= ARSC_BLOCK_EPOCH_ACTIVATION_HEIGHT

    /** From this height only producers with an active bond are in the chain producer set. */
    const val PRODUCER_ADMISSION_ACTIVATION_HEIGHT = 3333L

    /**
     * Uses the same 3,333 threshold as the block-epoch switch, but through a separate constant.
     */
    fun producerAdmissionRequired(chainHeight: Long): Boolean = chainHeight >= PRODUCER_ADMISSION_ACTIVATION_HEIGHT

    /** One share per eligible block; never negative. */
    fun arscSharesFromEligibleBlocks(eligibleBlocks: Long): Long = maxOf(0L, eligibleBlocks)

    /** Legacy (time-based) activity epoch: one block epoch at the 33 s block time. */
    fun activeEpochSeconds(): Long = ARSC_EPOCH_BLOCKS * BlockTimeSchedule.BLOCK_TIME_SECONDS

    /** Most bytes of transactions (Transaction.sizeBytes) in one block: 1 MB. */
    const val BLOCK_SIZE_LIMIT_BYTES = 1_000_000

    /**
     * Returns the same limit at every height.
     */
    fun getBlockSizeLimit(height: Long): Int = BLOCK_SIZE_LIMIT_BYTES
}
