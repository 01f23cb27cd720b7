/*
 * Votes on a broadcast post on the IO dispatcher, reports the outcome in a long toast, then
 * refreshes the inbox.
 */
package protocol.sarmad.android

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import protocol.sarmad.network.CoordinatorClient

suspend fun voteOnBroadcastPost(activity: MainActivity, item: CoordinatorClient.BroadcastPostDto, choiceIndex: Int?) {
    val res = withContext(Dispatchers.IO) { voteBroadcastPost(activity, item, choiceIndex) }
    // The toast shows OK on success, the exception's message on failure, or Failed for a null
    // result or an error without a message.
    Toast.makeText(activity, if (res?.isSuccess == true) "OK" else res?.exceptionOrNull()?.message ?: "Failed", Toast.LENGTH_LONG).show()
    // The inbox is refreshed whatever the outcome, even when no service existed.
    activity.refreshInbox()
}
