/*
 * Exposes runInviterRegistrationLoop under a task name, with no extra logic or state.
 */
package protocol.sarmad.android

suspend fun NodeService.inviterRegistrationTask() = runInviterRegistrationLoop()
