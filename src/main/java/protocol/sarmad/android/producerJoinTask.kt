/*
 * Delegates to runProducerJoinLoop, keeping the same receiver and return value.
 */
package protocol.sarmad.android

suspend fun NodeService.producerJoinTask() = runProducerJoinLoop()
