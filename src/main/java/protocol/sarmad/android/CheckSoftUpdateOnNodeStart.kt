package protocol.sarmad.android

/**
 * Re-check the release manifest for a soft update.
 *
 * Failures are swallowed here so they do not crash an otherwise-running node.
 */
internal suspend fun MainActivity.checkSoftUpdateOnNodeStart() {
    // Catches Throwable rather than Exception, so Errors are swallowed as well.
    try {
        checkSoftUpdateFromManifest()
    } catch (_: Throwable) {
        // Never crash a running node over an update-check failure.
    }
}
