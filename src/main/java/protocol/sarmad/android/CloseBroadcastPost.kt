/*
 * Closes a broadcast post through the node service on the IO dispatcher, then refreshes the manage
 * list or toasts the error.
 */
package protocol.sarmad.android

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import protocol.sarmad.network.CoordinatorClient

suspend fun MainActivity.closeBroadcastPost(post: CoordinatorClient.BroadcastPostDto) {
    val r =
        withContext(Dispatchers.IO) {
            nodeService?.closeBroadcast(post.id)
        }
    // With no service, r is null, which falls through to the default toast text.
    if (r?.isSuccess == true) {
        refreshBroadcastManageList()
    } else {
        Toast.makeText(
            this,
            r?.exceptionOrNull()?.message ?: "Close failed",
            Toast.LENGTH_LONG,
        ).show()
    }
}
