/*
 * Records a burn in metrics, then writes it to the console with a formatted amount.
 */
package protocol.sarmad.android

import protocol.sarmad.core.SarmadAmount

internal suspend fun NodeService.logBurnEvent(type: String, amount: Long) {
    metrics.recordBurn(type, amount)
    logConsole("BURN EVENT: type=$type amount=${SarmadAmount.format(amount)} SRMD")
}
