/*
 * Sends either a plain vote or a reply on a broadcast post, and returns the service's result, or
 * null when no node service exists.
 */
package protocol.sarmad.android

import protocol.sarmad.network.CoordinatorClient

suspend fun replyOrVoteBroadcast(activity: MainActivity, choiceIndex: Int?, replyText: String, item: CoordinatorClient.BroadcastPostDto): Result<CoordinatorClient.BroadcastPostDto>? {
    val svc = activity.nodeService ?: return null
    // Only a chosen option with empty text, on a post that disallows free text, is sent as a vote;
    // choice 2 with text "hi" goes as a reply.
    return if (choiceIndex != null && replyText.isEmpty() && !item.allowFreeText) {
        svc.voteBroadcast(item.id, choiceIndex)
    } else {
        svc.replyBroadcast(item.id, replyText, choiceIndex)
    }
}
