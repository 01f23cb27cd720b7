/*
 * Applies a parent block on a background coroutine while, for an empty mempool, speculatively
 * building the next height's block at the same time. A failed apply cancels the speculation and
 * falls back to a full coordinator sync. A successful apply publishes the new height and balance,
 * then yields the warm block.
 */
package protocol.sarmad.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import protocol.sarmad.core.Block
import protocol.sarmad.mining.BlockProducer
import protocol.sarmad.network.CoordinatorClient

/**
 * Overlaps **apply(parent)** with **proposal build for height+1** when there are no user transactions.
 *
 * @param parentBlock Parent block of [childHeight].
 */
internal suspend fun NodeService.syncCatchUpParallelForTurn(
    scope: CoroutineScope,
    emptyMempool: Boolean,
    parentHeight: Long,
    childHeight: Long,
    producer: BlockProducer,
    cycle: CoordinatorClient.CycleDto,
    myAddress: String,
    parentBlock: Block
): NodeService.WarmBlock? {
    // A missing race-parts value or coordinator counts as a failed apply through the elvis
    // fallback to false.
    val applyJob =
        scope.async(Dispatchers.Default) {
            raceParts
                .get()
                ?.coordinator
                ?.applyCachedBlock(storage, stateDb, strictBalanceDb, parentBlock)
                ?: false
        }
    val speculativeBuild =
        if (emptyMempool) {
            // Starts before the apply finishes; the expected parent height is childHeight - 1
            // (child 101 expects parent 100), and the hash comes from parentBlock.
            scope.async(Dispatchers.Default) {
                raceParts
                    .get()
                    ?.coordinator
                    ?.buildBlockSpeculative(
                        producer = producer,
                        expectedParentHash = parentBlock.blockHash(),
                        expectedParentHeight = childHeight - 1,
                        height = childHeight,
                        minerAddress = floatingAddress,
                        myAddress = myAddress,
                        cycle = cycle
                    )
            }
        } else {
            null
        }

    // Everything below waits on this, so no height or balance is reported before the parent is
    // stored.
    val applied = applyJob.await()
    if (!applied) {
        // The speculative block targets a parent that was not applied, so its result is discarded.
        speculativeBuild?.cancel()
        logCatchUpStall("could not apply tip block #$parentHeight during parallel catch-up")
        syncFromCoordinator()
        return null
    }

    logConsole("Synced 1 block from the network — height=${storage.getHeight()}")
    notifyHeight(storage.getHeight())
    onBalanceUpdate?.invoke(stateDb.getBalance(wallet.getAddress()))
    storage.getTip()?.header?.let { dropDoomedActivityHeartbeats(it.timestamp) }

    // Pending transactions mean no speculative build was started, so the block is built fresh on
    // the stored tip.
    if (!emptyMempool) {
        val tipAfterApply =
            storage.getTip()
                ?: run {
                    logCatchUpStall("lost local tip after applying #$parentHeight")
                    return null
                }
        return buildWarmBlock(
            producer = producer,
            parent = tipAfterApply,
            cycle = cycle,
            myAddress = myAddress,
            height = childHeight,
            force = false
        )
    }

    // Null here means the coordinator or race parts were absent or the speculative build returned
    // nothing.
    val warm = speculativeBuild?.await()
    if (warm == null) {
        logCatchUpStall("applied #$parentHeight but warm block for #$childHeight was not ready")
    }
    return warm
}
