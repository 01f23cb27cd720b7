/*
 * Serializes maps, lists, strings, numbers and booleans to compact JSON whose text does not depend
 * on map iteration order, because object entries are sorted by key string. stringify recurses
 * through nested lists and maps and passes every string and key through jsonEscape; any other type
 * is written as the escaped result of its toString.
 */
package protocol.sarmad.network

/**
 * Minimal deterministic JSON stringifier (sorted object keys).
 */
object StableJson {
    fun stringify(value: Any?): String {
        return when (value) {
            null -> "null"
            is Boolean -> if (value) "true" else "false"
            is Number -> {
                // Whole-valued numbers are printed without a fraction: 3.0 becomes 3 and 7L stays
                // 7, while 2.5 keeps its own toString.
                val d = value.toDouble()
                if (d == d.toLong().toDouble()) value.toLong().toString() else value.toString()
            }
            is String -> jsonEscape(value)
            is List<*> -> value.joinToString(prefix = "[", postfix = "]", separator = ",") { stringify(it) }
            is Map<*, *> -> {
                // Keys are compared as strings, so a key 10 sorts before a key 9.
                val entries = value.entries.sortedBy { it.key.toString() }
                entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (k, v) ->
                    "${jsonEscape(k.toString())}:${stringify(v)}"
                }
            }
            else -> jsonEscape(value.toString())
        }
    }

    private fun jsonEscape(s: String): String {
        val sb = StringBuilder()
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (ch.code < 0x20) {
                        // other control characters as \u00XX
                        sb.append(String.format("\\u%04x", ch.code))
                    } else {
                        sb.append(ch)
                    }
                }
            }
        }
        sb.append('"')
        return sb.toString()
    }
}
