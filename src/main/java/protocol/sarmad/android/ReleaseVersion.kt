/*
 * Compares dotted version strings part by part as integers, padding the shorter one with zeros.
 */
package protocol.sarmad.android

/** Dotted version comparison ("1.84" < "1.85" < "1.100"). */
object ReleaseVersion {

    /** True when [local] is below [required]; missing or non-numeric parts count as 0. */
    fun isOutdated(local: String, required: String): Boolean {
        val a = parts(local)
        val b = parts(required)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            // "1.84" against "1.100" compares 84 with 100 and reports outdated; "1.0" equals "1".
            if (x != y) return x < y
        }
        return false
    }

    private fun parts(v: String): List<Int> = v.trim().split('.').map { it.trim().toIntOrNull() ?: 0 }
}
