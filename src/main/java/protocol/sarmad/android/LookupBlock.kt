/*
 * Fetches a block by hash straight from storage, without caching or locking.
 */
package protocol.sarmad.android

import protocol.sarmad.core.Block

internal suspend fun NodeService.lookupBlock(hash: String): Block? = storage.getBlock(hash)
