package protocol.sarmad.state

/**
 * Identifies the node that keeps an [AccountStateDatabase], e.g. by its SRMD address.
 */
@JvmInline
value class NodeId(val value: String)
