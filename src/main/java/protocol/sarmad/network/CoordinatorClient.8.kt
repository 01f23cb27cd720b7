package protocol.sarmad.network

import kotlinx.serialization.Serializable

class CoordinatorClient {

    // ─────────────────────────────────────────────
    // Serializable response wrappers
    // ─────────────────────────────────────────────

    @Serializable
    data class BroadcastOkResponse(
        val ok: Boolean = false,
        val post: BroadcastPostDto? = null,
        val error: String = ""
    )

    /**
     * Unlike BroadcastOkResponse, ok defaults to true here, so a reply without it decodes as
     * success.
     */
    @Serializable
    data class BroadcastOneResponse(
        val post: BroadcastPostDto? = null,
        val ok: Boolean = true,
        val error: String = ""
    )

    /**
     * Every field has a default, so absent keys decode without error; nullable fields stay null,
     * keeping "not sent" apart from zero or empty.
     */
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
        val replies: List<BroadcastReplyDto>? = null
    )

}
