package protocol.sarmad.state

/**
 * Where and for which topics an address receives push notifications.
 */
data class PushSubscriptionConfig(
    val address: String,
    val endpoint: String,
    val topics: List<String>,
)
