/*
 * Translates blocks and transactions between core models and coordinator DTOs in both directions,
 * recomputing hashes on the way in. Outbound, toDto(Block) copies the header field by field and
 * maps each transaction through toDto(Transaction), which hex-encodes the payload and attaches the
 * computed hash. Inbound, toBlock rebuilds every transaction through toTransaction, rejects the
 * whole block if any transaction fails its hash check, and then checks the block hash itself.
 * Payload bytes pass through bytesToHex and hexToBytes, so a null or empty payload travels as an
 * empty string and comes back as null.
 */
package protocol.sarmad.network

import protocol.sarmad.core.Block
import protocol.sarmad.core.BlockHeader
import protocol.sarmad.core.Transaction

/**
 * Converts in-memory [Block]/[Transaction] models to the JSON-friendly DTOs used
 * by the relay and back.
 */
object RelayBlockCodec {
    /**
     * The height comes from the caller and is not read from the block, while the hash is computed
     * from the block at the time of the call.
     */
    fun toDto(block: Block, height: Long): CoordinatorClient.BlockDto {
        return CoordinatorClient.BlockDto(
            height = height,
            hash = block.blockHash(),
            header = CoordinatorClient.BlockHeaderDto(
                version = block.header.version,
                previousBlockHash = block.header.previousBlockHash,
                networkTime = block.header.networkTime,
                timestamp = block.header.timestamp,
                merkleRoot = block.header.merkleRoot,
                difficultyTarget = block.header.difficultyTarget,
                nonce = block.header.nonce,
                minerPublicKey = block.header.minerPublicKey,
                transactionCount = block.header.transactionCount,
                founderAddress = block.header.founderAddress,
            ),
            transactions = block.transactions.map { toDto(it) },
        )
    }

    /**
     * The hash is computed from the model so the receiving side can check that it rebuilt the same
     * transaction; payloadHex holds two lowercase hex digits per byte.
     */
    fun toDto(tx: Transaction): CoordinatorClient.TransactionDto {
        return CoordinatorClient.TransactionDto(
            fromAddress = tx.fromAddress,
            toAddress = tx.toAddress,
            amount = tx.amount,
            gasFee = tx.gasFee,
            timestamp = tx.timestamp,
            signature = tx.signature,
            signerPublicKey = tx.signerPublicKey,
            payloadHex = bytesToHex(tx.payload),
            inviterAddress = tx.inviterAddress,
            txHash = tx.txHash(),
        )
    }

    /**
     * Returns null when the DTO carries a hash that differs from the hash of the rebuilt
     * transaction; an empty txHash skips the check, so such a DTO is accepted as it is.
     */
    fun toTransaction(dto: CoordinatorClient.TransactionDto): Transaction? {
        val tx = Transaction(
            fromAddress = dto.fromAddress,
            toAddress = dto.toAddress,
            amount = dto.amount,
            gasFee = dto.gasFee,
            timestamp = dto.timestamp,
            signature = dto.signature,
            signerPublicKey = dto.signerPublicKey,
            payload = hexToBytes(dto.payloadHex),
            inviterAddress = dto.inviterAddress,
        )
        // The comparison ignores case, so an uppercase hex hash still matches a lowercase one.
        if (dto.txHash.isNotEmpty() && !dto.txHash.equals(tx.txHash(), ignoreCase = true)) return null
        return tx
    }

    fun toBlock(dto: CoordinatorClient.BlockDto): Block? {
        val block = Block(
            header = BlockHeader(
                version = dto.header.version,
                previousBlockHash = dto.header.previousBlockHash,
                networkTime = dto.header.networkTime,
                timestamp = dto.header.timestamp,
                merkleRoot = dto.header.merkleRoot,
                difficultyTarget = dto.header.difficultyTarget,
                nonce = dto.header.nonce,
                minerPublicKey = dto.header.minerPublicKey,
                transactionCount = dto.header.transactionCount,
                founderAddress = dto.header.founderAddress,
            ),
            transactions = dto.transactions.mapNotNull { toTransaction(it) }.also {
                // mapNotNull drops transactions that fail their check, so a shorter list means at
                // least one was rejected; this return leaves toBlock with null instead of building
                // a block from a partial list.
                if (it.size != dto.transactions.size) return null
            },
        )
        // The carried block hash is compared case-insensitively with the rebuilt block's hash; as
        // with transactions, an empty hash skips the check.
        if (dto.hash.isNotEmpty() && !dto.hash.equals(block.blockHash(), ignoreCase = true)) return null
        return block
    }

    private fun bytesToHex(bytes: ByteArray?): String {
        if (bytes == null || bytes.isEmpty()) return ""
        val sb = StringBuilder(bytes.size * 2)
        // Each byte becomes two lowercase hex digits; a negative byte such as -1 is formatted as
        // its unsigned value, giving ff.
        for (b in bytes) sb.append(String.format("%02x", b))
        return sb.toString()
    }

    /**
     * Any parse failure, such as a non-hex character, is caught by runCatching and yields null;
     * blank or odd-length input returns null before parsing.
     */
    private fun hexToBytes(hex: String): ByteArray? = runCatching {
        val clean = hex.trim()
        if (clean.isEmpty() || (clean.length % 2) != 0) return null
        // Each output byte comes from one two-character pair: "0aff" gives 0x0a and 0xff, and 255
        // is stored as the byte -1 by toByte.
        ByteArray(clean.length / 2) { i ->
            (Integer.parseInt(clean.substring(i * 2, i * 2 + 2), 16)).toByte()
        }
    }.getOrNull()
}
