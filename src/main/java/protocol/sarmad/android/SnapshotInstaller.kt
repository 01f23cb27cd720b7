/*
 * Installs a chain snapshot received as CoordinatorClient DTOs into local storage and account
 * state. apply checks the snapshot's metadata and tip block, installs that block as a checkpoint,
 * then resets the state database and loads the snapshot state built by toState. gunzipToString is
 * a standalone helper that turns a gzip payload into text. Every failure detected by the checks
 * returns a failed Result instead of throwing, and nothing is written until all checks pass.
 */
package protocol.sarmad.android

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.network.RelayBlockCodec
import protocol.sarmad.state.AccountStateDatabase
import protocol.sarmad.state.ChainSnapshotState
import protocol.sarmad.state.SnapshotAccount
import protocol.sarmad.storage.BlockchainStorage

object SnapshotInstaller {
    /**
     * Decompresses the whole payload into memory and decodes it as UTF-8, the Kotlin default for
     * bufferedReader. use closes the stream even when reading fails. Corrupt gzip input surfaces
     * as a thrown exception, not a failed Result.
     */
    fun gunzipToString(gz: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(gz)).bufferedReader().use { it.readText() }

    /**
     * Builds the domain state field for field from the DTO without validation or defaults. Only
     * accounts are rebuilt, each as a SnapshotAccount; every other field is passed through as
     * given.
     */
    fun toState(dto: CoordinatorClient.SnapshotStateDto): ChainSnapshotState {
        return ChainSnapshotState(
            accounts = dto.accounts.map { account ->
                SnapshotAccount(
                    address = account.address,
                    balance = account.balance,
                    nonce = account.nonce,
                    publicKeyHex = account.publicKeyHex,
                    inviterAddress = account.inviterAddress,
                )
            },
            contractBalances = dto.contractBalances,
            stakingShares = dto.stakingShares,
            stakingPaidMonths = dto.stakingPaidMonths,
            lastStakingPaidMonth = dto.lastStakingPaidMonth,
            stakeMatured = dto.stakeMatured,
            maturedStakingSharesTotal = dto.maturedStakingSharesTotal,
            lastStakingClaimMonth = dto.lastStakingClaimMonth,
            stakingClaimedTotal = dto.stakingClaimedTotal,
            stakingRewardPeriod = dto.stakingRewardPeriod,
            stakingRewardClaimable = dto.stakingRewardClaimable,
            stakingRewardClaimableAt = dto.stakingRewardClaimableAt,
            lastMaterializedStakingPeriod = dto.lastMaterializedStakingPeriod,
            trackedStakingAddresses = dto.trackedStakingAddresses,
            activityPoints = dto.activityPoints,
            activityPointsUpdatedAt = dto.activityPointsUpdatedAt,
            activityRewardsEarnedTotal = dto.activityRewardsEarnedTotal,
            lastActivityHeartbeatDay = dto.lastActivityHeartbeatDay,
            activityMinutes = dto.activityMinutes,
            activityLastHeartbeatTs = dto.activityLastHeartbeatTs,
            activityEpochStart = dto.activityEpochStart,
            activityClaimable = dto.activityClaimable,
            activityClaimableAt = dto.activityClaimableAt,
            coordPoints = dto.coordPoints,
            coordPointsUpdatedAt = dto.coordPointsUpdatedAt,
            lastCoordHeartbeatDay = dto.lastCoordHeartbeatDay,
            coordRewardsEarnedTotal = dto.coordRewardsEarnedTotal,
            lastMinedAt = dto.lastMinedAt,
            lastMinedHeight = dto.lastMinedHeight,
            arscBlockEpoch = dto.arscBlockEpoch,
            inviterClaimable = dto.inviterClaimable,
            inviterClaimableUpdatedAt = dto.inviterClaimableUpdatedAt,
            inviterDailyAccrued = dto.inviterDailyAccrued,
            inviterRewardsEarnedTotal = dto.inviterRewardsEarnedTotal,
            inviteeCount = dto.inviteeCount,
            producerBondLocked = dto.producerBondLocked,
            producerUnbondAt = dto.producerUnbondAt,
            producerJoined = dto.producerJoined,
            producerParked = dto.producerParked,
            trackedRewardAddresses = dto.trackedRewardAddresses,
        )
    }

    /**
     * The checks run in a fixed order: metadata, tip presence, tip decode, then tip hash. The
     * first one that fails returns its own message, so callers can tell which step rejected the
     * snapshot.
     */
    suspend fun apply(
        storage: BlockchainStorage,
        stateDb: AccountStateDatabase,
        snapshot: CoordinatorClient.ChainSnapshotDto,
    ): Result<Unit> {
        // A snapshot at height 0 or below, or one whose tip hash is empty or only whitespace, is
        // rejected before any decoding.
        if (snapshot.height <= 0L || snapshot.tipHash.isBlank()) {
            return Result.failure(IllegalStateException("Invalid snapshot metadata"))
        }
        val tipDto = snapshot.tipBlock ?: return Result.failure(IllegalStateException("Snapshot missing tip block"))
        val tipBlock = RelayBlockCodec.toBlock(tipDto)
            ?: return Result.failure(IllegalStateException("Snapshot tip block decode failed"))
        // Recomputing the hash of the decoded block ties the block to the hash the snapshot
        // declares. A mismatch stops here, before storage is touched.
        if (tipBlock.blockHash() != snapshot.tipHash) {
            return Result.failure(IllegalStateException("Snapshot tip hash mismatch"))
        }
        // Anchor the chain at the snapshot's tip block, then replace the local account state with
        // the snapshot's; a refused checkpoint leaves the state untouched.
        val installed = storage.installCheckpoint(tipBlock, snapshot.height)
        if (!installed) {
            return Result.failure(IllegalStateException("Checkpoint install failed"))
        }
        stateDb.reset()
        // The token decimals come from the snapshot itself and are handed over together with the
        // converted state.
        stateDb.applySnapshotState(toState(snapshot.state), snapshot.srmdDecimals)
        return Result.success(Unit)
    }
}
