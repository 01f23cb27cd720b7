/*
 * Casts a vote on a broadcast post through the node service, or returns null when no service
 * exists.
 */
package protocol.sarmad.android

import protocol.sarmad.network.CoordinatorClient

/**
 * The !! runs only when a service exists, so there choiceIndex must be non-null.
 */
suspend fun voteBroadcastPost(activity: MainActivity, item: CoordinatorClient.BroadcastPostDto, choiceIndex: Int?): Result<CoordinatorClient.BroadcastPostDto>? =
    activity.nodeService?.voteBroadcast(item.id, choiceIndex!!)
