package protocol.sarmad.network

import protocol.sarmad.core.ProtocolConstants

/**
 * Runtime coordinator origin list.
 *
 * Once [setSignedUrls] has been called, [effectiveUrls] returns the signed list;
 * until then it returns the URLs baked into [ProtocolConstants].
 */
object DirectoryCatalog {

    @Volatile
    private var signedUrls: List<String> = emptyList()

    @Volatile
    private var publishedAtMs: Long = 0L

    fun setSignedUrls(urls: List<String>, publishedAtMs: Long = System.currentTimeMillis()) {
        signedUrls = urls
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
        this.publishedAtMs = publishedAtMs
    }

    fun signedPublishedAtMs(): Long = publishedAtMs

    fun hasSigned(): Boolean = signedUrls.isNotEmpty()

    /** Signed URLs if present, otherwise the baked directory URLs. */
    fun effectiveUrls(): List<String> {
        if (signedUrls.isNotEmpty()) return signedUrls
        return ProtocolConstants.COORDINATOR_DIRECTORY_URLS
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /** Baked directory URLs, ignoring any signed list. */
    fun bootstrapUrls(): List<String> = ProtocolConstants.COORDINATOR_DIRECTORY_URLS
        .map { it.trim().trimEnd('/') }
        .filter { it.isNotBlank() }
        .distinct()

    /** Drops the signed list and its timestamp. */
    fun clearSigned() {
        signedUrls = emptyList()
        publishedAtMs = 0L
    }
}
