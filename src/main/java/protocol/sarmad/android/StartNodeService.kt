/*
 * Starts the node service with the given key and sync mode, and shows its start progress on
 * screen.
 */
package protocol.sarmad.android

/**
 * Progress is posted through runOnUiThread because Android views may only be changed on the main
 * thread.
 */
internal suspend fun MainActivity.startNodeService(
    service: NodeService,
    publicKey: String,
    syncMode: String,
): Result<Unit> =
    service.start(
        publicKey,
        syncMode,
        NodeService.StartProgressListener { percent, current, total ->
            runOnUiThread { showStartProgressUi(percent, current, total) }
        },
    )
