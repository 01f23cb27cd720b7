/*
 * Drives a reset dialog's countdown: each run shows the remaining count and reposts itself on the
 * handler a second later, until zero shows the ready message and enables the positive button.
 */
package protocol.sarmad.android

internal class ResetCountdownTick(
    private val dialog: androidx.appcompat.app.AlertDialog,
    private var remaining: Int,
    private val activity: MainActivity,
    private val positive: android.widget.Button,
    private val handler: android.os.Handler,
) : Runnable {
    // Counts down once per second, then enables the confirm button.
    override fun run() {
        // Dismissing the dialog ends the repost chain.
        if (!dialog.isShowing) return
        if (remaining <= 0) {
            dialog.setMessage(activity.getString(R.string.reset_network_confirm_ready))
            positive.isEnabled = true
            return
        }
        dialog.setMessage(
            activity.getString(R.string.reset_network_countdown, remaining)
        )
        remaining--
        handler.postDelayed(this, 1000)
    }
}
