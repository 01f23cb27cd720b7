/*
 * Shows the wallet address's transaction history as item_tx_history rows and keeps it current with
 * a polling coroutine. Show and the preset buttons start a loop that re-reads the history, renders
 * the newest items up to the limit, then waits five seconds. The running job is stored as the
 * panel root's tag, so a new Show can cancel the previous loop and Stop can find it. Stop cancels
 * the job, clears the tag and disables itself.
 */
package protocol.sarmad.android

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import protocol.sarmad.android.databinding.ItemTxHistoryBinding
import protocol.sarmad.core.BlockTimeSchedule
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.metrics.TxHistoryItem

// History panel (tab_history): address history rendered with item_tx_history.

/** How often a shown history is re-read until Stop. */
private const val HISTORY_REFRESH_MS = 5_000L

internal fun MainActivity.setupHistoryPanel() {
    val h = binding.panelHistory
    h.btnHistoryShow.setOnClickListener {
        // Empty, non-numeric, zero or negative input shows a toast and leaves any running loop
        // untouched.
        val limit = h.etHistoryLimit.text.toString().trim().toIntOrNull()
        if (limit == null || limit <= 0) {
            Toast.makeText(this, "Enter a limit above 0", Toast.LENGTH_LONG).show()
        } else {
            showHistory(limit)
        }
    }
    for ((button, limit) in listOf(h.btnHistoryLimit20 to 20, h.btnHistoryLimit50 to 50, h.btnHistoryLimit100 to 100)) {
        button.setOnClickListener {
            // The preset is also written into the field, so the field always shows the limit in
            // use.
            h.etHistoryLimit.setText(limit.toString())
            showHistory(limit)
        }
    }
    h.btnHistoryStop.setOnClickListener { stopHistory() }
    h.btnHistoryStop.isEnabled = false
}

/** Shows the newest [limit] items of the wallet's address history, re-read until Stop. The job is kept as the panel's tag. */
private fun MainActivity.showHistory(limit: Int) {
    val h = binding.panelHistory
    (h.root.tag as? Job)?.cancel()
    // The earlier loop was cancelled just above, so at most one loop redraws this list at a time.
    h.btnHistoryStop.isEnabled = true
    h.root.tag = lifecycleScope.launch {
        while (isActive) {
            renderHistory(refreshHistoryItems(wallet.getAddress()), limit)
            delay(HISTORY_REFRESH_MS)
        }
    }
}

private fun MainActivity.stopHistory() {
    val h = binding.panelHistory
    (h.root.tag as? Job)?.cancel()
    h.root.tag = null
    h.btnHistoryStop.isEnabled = false
}

private fun MainActivity.renderHistory(items: List<TxHistoryItem>, limit: Int) {
    val h = binding.panelHistory
    val shown = items.take(limit)
    h.historyList.removeAllViews()
    for (item in shown) {
        val row = ItemTxHistoryBinding.inflate(layoutInflater, h.historyList, false)
        row.tvHistDirection.text = item.direction.name
        row.tvHistKind.text = item.kind.name
        row.tvHistAmount.text = "${if (item.direction == TxHistoryItem.Direction.OUT) "-" else "+"}${SarmadAmount.format(item.amount)} SRMD"
        row.tvHistFrom.text = "From: ${item.from}"
        row.tvHistTo.text = "To: ${item.to}"
        row.tvHistGas.text = "Gas: ${SarmadAmount.format(item.gasFee)} SRMD"
        row.tvHistHeight.text = item.blockHeight?.let { "Block #$it" } ?: "Not in a block yet"
        row.tvHistStatus.text = item.status.name
        row.tvHistConfirmEta.text = "Expected in the next block (~${BlockTimeSchedule.BLOCK_TIME_SECONDS} s)"
        row.tvHistConfirmEta.visibility = if (item.status == TxHistoryItem.Status.PENDING) View.VISIBLE else View.GONE
        // A timestamp of 0 or less leaves the time blank. Otherwise the seconds are scaled to the
        // milliseconds Date expects and formatted in the device's locale and time zone.
        row.tvHistWhen.text = if (item.timestampSeconds > 0L) DateFormat.getDateTimeInstance().format(Date(item.timestampSeconds * 1000L)) else ""
        row.tvHistTxId.text = item.txHash
        h.historyList.addView(row.root)
    }
    // For example, a limit of 20 over 35 items draws 20 rows and reads "Showing 20 of 35
    // transaction(s)".
    h.tvHistoryCount.text = "Showing ${shown.size} of ${items.size} transaction(s)"
    // The empty notice depends on the full list. Since every limit passed in is above 0, a
    // non-empty list always draws at least one row.
    h.tvHistoryEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
}
