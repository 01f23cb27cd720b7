/*
 * Holds 32 MB direct byte buffers as a RAM reservation that counts as ready at 3 buffers and stops
 * growing at 13 (96–416 MB). ensure chooses between refilling from empty and topping up, and
 * fillToMax allocates until the cap or a failure. On failure the held buffers are kept only if
 * they meet the minimum; otherwise all are released. All access to the shared list is under a lock
 * on that list.
 */
package protocol.sarmad.storage

import java.nio.ByteBuffer

object ProducerRamReserve {
    private const val PAGE = 4096
    private const val SLAB = 32 * 1024 * 1024
    private const val MIN_SLABS = 3
    private const val MAX_SLABS = 13
    private val slabs = mutableListOf<ByteBuffer>()

    fun heldBytes(): Long = synchronized(slabs) { slabs.sumOf { it.capacity().toLong() } }

    fun ready(): Boolean = slabCount() >= MIN_SLABS

    fun slabCount(): Int = synchronized(slabs) { slabs.size }

    fun ensure(log: ((String) -> Unit)? = null): Result {
        if (ready() && slabCount() >= MAX_SLABS) {
            return Result(true, "Producer RAM ready", heldBytes())
        }
        if (!ready()) {
            // Below the minimum, any buffers left over from an earlier failed attempt are dropped
            // so the fill starts from zero.
            release()
            log?.invoke("Reserving mining RAM (3–13 slabs, 96–416 MB)…")
        } else {
            return fillToMax(log)
        }
        return fillToMax(log)
    }

    private fun fillToMax(log: ((String) -> Unit)?): Result {
        // Starts from the bytes already held, so a top-up from 5 slabs reports 160 MB plus
        // whatever this call adds.
        var total = heldBytes()
        return try {
            while (slabCount() < MAX_SLABS) {
                val b = ByteBuffer.allocateDirect(SLAB)
                // Write one byte per page so the whole slab is touched.
                var off = 0
                // With 4096-byte pages, this loop writes 8192 bytes into each 32 MB slab.
                while (off < SLAB) {
                    b.put(off, 0xA5.toByte())
                    off += PAGE
                }
                b.put(SLAB - 1, 0x5A)
                synchronized(slabs) {
                    slabs.add(b)
                    total += SLAB
                }
            }
            val n = slabCount()
            log?.invoke("Producer RAM reserved ($n slabs, ${n * 32} MB)")
            Result(true, "Producer RAM reserved", total)
        } catch (_: OutOfMemoryError) {
            finishPartial(log)
        } catch (e: Exception) {
            val n = slabCount()
            if (n >= MIN_SLABS) {
                log?.invoke("RAM reserve stopped at $n slabs (${n * 32} MB). Mining allowed.")
                Result(true, "Producer RAM partial", heldBytes())
            } else {
                release()
                val msg = "Need at least $MIN_SLABS RAM slabs (96 MB) to mine this wallet"
                log?.invoke(msg)
                Result(false, msg)
            }
        }
    }

    private fun finishPartial(log: ((String) -> Unit)?): Result {
        val n = slabCount()
        val mb = n * 32
        return if (n >= MIN_SLABS) {
            log?.invoke("Producer RAM partial ($n slabs, $mb MB). Mining allowed.")
            Result(true, "Producer RAM partial ($n slabs)", heldBytes())
        } else {
            release()
            val msg = "Need at least $MIN_SLABS RAM slabs (96 MB) to mine this wallet (held $n)"
            log?.invoke(msg)
            Result(false, msg)
        }
    }

    fun release() {
        synchronized(slabs) { slabs.clear() }
    }

    data class Result(val ok: Boolean, val message: String, val bytes: Long = 0)
}
