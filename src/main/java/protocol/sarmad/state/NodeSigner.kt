/*
 * A single-method interface, so a lambda can serve as the signer.
 */
package protocol.sarmad.state

/**
 * Signs data with the node's key and returns the signature bytes.
 */
fun interface NodeSigner {
    fun sign(data: ByteArray): ByteArray
}
