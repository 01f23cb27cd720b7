/*
 * Derives a deterministic producer order for a cycle from its active addresses and a hex seed, so
 * every node holding the same snapshot reaches the same answer. shuffleOrder is the core: it sorts
 * and dedupes the addresses, then runs a Fisher–Yates shuffle driven by an xorshift64* generator
 * seeded from a SHA3-256 hash of the seed. nextProducer, remainingOrder and producerAtSkipDepth
 * each recompute the full shuffle and then drop completed addresses. No state is kept between
 * calls, so callers need no particular order of calls.
 */
package protocol.sarmad.consensus

import protocol.sarmad.core.HashUtils

/**
 * Deterministic producer rotation scheduler.
 *
 * This scheduler computes the producer order for a cycle deterministically from:
 * - active addresses (VPS cycle set)
 * - cycle seed
 */
object ProducerScheduler {

    data class CycleSnapshot(
        val cycleId: Long,
        val seedHex: String,
        val activeAddresses: List<String>,
        val completedAddresses: Set<String> = emptySet()
    )

    /**
     * Compute a deterministic shuffled order for producers in this cycle.
     *
     * Input ordering does not matter; we sort first for strict determinism.
     */
    fun shuffleOrder(activeAddresses: List<String>, seedHex: String): List<String> {
        /**
         * Deduping and sorting first means duplicate entries and caller ordering cannot change the
         * result; an empty or single-address list is returned as is.
         */
        val sorted = activeAddresses.distinct().sorted()
        if (sorted.size <= 1) return sorted

        val out = sorted.toMutableList()
        var state = seedToState(seedHex)

        // Fisher–Yates, driven by a local xorshift64* PRNG seeded from the cycle seed.
        for (i in out.size - 1 downTo 1) {
            state = nextState(state)
            // The unsigned remainder keeps j within 0..i even when state is negative as a signed
            // Long; for example, i = 3 always gives j in 0..3.
            val j = java.lang.Long.remainderUnsigned(state, (i + 1).toLong()).toInt()
            val tmp = out[i]
            out[i] = out[j]
            out[j] = tmp
        }
        return out
    }

    fun nextProducer(snapshot: CycleSnapshot): String? {
        val order = shuffleOrder(snapshot.activeAddresses, snapshot.seedHex)
        // Returns null when the active list is empty or every address has completed.
        return order.firstOrNull { it !in snapshot.completedAddresses }
    }

    fun isCycleComplete(snapshot: CycleSnapshot): Boolean {
        // An empty active set counts as a finished cycle.
        if (snapshot.activeAddresses.isEmpty()) return true
        val active = snapshot.activeAddresses.distinct().toSet()
        if (active.isEmpty()) return true
        return active.all { it in snapshot.completedAddresses }
    }

    /**
     * Return the remaining deterministic producer order for this cycle snapshot.
     * Completed producers are filtered out.
     */
    fun remainingOrder(snapshot: CycleSnapshot): List<String> {
        val order = shuffleOrder(snapshot.activeAddresses, snapshot.seedHex)
        return order.filter { it !in snapshot.completedAddresses }
    }

    fun isExpectedProducer(snapshot: CycleSnapshot, producerAddress: String): Boolean {
        // When nextProducer is null it never equals a non-null address, so the result is false
        // once nothing remains.
        return nextProducer(snapshot) == producerAddress
    }

    /**
     * Returns true when every VPS-active address belongs to the chain cycle set,
     * so the VPS view does not invent new active producers.
     * An empty chain set or an empty VPS set is always allowed.
     */
    fun vpsCycleSetAllowed(chainSet: Collection<String>, vpsActive: Collection<String>): Boolean {
        if (chainSet.isEmpty()) return true
        val chain = chainSet.toSet()
        if (vpsActive.isEmpty()) return true
        return vpsActive.all { it in chain }
    }

    /**
     * Skip-depth fallback: find the producer at the given depth in the remaining order.
     * If skipDepth exceeds the available producers, returns null.
     */
    fun producerAtSkipDepth(snapshot: CycleSnapshot, skipDepth: Int): String? {
        val order = remainingOrder(snapshot)
        // Depth 0 is the next producer. With three remaining producers, depth 2 gives the last
        // one, while depth 3 or any negative depth gives null.
        return if (skipDepth in order.indices) order[skipDepth] else null
    }

    private fun seedToState(seedHex: String): Long {
        // Use SHA3-256(seedHex) and fold first 8 bytes into a stable seed.
        val normalized = seedHex.lowercase().padStart(64, '0').take(64)
        val digest = HashUtils.sha3_256(normalized.toByteArray(Charsets.UTF_8))
        var v = 0L
        for (i in 0 until 8) {
            // Folds the first 8 digest bytes big-endian; the 0xFF mask stops a negative byte from
            // sign-extending over higher bits.
            v = (v shl 8) or (digest[i].toLong() and 0xFFL)
        }
        // xorshift maps a zero state to zero forever, so zero is replaced with 1.
        return if (v == 0L) 1L else v
    }

    private fun nextState(state: Long): Long {
        // xorshift64*
        var x = state
        x = x xor (x ushr 12)
        x = x xor (x shl 25)
        x = x xor (x ushr 27)
        // The multiplication wraps modulo 2^64, which keeps the state a plain Long.
        return x * 2685821657736338717L
    }
}
