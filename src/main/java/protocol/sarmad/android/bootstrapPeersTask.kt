/*
 * Delegates straight to bootstrapPeers on the receiving NodeService and adds nothing else.
 */
package protocol.sarmad.android

suspend fun NodeService.bootstrapPeersTask() = bootstrapPeers()
