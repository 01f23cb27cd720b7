/*
 * Makes sure the data directory accounts for at least 1 GiB (1073741824 bytes) by counting every
 * file under it and sizing a single padding file to cover the gap. ready answers without writing
 * anything. ensure runs the same sums, checks usable space, then writes zero-filled chunks to the
 * pad, or shrinks the pad when chain data has grown. dirBytes supplies the chain total and leaves
 * the pad out of it.
 */
package protocol.sarmad.storage

import java.io.File
import java.io.RandomAccessFile

/**
 * Reserves 1 GB of app-owned file space for a producer node.
 * Counts existing chain data under the data dir; only pads the remainder up to 1 GB.
 */
object ProducerStoreReserve {
    const val FILE_NAME = "sarmad_producer_store.bin"
    private const val CHUNK = 4 * 1024 * 1024

    fun file(dataDir: File): File = File(dataDir, FILE_NAME)

    fun ready(dataDir: File): Boolean {
        val f = file(dataDir)
        val padded = if (f.isFile) f.length() else 0L
        if (padded >= 1073741824L) return true
        return dirBytes(dataDir, f) + padded >= 1073741824L
    }

    fun ensure(dataDir: File, log: ((String) -> Unit)? = null): Result {
        dataDir.mkdirs()
        val f = file(dataDir)
        if (f.isFile && f.length() >= 1073741824L) {
            return Result(true, "Producer store ready", f.length())
        }
        val chainBytes = dirBytes(dataDir, f)
        val totalAfterPad = chainBytes + (if (f.isFile) f.length() else 0L)
        // Already satisfied when the existing pad covers the gap; for example, 300 MiB of chain
        // data needs a pad of at least 724 MiB.
        if (totalAfterPad >= 1073741824L && f.isFile &&
            f.length() >= remainingPad(chainBytes, 1073741824L)
        ) {
            return Result(true, "Producer store ready", totalAfterPad)
        }
        val needPad = remainingPad(chainBytes, 1073741824L)
        if (needPad <= 0L) {
            return Result(true, "Chain data already occupies 1 GB", chainBytes)
        }
        val free = dataDir.usableSpace
        // Only the part of the pad not yet on disk must fit, plus one 4 MiB chunk of slack: with a
        // 724 MiB gap and a 100 MiB pad, 628 MiB must be free.
        if (free < needPad - (if (f.isFile) f.length() else 0L) + CHUNK) {
            return Result(false, "Need 1 GB free storage to mine this wallet (usable ${free / (1024 * 1024)} MB)")
        }
        log?.invoke("Reserving 1 GB producer store for chain and app data…")
        try {
            RandomAccessFile(f, "rw").use { raf ->
                val target = needPad
                var pos = raf.length().coerceAtLeast(0L)
                // When chain data has grown past what the pad was sized for, the pad is cut back
                // to the gap, and returning here still closes the file through use.
                if (pos > target) {
                    raf.setLength(target)
                    return Result(true, "Producer store trimmed to quota", chainBytes + target)
                }
                val buf = ByteArray(CHUNK)
                while (pos < target) {
                    val n = minOf(CHUNK.toLong(), target - pos).toInt()
                    raf.seek(pos)
                    raf.write(buf, 0, n)
                    pos += n
                }
                // Forces the written zeros to the device before the size is reported.
                raf.fd.sync()
            }
        } catch (e: Exception) {
            return Result(false, e.message?.takeIf { it.isNotBlank() } ?: "Need 1 GB free storage to mine this wallet")
        }
        val total = chainBytes + f.length()
        log?.invoke("Producer store reserved (${total / (1024 * 1024)} MB on disk)")
        return Result(total >= 1073741824L, "Producer store reserved", total)
    }

    private fun remainingPad(chainBytes: Long, target: Long): Long =
        (target - chainBytes).coerceAtLeast(0L)

    data class Result(val ok: Boolean, val message: String, val bytes: Long = 0L)

    private fun dirBytes(root: File, skip: File): Long {
        if (!root.exists()) return 0L
        val skipPath = skip.absolutePath
        var total = 0L
        root.walkTopDown().forEach { f ->
            if (f.isFile && f.absolutePath != skipPath) total += f.length()
        }
        return total
    }
}
