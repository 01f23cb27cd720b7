package protocol.sarmad.android

import protocol.sarmad.network.CoordinatorClient

// Broadcast panel (tab_broadcast): compose, publish, manage my posts.

internal fun MainActivity.setupBroadcastPanel() {
}

internal fun MainActivity.showBroadcastManageList(posts: List<CoordinatorClient.BroadcastPostDto>) {
}
