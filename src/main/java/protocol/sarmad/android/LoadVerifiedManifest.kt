package protocol.sarmad.android

/**
 * Load and verify the shipped release manifest through ReleaseGate.
 *
 * Any verification failure throws; there is no unsigned fallback.
 */
internal suspend fun loadVerifiedManifest(): ClientAttest.VerifiedManifest =
    // The manifest must be present, so the mandatory form is requested.
    ReleaseGate.loadVerified(requireRelease = true)
