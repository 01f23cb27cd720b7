package protocol.sarmad.android

import protocol.sarmad.network.CoordinatorClient

/**
 * Fetch broadcast posts for the inbox; failures yield an empty list.
 */
suspend fun MainActivity.refreshInboxPosts(): List<CoordinatorClient.BroadcastPostDto> =
    try {
        // A missing service gives an empty list, as does any thrown error.
        nodeService?.listBroadcasts().orEmpty()
    } catch (_: Throwable) {
        emptyList()
    }
