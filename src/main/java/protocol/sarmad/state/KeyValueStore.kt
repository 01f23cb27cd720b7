/*
 * Persists byte arrays as one file per key in a directory created on construction. Every operation
 * maps keys through safeFileName, and put stages data in a temporary file before moving it into
 * place.
 */
package protocol.sarmad.state

import java.io.File

class KeyValueStore(private val baseDir: File) {

    init {
        baseDir.mkdirs()
    }

    fun get(key: String): ByteArray? {
        val file = File(baseDir, safeFileName(key))
        return if (file.exists()) file.readBytes() else null
    }

    fun put(key: String, value: ByteArray) {
        val file = File(baseDir, safeFileName(key))
        val tmp = File(baseDir, "${safeFileName(key)}.tmp")
        tmp.writeBytes(value)
        // renameTo can fail, for example on platforms where the target file already exists, so the
        // value is then written straight to the target.
        if (!tmp.renameTo(file)) {
            file.writeBytes(value)
            tmp.delete()
        }
    }

    fun delete(key: String) {
        File(baseDir, safeFileName(key)).delete()
    }

    fun keys(prefix: String = ""): List<String> {
        return baseDir.list()
            ?.asSequence()
            ?.filter { it.endsWith(".bin") }
            ?.map { it.removeSuffix(".bin") }
            ?.let { names ->
                if (prefix.isNotEmpty()) {
                    // Keys come back in encoded form, so "a/b" is listed as "a_b" and only the
                    // prefix part is restored. The ".bin" filter excludes ".bin.tmp" staging
                    // files.
                    val encoded = safeFileName(prefix).removeSuffix(".bin")
                    names.filter { it.startsWith(encoded) }.map { prefix + it.removePrefix(encoded) }
                } else names
            }
            ?.toList()
            ?: emptyList()
    }

    fun clear() {
        baseDir.listFiles()?.forEach { it.delete() }
    }

    // Maps a key to a flat file name by replacing path and drive separators.
    private fun safeFileName(key: String): String {
        return key.replace("/", "_").replace(":", "_") + ".bin"
    }
}
