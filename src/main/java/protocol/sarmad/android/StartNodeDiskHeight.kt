/*
 * Reads the current block height from the node service.
 */
package protocol.sarmad.android

internal suspend fun startNodeDiskHeight(service: NodeService): Long =
    service.getBlockHeight()
