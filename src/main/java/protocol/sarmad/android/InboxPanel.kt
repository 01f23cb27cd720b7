package protocol.sarmad.android

import protocol.sarmad.network.CoordinatorClient

// Inbox panel (tab_inbox): posts with options, tally or replies; vote and reply.

internal fun MainActivity.setupInboxPanel() {
}

internal fun MainActivity.showInbox(posts: List<CoordinatorClient.BroadcastPostDto>) {
}
