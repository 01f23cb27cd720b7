package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Every field of the nested DTO has a default, so kotlinx.serialization can decode payloads
 * missing any field; absent nullable fields stay null rather than empty.
 */
class CoordinatorClient {
    // A broadcast post with its options, the caller's own vote or reply, and the results if visible.
    @Serializable
    data class BroadcastPostDto(
        val id: String = "",
        val type: String = "",
        val title: String = "",
        val body: String = "",
        val createdAt: Long = 0L,
        val options: List<String> = emptyList(),
        val allowFreeText: Boolean = false,
        val resultsVisibility: String = "public",
        val closed: Boolean = false,
        val myVoteOptionIndex: Int? = null,
        val myReplyText: String? = null,
        val myReplyOptionIndex: Int? = null,
        val tally: Map<String, Int>? = null,
        val voteCount: Int? = null,
        val replies: List<BroadcastReplyDto>? = null,
    )
}
