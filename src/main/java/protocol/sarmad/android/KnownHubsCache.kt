/*
 * Keeps a most-recent-first list of hub URLs in a JSON file under a "hubs" array. load parses it
 * leniently and returns an empty list on a missing file or any error. remember and rememberAll
 * merge entries into the loaded list and pass the result to save, which rewrites the whole file
 * with a timestamp.
 */
package protocol.sarmad.android

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class KnownHubsCache(private val file: File) {

    fun load(): List<String> = run load@{ try {
        if (!file.exists()) return@load emptyList()
        val arr = JSONObject(file.readText()).optJSONArray("hubs") ?: return@load emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val url = arr.optString(i).trim()
                // Only http or https entries survive, so empty or non-string items from optString
                // are dropped, and distinct then removes repeats.
                if (url.startsWith("http://") || url.startsWith("https://")) add(url)
            }
        }.distinct()
    } catch (e: Exception) {
        emptyList()
    } }

    fun remember(url: String) {
        val clean = url.trim()
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) return
        if (clean.contains("") || clean.contains("localhost")) return
        // Removing before inserting at index 0 moves an existing URL to the front instead of
        // duplicating it. take(32) then drops the oldest entries.
        val merged = load().toMutableList().apply {
            remove(clean)
            add(0, clean)
        }.take(32)
        save(merged)
    }

    fun rememberAll(urls: Iterable<String>) {
        val merged = load().toMutableList()
        for (url in urls) {
            val clean = url.trim()
            if (!clean.startsWith("http://") && !clean.startsWith("https://")) continue
            if (clean.contains("") || clean.contains("localhost")) continue
            merged.remove(clean)
            merged.add(0, clean)
        }
        save(merged.take(32))
    }

    private fun save(hubs: List<String>) {
        try {
            file.parentFile?.mkdirs()
            val arr = JSONArray()
            hubs.forEach { arr.put(it) }
            file.writeText(
                JSONObject()
                    .put("hubs", arr)
                    .put("updatedAtMs", System.currentTimeMillis())
                    .toString(),
            )
        } catch (e: Exception) {
        }
    }
}
