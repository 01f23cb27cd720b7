/*
 * Wraps runActivityHeartbeatLoop as a suspending NodeService task, passing its result through
 * unchanged.
 */
package protocol.sarmad.android

suspend fun NodeService.activityHeartbeatTask() = runActivityHeartbeatLoop()
