package protocol.sarmad.network

import kotlinx.serialization.Serializable

/**
 * Every DTO field has a default, so kotlinx decoding tolerates omitted fields.
 */
class CoordinatorClient {
    // A reply to a broadcast post: free text and/or the chosen option index.
    @Serializable
    data class BroadcastReplyDto(
        val address: String = "",
        val text: String = "",
        val optionIndex: Int? = null,
        val at: Long = 0L,
    )

}
