/*
 * Tries coordinator directories one at a time in list order and settles on the first one whose
 * status call answers. It then fetches that directory's JSON.
 */
package protocol.sarmad.network

/**
 * Finds a reachable coordinator directory among [DirectoryCatalog.effectiveUrls], in order.
 */
object DirectoryResolver {

    /** A directory that answered: its base URL and the status it reported. */
    data class Resolved(
        val baseUrl: String,
        val status: CoordinatorClient.StatusDto?,
    )

    /**
     * first: the first directory whose /v1/status answered, or null when none did.
     * second: that directory's raw /v1/directory JSON, or null when it had none.
     */
    suspend fun resolve(urls: List<String> = DirectoryCatalog.effectiveUrls()): Pair<Resolved?, String?> {
        for (url in urls) {
            val client = CoordinatorClient(url)
            val status = client.getStatus() ?: continue
            // The loop ends here: if the directory fetch fails, the second value is null and later
            // URLs are not tried.
            return Resolved(url, status) to client.getDirectoryRaw()
        }
        return null to null
    }
}
