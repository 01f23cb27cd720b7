package protocol.sarmad.network

import protocol.sarmad.core.ProtocolConstants

/**
 * Picks the coordinator origin: the directory node the client was given.
 */
object CoordinatorPicker {

    data class Selection(
        val baseUrl: String,
        /** Where the base URL came from. */
        val source: String,
        val activeCount: Int = 0,
        /** Base URL of the directory node. */
        val directoryUrl: String = ProtocolConstants.COORDINATOR_DIRECTORY_URLS.first(),
        /** Human label for [directoryUrl]. */
        val directoryLabel: String = "primary",
    )

    suspend fun pick(
        directoryClient: CoordinatorClient,
        directoryUrl: String = directoryClient.baseUrl.trimEnd('/'),
        directoryLabel: String = "primary",
        @Suppress("UNUSED_PARAMETER") expectedGenesisTimestamp: Long? = null,
    ): Selection {
        val url = directoryUrl.trimEnd('/')
        return Selection(
            baseUrl = url,
            source = "directory",
            directoryUrl = url,
            directoryLabel = directoryLabel,
        )
    }
}
