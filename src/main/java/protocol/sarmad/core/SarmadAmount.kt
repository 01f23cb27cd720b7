package protocol.sarmad.core

/**
 * Conversion between the user-facing SRMD amount and the smallest on-chain unit.
 *
 * A whole SRMD is 1,000,000 units (6 decimals).
 */
object SarmadAmount {
    const val DECIMALS = 6
    const val UNITS = 1_000_000L // 10^DECIMALS

    /**
     * Convert an SRMD amount string to smallest units.
     * Accepts a decimal with dot separator, an optional leading minus sign and at most
     * [DECIMALS] fractional digits; commas are ignored. Returns null if too precise
     * (more than 6 fractional digits) or non-numeric.
     */
    fun parse(text: String): Long? {
        // Commas are dropped before any checks, so "1,000.5" parses the same as "1000.5".
        val trimmed = text.trim().replace(",", "")
        if (trimmed.isEmpty()) return null
        // The Unicode minus sign is also accepted; both signs are one char, so substring(1) strips
        // either.
        val negative = trimmed.startsWith("-") || trimmed.startsWith("\u2212")
        val abs = if (negative) trimmed.substring(1) else trimmed
        if (abs.isEmpty()) return null
        if (abs.count { it == '.' } > 1) return null

        val parts = abs.split('.', limit = 2)
        // A missing whole part counts as zero, so ".5" parses as 0.5.
        val intPart = parts[0].ifEmpty { "0" }
        if (!intPart.all { it.isDigit() }) return null
        val intVal = intPart.toLongOrNull() ?: return null

        val fracStr = parts.getOrElse(1) { "" }
        if (fracStr.length > DECIMALS) return null
        if (!fracStr.all { it.isDigit() }) return null
        // Right-padding turns the digits into units, e.g. "5" -> "500000", so "12.5" gives 12 *
        // 1,000,000 + 500,000 = 12,500,000.
        val fracVal = fracStr.padEnd(DECIMALS, '0').ifEmpty { "0" }.toLongOrNull() ?: return null

        // Exact math throws ArithmeticException on overflow instead of returning null.
        val magnitude = Math.addExact(Math.multiplyExact(intVal, UNITS), fracVal)
        return if (negative) -magnitude else magnitude
    }

    /**
     * Render an amount in smallest units as "N" or "N.FFFF" (trailing zeros trimmed).
     * Uses integer math only.
     */
    fun format(units: Long): String {
        val negative = units < 0
        val magnitude = if (negative) -units else units
        val whole = magnitude / UNITS
        val frac = magnitude % UNITS
        val sign = if (negative) "-" else ""
        if (frac == 0L) return "$sign$whole"
        // Left-padding keeps leading zeros, e.g. 1,050,000 units -> frac "050000" -> "05" ->
        // "1.05".
        val fracStr = frac.toString().padStart(DECIMALS, '0').trimEnd('0')
        return "$sign$whole.$fracStr"
    }

    /**
     * Convert an amount from a block to smallest units.
     * Blocks with version 2 or higher carry smallest units directly and are passed through;
     * older versions carry whole SRMD and are multiplied by [UNITS].
     */
    fun fromBlock(amount: Long, blockVersion: Int): Long =
        if (blockVersion < 2) amount * UNITS else amount

    /** Whole SRMD -> smallest units (e.g. 100 SRMD -> 100,000,000 units). */
    fun ofWhole(wholeSrmd: Long): Long = wholeSrmd * UNITS
}
