/*
 * Keeps one coordinator URL in a single file; only http or https values are written or returned,
 * and I/O errors are swallowed.
 */
package protocol.sarmad.android

import java.io.File

/** Persists the last coordinator URL. */
class StickyCoordinatorStore(private val file: File) {

    fun load(): String? {
        return try {
            if (!file.exists()) return null
            val url = file.readText().trim()
            // Content without an http or https prefix is treated as absent.
            if (url.startsWith("http://") || url.startsWith("https://")) url else null
        } catch (_: Exception) {
            null
        }
    }

    fun save(url: String) {
        val trimmed = url.trim()
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) return
        try {
            file.parentFile?.mkdirs()
            // Creates any missing parent directories before writing.
            file.writeText(trimmed)
        } catch (_: Exception) {
        }
    }

    fun clear() {
        try {
            if (file.exists()) file.delete()
        } catch (_: Exception) {
        }
    }
}
