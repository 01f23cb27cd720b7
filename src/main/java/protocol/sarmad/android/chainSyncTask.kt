/*
 * Suspending alias for runChainSyncLoop, so callers need a coroutine or another suspend function.
 */
package protocol.sarmad.android

suspend fun NodeService.chainSyncTask() = runChainSyncLoop()
