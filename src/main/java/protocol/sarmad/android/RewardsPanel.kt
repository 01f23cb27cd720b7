package protocol.sarmad.android

// Rewards panel (tab_rewards): staking and activity rewards.

internal fun MainActivity.setupRewardsPanel() {
}
