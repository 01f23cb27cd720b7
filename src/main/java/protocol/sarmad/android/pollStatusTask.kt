/*
 * Runs pollStatus on this NodeService, and its result becomes this task's result.
 */
package protocol.sarmad.android

suspend fun NodeService.pollStatusTask() = pollStatus()
