/*
 * Suspending wrapper that builds a NodeService.WarmBlock from a parent block by passing every
 * argument straight to buildWarmBlockFromParent.
 */
package protocol.sarmad.android

import protocol.sarmad.core.Block
import protocol.sarmad.mining.BlockProducer
import protocol.sarmad.network.CoordinatorClient

internal suspend fun NodeService.buildWarmBlockDeferred(
    producer: BlockProducer,
    parentBlock: Block,
    cycle: CoordinatorClient.CycleDto,
    myAddress: String,
    childHeight: Long
): NodeService.WarmBlock =
    buildWarmBlockFromParent(producer, parentBlock, cycle, myAddress, childHeight, false)
