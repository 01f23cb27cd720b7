/*
 * Persists one raw JSON text in a single file. Loading returns the trimmed text only when it
 * starts with an opening brace, and otherwise null. Read, write and delete each swallow their
 * exceptions.
 */
package protocol.sarmad.android

import java.io.File

internal class DirectoryListStore(private val file: File) {

    fun loadRaw(): String? {
        try {
            if (!file.exists()) return null
            val raw = file.readText().trim()
            if (raw.startsWith("{")) return raw
        } catch (e: Exception) {
        }
        return null
    }

    fun saveRaw(json: String) {
        try {
            file.parentFile?.mkdirs()
            file.writeText(json)
        } catch (e: Exception) {
        }
    }

    fun clear() {
        try {
            if (file.exists()) file.delete()
        } catch (e: Exception) {
        }
    }
}
