/*
 * Groups four nullable release fields into one immutable value; any of them may be absent.
 */
package protocol.sarmad.android

/** What the client trusts of a release: the fields of a release manifest whose signature verified. */
object ClientAttest {

    data class VerifiedManifest(
        val version: String?,
        val minVersion: String?,
        val androidUrl: String?,
        val androidSha256: String?,
    )
}
