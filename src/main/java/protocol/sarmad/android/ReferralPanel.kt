package protocol.sarmad.android

// Referral panel (tab_referral): referral link, inviter, referral rewards.

internal fun MainActivity.setupReferralPanel() {
}
