package protocol.sarmad.android

import kotlin.jvm.internal.Ref
import protocol.sarmad.core.Block
import protocol.sarmad.mining.BlockProducer
import protocol.sarmad.network.CoordinatorClient

/**
 * The cycle's element is read once at call time. Later reassignments of the Ref don't affect this
 * build.
 */
internal suspend fun NodeService.buildWarmBlockDeferred(
    producer: BlockProducer,
    parentBlock: Block,
    cycle: Ref.ObjectRef<CoordinatorClient.CycleDto>,
    myAddress: String,
    childHeight: Long
): NodeService.WarmBlock =
    buildWarmBlockFromParent(producer, parentBlock, cycle.element, myAddress, childHeight, false)
