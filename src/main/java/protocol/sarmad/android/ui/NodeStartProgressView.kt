/*
 * A vertical view for node start-up that stacks a horizontal progress bar on a fixed 0–100 scale
 * above a text label; setProgress updates both together.
 */
package protocol.sarmad.android.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Start-up progress of the node: a bar with "percent% (current / total)" under it. */
class NodeStartProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    val label = TextView(context)

    init {
        orientation = VERTICAL
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(label)
    }

    fun setProgress(percent: Int, current: Long, total: Long) {
        // Only the bar is clamped: a percent of 130 fills the bar, while the label still reads
        // "130% (…)".
        bar.progress = percent.coerceIn(0, 100)
        label.text = "$percent% ($current / $total)"
    }
}
