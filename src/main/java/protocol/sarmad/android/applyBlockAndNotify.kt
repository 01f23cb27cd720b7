package protocol.sarmad.android

import protocol.sarmad.core.Block

/**
 * تطبيق كُتلة والإعلام بالارتفاع الجديد وتحديث الرصيد.
 * @param block    الكُتلة المقبولة
 * @param newHeight الارتفاع الجديد
 */
suspend fun NodeService.applyBlockAndNotify(block: Block, newHeight: Long) {
    // Committed first, so height and balance listeners observe state that already includes this
    // block.
    commitAppliedState(block, newHeight)

    notifyHeight(newHeight)

    // Skipped when there is no callback; the balance is not even read then.
    onBalanceUpdate?.invoke(stateDb.getBalance(wallet.getAddress()))
}
