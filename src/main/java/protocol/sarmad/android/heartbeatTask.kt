/*
 * Forwards to runHeartbeatLoop on the same NodeService and returns whatever it returns.
 */
package protocol.sarmad.android

suspend fun NodeService.heartbeatTask() = runHeartbeatLoop()
