/*
 * Reduces a list of hex transaction hashes to one root hash, pairing neighbours level by level.
 * The order of the list changes the root.
 */
package protocol.sarmad.core

object MerkleTree {
    /**
     * Merkle root over transaction hashes (hex). Each pair is hashed as SHA3-256 of the two hex
     * strings joined; an odd last entry is paired with itself. One hash is its own root; an empty
     * list gives SHA3-256 of zero bytes.
     */
    fun computeRoot(txHashes: List<String>): String {
        if (txHashes.isEmpty()) return HashUtils.sha3_256Hex(ByteArray(0))
        var level = txHashes
        while (level.size > 1) {
            // Example: [a, b, c] becomes [H(ab), H(cc)], then [H(H(ab)H(cc))].
            level = level.chunked(2).map { pair ->
                val left = pair[0]
                val right = pair.getOrElse(1) { left }
                HashUtils.sha3_256Hex((left + right).toByteArray(Charsets.UTF_8))
            }
        }
        return level[0]
    }
}
