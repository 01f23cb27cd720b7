/*
 * Sends a reply or vote away from the main thread, shows the outcome in a toast, then refreshes
 * the inbox.
 */
package protocol.sarmad.android

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import protocol.sarmad.network.CoordinatorClient

suspend fun sendBroadcastReply(
    activity: MainActivity,
    choiceIndex: Int?,
    replyText: String,
    item: CoordinatorClient.BroadcastPostDto,
) {
    // Only the service call runs on the IO dispatcher; the toast and refresh run back on the
    // caller's context.
    val res = withContext(Dispatchers.IO) {
        replyOrVoteBroadcast(activity, choiceIndex, replyText, item)
    }
    // Shows OK on success, else the error message, or Failed when the result is null or the error
    // has no message.
    Toast.makeText(
        activity,
        if (res?.isSuccess == true) "OK" else res?.exceptionOrNull()?.message ?: "Failed",
        Toast.LENGTH_LONG
    ).show()
    activity.refreshInbox()
}
