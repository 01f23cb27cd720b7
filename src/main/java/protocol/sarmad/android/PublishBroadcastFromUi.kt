/*
 * Sends a broadcast built from the tab's inputs through the node service on the IO dispatcher,
 * then re-enables the publish button and either clears the inputs and refreshes both lists or
 * toasts the error.
 */
package protocol.sarmad.android

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.android.databinding.TabBroadcastBinding

/**
 * Publish a broadcast from the broadcast tab inputs.
 */
suspend fun MainActivity.publishBroadcastFromUi(
    root: TabBroadcastBinding,
    type: String,
    title: String,
    body: String,
    rawOptions: List<String>,
    feedback: Boolean,
    voteVis: String,
) {
    val r = withContext(Dispatchers.IO) {
        val svc = nodeService ?: return@withContext null
        // Announcements and ads send no options, and only enquiries keep the feedback flag; for
        // example, a vote with feedback true sends false.
        val (opts, fb) = when (type) {
            "announcement", "ad" -> emptyList<String>() to false
            "enquiry" -> rawOptions to feedback
            "vote" -> rawOptions to false
            else -> rawOptions to false
        }
        // Vote visibility applies only to votes; every other type sends "public".
        val vv = if (type == "vote") voteVis else "public"
        svc.publishBroadcast(type, title, body, opts, fb, vv)
    }
    root.btnPublishBroadcast.isEnabled = true
    // A missing service is turned into a failure, so the user still sees a message.
    val result = r ?: Result.failure(IllegalStateException("Node service unavailable"))
    if (result.isSuccess) {
        Toast.makeText(this, R.string.broadcast_published, Toast.LENGTH_SHORT).show()
        root.etBroadcastTitle.setText("")
        root.etBroadcastBody.setText("")
        refreshBroadcastManageList()
        refreshInbox()
    } else {
        Toast.makeText(
            this,
            result.exceptionOrNull()?.message ?: "Publish failed",
            Toast.LENGTH_LONG,
        ).show()
    }
}
