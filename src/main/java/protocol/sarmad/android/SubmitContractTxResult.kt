/*
 * Builds a transaction with the supplied lambda and submits it; errors from either step become a
 * failed Result.
 */
package protocol.sarmad.android

import protocol.sarmad.core.Transaction

suspend fun submitContractTxResult(
    service: NodeService,
    build: () -> Transaction,
): Result<Unit> = try {
    service.submitTransaction(build())
} catch (e: Exception) {
    Result.failure(e)
}
