/*
 * Suspending task entry that simply calls runProductionLoop on this NodeService.
 */
package protocol.sarmad.android

suspend fun NodeService.productionTask() = runProductionLoop()
