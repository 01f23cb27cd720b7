package protocol.sarmad.state

import protocol.sarmad.contracts.ActiveNodesContract
import protocol.sarmad.contracts.InviterContract
import protocol.sarmad.contracts.ProducerAdmissionContract
import protocol.sarmad.contracts.StakingRewardContract
import protocol.sarmad.core.AddressUtils
import protocol.sarmad.core.Block
import protocol.sarmad.core.ContractPayload
import protocol.sarmad.core.HuntProof
import protocol.sarmad.core.ProtocolConstants
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.core.Transaction

/**
 * Applies account state changes to [AccountStateDatabase], including the
 * end-of-epoch activity rewards and the burn of unclaimed activity rewards.
 *
 * Converts [Block] objects into state mutations against [AccountStateDatabase].
 *
 * With onBurn null, genesis still credits the burn address but skips reporting.
 */
class StateProcessor(
    /** The account state database */
    private val db: AccountStateDatabase,

    /** Callback for burn tracking */
    private val onBurn: (suspend (String, Long) -> Unit)? = null,
    private val onRejectedTx: (suspend (String, String) -> Unit)? = null,
) {

    /** Applies every state change of a block. Rejected transactions are reported through onRejectedTx; always returns true. */
    suspend fun applyBlock(block: Block, height: Long): Boolean {
        val networkTs = block.header.timestamp

        // Expire unclaimed rewards first, then materialize staking rewards, both at the block's timestamp.
        expireUnclaimedRewards(networkTs, height)
        materializeStakingRewards(networkTs)

        for (tx in block.transactions) {
            // Rescale the transaction according to the block's version before applying it.
            val applied = scaleLegacyTx(tx, block.header.version)
            val success = applyTransaction(applied, networkTs, height)
            if (!success) {
                // The opcode is read from the transaction as received, and a missing opcode is
                // reported as "transfer".
                val opcode = ContractPayload.opcode(tx.payload) ?: "transfer"
                // Report the rejection under the as-received hash.
                onRejectedTx?.invoke(tx.txHash(), opcode)
            }
        }
        applyBlockReward(block, height, networkTs)
        accrueArscEligibleBlocks(height)
        settleActivityEpochIfDue(height, networkTs)
        return true
    }

    private suspend fun applyTransaction(tx: Transaction, networkTs: Long, height: Long = 0): Boolean {
        val op = ContractPayload.opcode(tx.payload)
        // Any opcode not listed here, or none at all, is applied as a plain transfer.
        return when {
            op == "STAKE:SUBSCRIBE" -> applyStakeSubscribe(tx, networkTs)
            op == "STAKE:ACTIVATE"  -> applyStakeActivate(tx)
            op == "STAKE:CLAIM"     -> applyStakeClaim(tx, networkTs)
            op == "ACTIVE:HEARTBEAT" -> applyActiveHeartbeat(tx, networkTs, height)
            op == "ACTIVE:CLAIM"     -> applyActiveClaim(tx, networkTs, height)
            op == "COORD:HEARTBEAT"  -> applyCoordHeartbeat(tx, networkTs, height)
            op == "COORD:CLAIM"      -> applyCoordClaim(tx, networkTs, height)
            op == "PRODUCER:BOND" -> applyProducerBond(tx)
            op == "PRODUCER:JOIN" -> applyProducerJoin(tx)
            op == "PRODUCER:LEAVE" -> applyProducerLeave(tx)
            op == "PRODUCER:UNBOND" -> applyProducerUnbond(tx, networkTs)
            op == "PRODUCER:CLAIM_BOND" -> applyProducerClaimBond(tx, networkTs)
            op == "INVITE:REGISTER" -> applyInviteRegister(tx)
            op == "INVITE:CLAIM" -> applyInviteClaim(tx)
            else -> applyTransfer(tx)
        }
    }

    private suspend fun applyTransfer(tx: Transaction): Boolean {
        // A null cost also rejects a negative amount, so a transfer can never take funds from the
        // recipient.
        val totalCost = costOf(tx.amount, tx.gasFee) ?: return false
        val balance = db.getBalance(tx.fromAddress)
        if (balance < totalCost) return false

        // The sender pays amount plus gas, but the recipient gets only amount. If sender and
        // recipient are the same address, the net change is -gasFee.
        db.updateBalance(tx.fromAddress, -totalCost)
        db.updateBalance(tx.toAddress, tx.amount)
        // A zero fee skips both the burn-address credit and the onBurn callback.
        if (tx.gasFee > 0L) {
            db.updateBalance("SRMDBURN000000000000000000000000000", tx.gasFee)
            onBurn?.invoke("gas", tx.gasFee)
        }
        updateAccountMeta(tx)
        return true
    }

    /** Debit `principal` plus gas from the sender; the gas is burned. */
    private suspend fun chargeGasAndDebit(tx: Transaction, principal: Long): Boolean {
        val totalCost = costOf(principal, tx.gasFee) ?: return false
        val balance = db.getBalance(tx.fromAddress)
        if (balance < totalCost) return false
        // Only the sender is debited; this method credits the principal to no account.
        db.updateBalance(tx.fromAddress, -totalCost)
        if (tx.gasFee > 0L) {
            db.updateBalance("SRMDBURN000000000000000000000000000", tx.gasFee)
            onBurn?.invoke("gas", tx.gasFee)
        }
        updateAccountMeta(tx)
        return true
    }

    /** Sum of a non-negative principal and gas fee, or null if either is negative or the sum overflows. */
    private fun costOf(principal: Long, gasFee: Long): Long? {
        if (principal < 0L || gasFee < 0L) return null
        // Checking negatives first keeps MAX_VALUE - gasFee in range. With gasFee 10, a principal
        // of MAX_VALUE - 5 is rejected instead of wrapping to a negative cost.
        if (principal > Long.MAX_VALUE - gasFee) return null
        return principal + gasFee
    }

    private suspend fun updateAccountMeta(tx: Transaction) {
        var state = db.getAccount(tx.fromAddress) ?: AccountState(tx.fromAddress)
        // A stored public key is never replaced; the transaction's signer key only fills an empty
        // one.
        val publicKeyHex = when {
            state.publicKeyHex.isNotEmpty() -> state.publicKeyHex
            tx.signerPublicKey.isNotEmpty() -> tx.signerPublicKey
            else -> state.publicKeyHex
        }
        // The account is written only when the key actually changed.
        if (publicKeyHex != state.publicKeyHex) {
            state = state.copy(publicKeyHex = publicKeyHex)
            db.setAccount(state)
        }

        val inviter = tx.inviterAddress?.takeIf { it.isNotBlank() } ?: return
        // An inviter is bound at most once, so a later transaction naming another inviter leaves
        // the first binding in place.
        if (state.inviterAddress != null) return

        bindInviter(tx.fromAddress, inviter)
    }

    private suspend fun canBindInviter(fromAddress: String, inviterAddress: String): Boolean {
        if (!AddressUtils.isValidSrmdAddress(inviterAddress) || fromAddress == inviterAddress) return false
        val acct = db.getAccount(fromAddress)
        // An already-bound account passes without the balance and invitee limits, and bindInviter
        // then returns true without changing anything.
        if (acct?.inviterAddress != null) return true
        // The inviter needs a minimum balance and may have only a limited number of invitees.
        if (db.getBalance(inviterAddress) < 3_000_000L) return false
        val inviteeCount = db.getInviteeCount(inviterAddress)
        if (inviteeCount >= 33) return false
        return true
    }

    private suspend fun bindInviter(fromAddress: String, inviterAddress: String): Boolean {
        if (!canBindInviter(fromAddress, inviterAddress)) return false
        var acct = db.getAccount(fromAddress) ?: AccountState(fromAddress)
        if (acct.inviterAddress != null) return true
        acct = acct.copy(inviterAddress = inviterAddress)
        db.setAccount(acct)
        val inviteeCount = db.getInviteeCount(inviterAddress) + 1
        db.setInviteeCount(inviterAddress, inviteeCount)
        return true
    }

    // The staking subscribe and stake activate handlers check a staking transaction, charge it and
    // update the staking records in the account database.

    /**
     * Records one monthly subscription from the sender. It rejects a second payment in the same
     * month index and any payment after the stake has matured.
     */
    private suspend fun applyStakeSubscribe(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1STAKINGREWARD0000000000000000000") return false
        if (!StakingRewardContract.isValidSubscriptionAmount(tx.amount)) return false
        if (db.isStakeMatured(tx.fromAddress)) return false

        val monthIndex = StakingRewardContract.monthIndexFromTimestamp(networkTs)
        if (db.getLastStakingPaidMonthIndex(tx.fromAddress) == monthIndex) {
            // Already paid this month — reject replay
            return false
        }

        // All checks run before charging, so a rejected transaction costs nothing. If the charge
        // fails, no staking record is written.
        if (!chargeGasAndDebit(tx, tx.amount)) return false

        // Credit the subscription amount to the staking contract's balance
        db.setContractBalance(
            "SRMD1STAKINGREWARD0000000000000000000",
            db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000") + tx.amount
        )

        // Update shares + paid month tracking
        db.setStakingShares(tx.fromAddress, db.getStakingShares(tx.fromAddress) + tx.amount)
        db.setStakingPaidMonths(tx.fromAddress, db.getStakingPaidMonths(tx.fromAddress) + 1)
        db.setLastStakingPaidMonthIndex(tx.fromAddress, monthIndex)
        db.setLastStakingPaidAt(tx.fromAddress, networkTs)
        db.addTotalStakingSharesSubscribed(tx.amount)

        return true
    }

    private suspend fun applyStakeActivate(tx: Transaction): Boolean {
        if (tx.toAddress != "SRMD1STAKINGREWARD0000000000000000000") return false
        // Activation moves no principal, so only gas is charged.
        if (tx.amount != 0L) return false
        // A stake matures only once, which keeps its shares from being added to the matured total
        // twice.
        if (db.isStakeMatured(tx.fromAddress)) return false

        val paidMonths = db.getStakingPaidMonths(tx.fromAddress)
        if (!StakingRewardContract.isEligible(paidMonths)) return false
        val shares = db.getStakingShares(tx.fromAddress)
        if (shares <= 0) return false

        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setStakeMatured(tx.fromAddress, true)
        db.setMaturedStakingSharesTotal(db.getMaturedStakingSharesTotal() + shares)
        db.trackStakingAddress(tx.fromAddress)

        return true
    }

    /**
     * Returns false on any rejected claim. Every check runs before gas is charged or any state is
     * written.
     */
    private suspend fun applyStakeClaim(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1STAKINGREWARD0000000000000000000") return false
        // A claim carries no value of its own; the payout comes from the contract.
        if (tx.amount != 0L) return false
        if (!db.isStakeMatured(tx.fromAddress)) return false
        val nextPeriod = db.getStakingRewardPeriod(tx.fromAddress)
        val rewardAmount = db.getStakingRewardClaimable(tx.fromAddress)
        val claimableAt = db.getStakingRewardClaimableAt(tx.fromAddress)
        if (nextPeriod < 0L || rewardAmount <= 0L) return false
        // The reward must be claimed within 2,505,600 time units of becoming claimable.
        if (networkTs - claimableAt >= 2505600L) return false

        val contractBalance = db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000")
        // The reward contract's balance must cover the whole payout.
        if (rewardAmount <= 0L || rewardAmount > contractBalance) return false
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setContractBalance("SRMD1STAKINGREWARD0000000000000000000", contractBalance - rewardAmount)
        // Zeroing the claimable amount keeps the same reward from being paid twice.
        db.setStakingRewardClaimable(tx.fromAddress, 0L)
        db.updateBalance(tx.fromAddress, rewardAmount)
        db.setTxClaimPayout(tx.txHash(), rewardAmount)
        db.setLastStakingClaimMonth(tx.fromAddress, nextPeriod)
        val claimedBefore = db.getStakingClaimedTotal(tx.fromAddress)
        db.setStakingClaimedTotal(tx.fromAddress, claimedBefore + rewardAmount)
        return true
    }

    private suspend fun applyActiveHeartbeat(tx: Transaction, networkTs: Long, height: Long): Boolean {
        if (tx.toAddress != "SRMD1ACTIVENODES00000000000000000000") return false
        if (tx.amount != 0L) return false
        // در حالت epoch بلوکی فقط کارمزد گرفته می‌شود و امتیاز فعالیت legacy ثبت نمی‌شود.
        if (ProtocolConstants.arscBlockEpochActive(height) || db.isArscBlockEpochMode()) {
            // In epoch mode no activity minutes are credited, whatever the fee.
            if (tx.gasFee <= 0L) {
                updateAccountMeta(tx)
                return true
            }
            if (!chargeGasAndDebit(tx, principal = 0L)) return false
            return true
        }
        ensureActivityEpochLegacy(networkTs)

        val sender = tx.fromAddress
        val last = db.getActivityLastHeartbeatTs(sender)
        val minInterval = ActiveNodesContract.heartbeatIntervalSeconds()
        // A first heartbeat (no stored timestamp) is always accepted. Later ones inside the
        // interval are rejected before any gas is charged.
        if (last > 0L && (networkTs - last) < minInterval) {
            return false
        }

        if (tx.gasFee <= 0L) {
            updateAccountMeta(tx)
        } else {
            if (!chargeGasAndDebit(tx, principal = 0L)) return false
        }

        // This is recorded only after the gas charge succeeds, so a failed charge does not start a
        // new interval.
        db.setActivityLastHeartbeatTs(sender, networkTs)
        var minutesAdd = ActiveNodesContract.heartbeatCreditMinutes()

        val hunt = HuntProof.parseHunt(tx.payload)
        if (hunt != null) {
            val targetAddr = hunt.second
            val targetScore = hunt.third
            if (HuntProof.isValid(tx.fromAddress, targetAddr, targetScore, networkTs)) {
                // A valid hunt proof adds 20 minutes on top of the base heartbeat credit.
                minutesAdd += 20L
            }
        }

        val prev = db.getActivityMinutes(sender)
        db.setActivityMinutes(sender, prev + minutesAdd)
        db.setActivityPointsUpdatedAt(sender, networkTs)

        db.trackRewardAddress(sender)

        return true
    }

    /** Pays the sender's pending claimable activity rewards to its balance. */
    private suspend fun applyActiveClaim(tx: Transaction, networkTs: Long, height: Long): Boolean {
        if (tx.toAddress != "SRMD1ACTIVENODES00000000000000000000") return false
        if (tx.amount != 0L) return false
        val node = tx.fromAddress
        val pending = db.getActivityClaimable(node)
        if (pending <= 0L) return false
        val claimableAt = db.getActivityClaimableAt(node)
        // Block-epoch mode holds from the activation height or once the stored flag is set.
        val arscEpoch = ProtocolConstants.arscBlockEpochActive(height) || db.isArscBlockEpochMode()
        // The claim window only applies outside block-epoch mode.
        if (!arscEpoch) {
            val window = ActiveNodesContract.claimWindowSeconds()
            // A claimableAt of 0 means no deadline. Otherwise the claim lapses once the window has
            // fully elapsed: with a window of 3600, claimableAt 1000 and networkTs 4600, the claim
            // is rejected.
            if (claimableAt > 0L && networkTs - claimableAt >= window) return false
        }
        if (tx.gasFee > 0L) {
            if (!chargeGasAndDebit(tx, 0L)) return false
        } else {
            updateAccountMeta(tx)
        }
        // Pending is cleared before crediting, so a repeated claim fails the pending check.
        db.setActivityClaimable(node, 0L)
        db.setActivityClaimableAt(node, 0L)
        db.updateBalance(node, pending)
        db.setTxClaimPayout(tx.txHash(), pending)
        db.setActivityRewardsEarnedTotal(node, db.getActivityRewardsEarnedTotal(node) + pending)
        return true
    }

    private suspend fun applyCoordHeartbeat(tx: Transaction, networkTs: Long, height: Long): Boolean =
        applyActiveHeartbeat(tx, networkTs, height)

    private suspend fun applyCoordClaim(tx: Transaction, networkTs: Long, height: Long): Boolean =
        applyActiveClaim(tx, networkTs, height)

    private suspend fun ensureActivityEpochLegacy(networkTs: Long) {
        if (db.getActivityEpochStart() <= 0L) db.setActivityEpochStart(networkTs)
    }

    /** Switches to block-height epochs once active: resets tracked activity minutes and rebases the epoch start on the height. */
    private suspend fun ensureArscBlockEpochMode(height: Long) {
        if (!ProtocolConstants.arscBlockEpochActive(height)) return
        if (!db.isArscBlockEpochMode()) {
            // Minutes reset only on the first switch. From then on the epoch start holds a block
            // height.
            db.getTrackedRewardAddresses().forEach { addr -> db.setActivityMinutes(addr, 0L) }
            db.setActivityEpochStart(height)
            db.setArscBlockEpochMode(true)
        } else if (db.getActivityEpochStart() <= 0L) {
            db.setActivityEpochStart(height)
        }
    }

    // The steps that accrue ARSC eligible blocks and settle activity epochs.

    private suspend fun accrueArscEligibleBlocks(height: Long) {
        // The mode for this height is settled first, so the check below sees it.
        ensureArscBlockEpochMode(height)
        if (!db.isArscBlockEpochMode()) return
        for (addr in db.chainProducerAddresses(height)) {
            val minutes = db.getActivityMinutes(addr)
            // Each producer of this block gains one on its counter.
            db.setActivityMinutes(addr, minutes + 1L)
            db.trackRewardAddress(addr)
        }
    }

    private suspend fun settleActivityEpochIfDue(height: Long, networkTs: Long) {
        ensureArscBlockEpochMode(height)
        if (db.isArscBlockEpochMode()) {
            settleActivityEpochBlocks(height, networkTs)
        } else {
            settleActivityEpochLegacy(networkTs)
        }
    }

    private suspend fun settleActivityEpochLegacy(networkTs: Long) {
        ensureActivityEpochLegacy(networkTs)
        val start = db.getActivityEpochStart()
        if (networkTs - start < ProtocolConstants.activeEpochSeconds()) return
        burnUnclaimedActivity()
        // Only addresses with whole hours of activity that have not mined since the epoch start get a share.
        val weights = db.getTrackedRewardAddresses().sorted().mapNotNull { addr ->
            val pts = db.getActivityMinutes(addr) / 60L
            // Integer division: 119 minutes give 1 point, and under 60 give none.
            if (pts <= 0L) return@mapNotNull null
            val lastMinedAt = db.getLastMinedAt(addr)
            if (lastMinedAt >= start) return@mapNotNull null
            addr to pts
        }
        distributeActivityShares(weights, networkTs)
        // Every tracked address is reset, even those skipped above, so their minutes never carry
        // over.
        for (addr in db.getTrackedRewardAddresses()) db.setActivityMinutes(addr, 0L)
        // The next epoch starts at this timestamp, not at start plus the epoch length.
        db.setActivityEpochStart(networkTs)
    }

    companion object {
        /** Burn/penalty destination SARMD address. */
        const val BURN_SARMD = "SRMDBURN000000000000000000000000000"

        const val BOND_CONTRACT_ADDRESS = "SRMD1PRODUCERBOND0000000000000000000"

        const val ACTIVE_NODES_CONTRACT_ADDRESS = "SRMD1ACTIVENODES00000000000000000000"

        const val INVITER_CONTRACT_ADDRESS = "SRMD1INVITER0000000000000000000000000"

        private const val STAKING_ADDRESS = "SRMD1STAKINGREWARD0000000000000000000"
    }

    /**
     * Settles every activity epoch that has fully elapsed up to [height].
     *
     * For each elapsed epoch, unclaimed activity rewards are burned first. Then
     * every tracked reward address (ascending) whose activity minutes yield
     * shares, and whose last mined height is outside the epoch, receives its
     * shares. Afterwards all activity minutes are reset and the epoch start
     * advances by one epoch.
     */
    private suspend fun settleActivityEpochBlocks(height: Long, networkTs: Long) {
        var start = db.getActivityEpochStart()
        // A start of zero or below counts as unset, so no epoch settles on this call.
        if (start <= 0L) {
            // First run: the epoch starts at the current height.
            db.setActivityEpochStart(height)
            return
        }
        val epochBlocks = ProtocolConstants.ARSC_EPOCH_BLOCKS
        // Catches up on every whole epoch that has elapsed. For example, with start 1000 and
        // height 7700, the epochs ending at 4333 and 7666 settle, and start becomes 7666.
        while (height - start >= epochBlocks) {
            // Runs before this epoch's shares are distributed.
            burnUnclaimedActivity()
            val end = start + epochBlocks
            val shares = ArrayList<Pair<String, Long>>()
            for (addr in db.getTrackedRewardAddresses().sorted()) {
                val minutes = db.getActivityMinutes(addr)
                val addrShares = ProtocolConstants.arscSharesFromEligibleBlocks(minutes)
                if (addrShares > 0L) {
                    val lastMined = db.getLastMinedHeight(addr)
                    // Addresses that mined a block within this epoch get no activity shares.
                    if (lastMined >= start && lastMined < end) {
                        continue
                    }
                    shares.add(addr to addrShares)
                }
            }
            distributeActivityShares(shares, networkTs)
            // All tracked addresses are reset, including those skipped for mining or earning zero
            // shares.
            for (addr in db.getTrackedRewardAddresses()) {
                db.setActivityMinutes(addr, 0L)
            }
            db.setActivityEpochStart(end)
            start = end
        }
    }

    /**
     * Burns every tracked address's outstanding claimable activity reward:
     * the claim is cleared and the amount is credited to [BURN_SARMD].
     */
    private suspend fun burnUnclaimedActivity() {
        for (addr in db.getTrackedRewardAddresses().sorted()) {
            val claimable = db.getActivityClaimable(addr)
            // Zero or negative amounts are left untouched and trigger no burn callback.
            if (claimable > 0L) {
                db.setActivityClaimable(addr, 0L)
                db.setActivityClaimableAt(addr, 0L)
                db.updateBalance(BURN_SARMD, claimable)
                onBurn?.invoke("activity_unclaimed", claimable)
            }
        }
    }

    // Rules for splitting activity rewards among shares, registering invites, and bonding producers.

    private suspend fun distributeActivityShares(
        shares: List<Pair<String, Long>>,
        networkTs: Long
    ) {
        val totalShares = shares.sumOf { it.second }
        val pool = db.getContractBalance(ACTIVE_NODES_CONTRACT_ADDRESS)
        if (totalShares <= 0L || pool <= 0L) return
        // Integer division leaves the remainder in the pool: pool 1000 over 3 shares gives 333
        // each, 999 paid out and 1 kept.
        val perShare = pool / totalShares
        if (perShare <= 0L) return

        var distributed = 0L
        for ((address, units) in shares) {
            val reward = units * perShare
            if (reward <= 0L) continue
            db.setActivityClaimable(address, reward)
            db.setActivityClaimableAt(address, networkTs)
            db.trackRewardAddress(address)
            distributed += reward
        }

        // Only the amounts actually paid are subtracted, so the undivided remainder carries over
        // to the next distribution.
        db.setContractBalance(ACTIVE_NODES_CONTRACT_ADDRESS, pool - distributed)
    }

    private suspend fun applyInviteRegister(tx: Transaction): Boolean {
        if (tx.toAddress != INVITER_CONTRACT_ADDRESS) return false
        if (tx.amount != 0L) return false
        val inviter = tx.inviterAddress
        if (inviter.isNullOrBlank()) return false
        if (!AddressUtils.isValidSrmdAddress(inviter)) return false
        // An account cannot invite itself.
        if (inviter == tx.fromAddress) return false

        val account = db.getAccount(tx.fromAddress)

        // Idempotent: if already registered, accept without mutating.
        if (account?.inviterAddress != null) return true

        if (!canBindInviter(tx.fromAddress, inviter)) return false

        if (tx.gasFee > 0L) {
            if (!chargeGasAndDebit(tx, 0L)) return false
        } else {
            // Without gas, record the signer's public key if the account has none yet.
            val current = db.getAccount(tx.fromAddress) ?: AccountState(address = tx.fromAddress)
            // An existing key is never replaced; the signer's key only fills an empty one.
            val knownPub = when {
                current.publicKeyHex.isNotEmpty() -> current.publicKeyHex
                tx.signerPublicKey.isNotEmpty() -> tx.signerPublicKey
                else -> current.publicKeyHex
            }
            if (knownPub != current.publicKeyHex) {
                db.setAccount(current.copy(publicKeyHex = knownPub))
            }
        }

        return bindInviter(tx.fromAddress, inviter)
    }

    private suspend fun applyProducerBond(tx: Transaction): Boolean {
        if (tx.toAddress != BOND_CONTRACT_ADDRESS) return false
        // The exact amount is required because the same fixed sum is debited, credited to the
        // contract and locked.
        if (tx.amount != ProducerAdmissionContract.BOND_AMOUNT) return false
        if (db.isProducerBonded(tx.fromAddress)) return false
        // Bonding again is refused while an unbond is pending or funds are still locked.
        if (db.getProducerUnbondAt(tx.fromAddress) > 0L) return false
        if (db.getProducerBondLocked(tx.fromAddress) > 0L) return false

        // The charge comes before any contract or bond change, so a failed debit leaves all state
        // unchanged.
        if (!chargeGasAndDebit(tx, ProducerAdmissionContract.BOND_AMOUNT)) return false

        val contractBalance = db.getContractBalance(BOND_CONTRACT_ADDRESS)
        db.setContractBalance(BOND_CONTRACT_ADDRESS, contractBalance + ProducerAdmissionContract.BOND_AMOUNT)
        db.setProducerBondLocked(tx.fromAddress, ProducerAdmissionContract.BOND_AMOUNT)
        db.setProducerUnbondAt(tx.fromAddress, 0L)
        db.setProducerJoined(tx.fromAddress, true)
        return true
    }

    private suspend fun applyProducerJoin(tx: Transaction): Boolean {
        // Convention: tx must be addressed to the producer bond contract and amount must be 0.
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setProducerJoined(tx.fromAddress, true)
        return true
    }

    private suspend fun applyProducerLeave(tx: Transaction): Boolean {
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setProducerJoined(tx.fromAddress, false)
        return true
    }

    private suspend fun applyProducerUnbond(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false
        if (!db.isProducerBonded(tx.fromAddress)) return false

        if (!chargeGasAndDebit(tx, 0L)) return false

        // A zero timestamp would mean "not unbonding", so store at least 1.
        val unbondAt = if (networkTs > 0L) networkTs else 1L
        db.setProducerUnbondAt(tx.fromAddress, unbondAt)
        // Unbonding also removes the producer from the joined set.
        db.setProducerJoined(tx.fromAddress, false)
        return true
    }

    private suspend fun applyProducerClaimBond(tx: Transaction, networkTs: Long): Boolean {
        if (tx.toAddress != "SRMD1PRODUCERBOND0000000000000000000") return false
        if (tx.amount != 0L) return false

        val bonded = db.getProducerBondLocked(tx.fromAddress)
        val initiatedAt = db.getProducerUnbondAt(tx.fromAddress)
        // Claims need a locked bond of at least 3000000 and an unbond already started.
        if (bonded < ProducerAdmissionContract.BOND_AMOUNT || initiatedAt <= 0L) return false

        // The unbond delay must have elapsed since the unbond was initiated.
        if ((networkTs - initiatedAt) < 2851200L) return false

        val bond = db.getContractBalance("SRMD1PRODUCERBOND0000000000000000000")
        // The contract must hold the whole locked amount; a partial payout is never made.
        if (bond < bonded) return false

        // Gas is charged only after every check passes, so a rejected claim costs nothing and all
        // writes below follow a successful charge.
        if (!chargeGasAndDebit(tx, 0L)) return false

        db.setContractBalance("SRMD1PRODUCERBOND0000000000000000000", bond - bonded)
        db.updateBalance(tx.fromAddress, bonded)
        db.setProducerBondLocked(tx.fromAddress, 0L)
        // Resetting the unbond time to 0 makes any repeated claim fail the initiatedAt check
        // above.
        db.setProducerUnbondAt(tx.fromAddress, 0L)
        return true
    }

    private suspend fun applyInviteClaim(tx: Transaction): Boolean {
        if (tx.toAddress != "SRMD1INVITER0000000000000000000000000") return false
        if (tx.amount != 0L) return false

        val claimable = db.getInviterClaimable(tx.fromAddress)
        if (claimable < InviterContract.minClaim()) return false

        if (!chargeGasAndDebit(tx, 0L)) return false

        // Claimable is zeroed before crediting, so a repeat claim sees 0.
        db.setInviterClaimable(tx.fromAddress, 0L)
        db.updateBalance(tx.fromAddress, claimable)

        // The payout is recorded under this transaction's hash.
        db.setTxClaimPayout(tx.txHash(), claimable)

        val earned = db.getInviterRewardsEarnedTotal(tx.fromAddress)
        db.setInviterRewardsEarnedTotal(tx.fromAddress, earned + claimable)
        return true
    }

    /**
     * Credits the miner with 2M and records when and at which height it last mined.
     * Adds 1M each to the staking reward and active nodes contract balances.
     * The 1M inviter share goes to the miner's inviter. Without an inviter, or when
     * the inviter is the miner itself, that share is burned instead.
     */
    private suspend fun applyBlockReward(block: Block, height: Long, networkTs: Long) {
        val minerAddress = block.header.minerPublicKey.let {
            if (it.isNotEmpty() && it != "genesis") {
                // A key that fails to decode or convert becomes null instead of throwing. With no
                // miner, the contract shares are still paid and the inviter share is burned.
                runCatching { AddressUtils.publicKeyToAddress(hexToBytes(it)) }.getOrNull()
            } else null
        }

        if (minerAddress != null) {
            db.updateBalance(minerAddress, 2000000L)
            db.setLastMinedAt(minerAddress, networkTs)
            db.setLastMinedHeight(minerAddress, height)
        }
        // This runs whether or not a miner address resolved.
        db.setContractBalance("SRMD1STAKINGREWARD0000000000000000000",
            db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000") + 1000000L)
        db.setContractBalance("SRMD1ACTIVENODES00000000000000000000",
            db.getContractBalance("SRMD1ACTIVENODES00000000000000000000") + 1000000L)

        val minerAccount = if (minerAddress != null) db.getAccount(minerAddress) else null
        val inviterAddress = minerAccount?.inviterAddress
        // The early return stops a paid inviter share from also being burned.
        if (inviterAddress != null && inviterAddress != minerAddress) {
            accrueInviterReward(inviterAddress, networkTs)
            return
        }

        // No inviter (or a self-reference): the inviter share burns.
        onBurn?.invoke("inviter_reward", 1000000L)
        // The burned amount is credited to the burn address after the callback runs.
        db.updateBalance("SRMDBURN000000000000000000000000000", 1000000L)
    }

    /**
     * Accrue inviter reward: 1000000 vsrd to the inviter.
     * Daily cap: 333000000 vsrd per inviter per day.
     * The part of the reward above the cap is burned.
     */
    private suspend fun accrueInviterReward(inviterAddress: String, networkTs: Long) {
        // Day buckets are 86400-unit windows, so networkTs 172800 falls in day 2.
        val dayNumber = networkTs / 86400L
        val accruedToday = db.getInviterDailyAccrued(inviterAddress, dayNumber)

        val remaining = 333000000L - accruedToday  // daily cap (in vsrd)
        if (remaining > 0L) {
            val rewardAmount = minOf(1000000L, remaining)
            // Reward plus burn always totals 1000000; e.g. accruedToday 332500000 leaves 500000 to
            // pay and 500000 to burn.
            val cappedBurn = 1000000L - rewardAmount
            if (cappedBurn > 0L) {
                onBurn?.invoke("inviter_reward", cappedBurn)
                db.updateBalance("SRMDBURN000000000000000000000000000", cappedBurn)
            }
            // Accrue to inviter's claimable reward pool
            val currentClaimable = db.getInviterClaimable(inviterAddress)
            db.setInviterClaimable(inviterAddress, currentClaimable + rewardAmount)
            db.setInviterClaimableUpdatedAt(inviterAddress, networkTs)
            // Only the paid part counts toward the cap.
            db.setInviterDailyAccrued(inviterAddress, dayNumber, accruedToday + rewardAmount)
        } else {
            // Daily cap exceeded — full reward burned
            onBurn?.invoke("inviter_reward", 1000000L)
            db.updateBalance("SRMDBURN000000000000000000000000000", 1000000L)
            // Returning here skips trackRewardAddress, so a call that burns the full reward adds
            // no tracking.
            return
        }

        // Track inviter for future settlement
        db.trackRewardAddress(inviterAddress)
    }

    // ── UNCLAIMED REWARD EXPIRY — BURN ───────────────────────────────────────

    /**
     * Burns (permanently removes) all unclaimed rewards that have exceeded
     * their claim window.
     *
     * Each burn is:
     *   1. Deducted from STAKING_ADDRESS (staking rewards only)
     *   2. Credited to BURN_SARMD
     *   3. Reported via [onBurn]
     *
     * [height] is the current committed chain height.
     * While ARSC block-epoch mode is active (by height or as recorded in the database),
     * activity rewards are not expired here.
     */
    private suspend fun expireUnclaimedRewards(networkTs: Long, height: Long = 0L) {
        // Hours are converted to seconds to match networkTs, so 24 hours becomes 86,400.
        val inviterWindow = InviterContract.claimWindowHours() * 3600L
        val arscEpochActive = ProtocolConstants.arscBlockEpochActive(height) || db.isArscBlockEpochMode()
        val stakingWindow = 2_505_600
        // Staking and inviter rewards: time-based windows, never gated by ARSC mode.
        // Activity rewards: skipped while ARSC block-epoch mode is active.

        // Staking delegator rewards
        for (addr in db.getTrackedStakingAddresses().sorted()) {
            val claimable = db.getStakingRewardClaimable(addr)
            if (claimable <= 0L) continue
            val claimableAt = db.getStakingRewardClaimableAt(addr)
            if (networkTs - claimableAt < stakingWindow) continue
            val stakingBalance = db.getContractBalance(STAKING_ADDRESS)
            // The burn is capped by the staking contract balance. For example, claimable 500 with
            // balance 300 burns 300, and the full 500 claim is still cleared.
            val burnAmt = minOf(claimable, stakingBalance)
            // The claim is reset before the balance check, so it is zeroed even when nothing is
            // burned.
            db.setStakingRewardClaimable(addr, 0L)
            if (burnAmt > 0L) {
                db.setContractBalance(STAKING_ADDRESS, stakingBalance - burnAmt)
                db.updateBalance(BURN_SARMD, burnAmt)
                onBurn?.invoke("staking_unclaimed", burnAmt)
            }
        }

        // Inviter and activity rewards from tracked reward addresses
        for (addr in db.getTrackedRewardAddresses().sorted()) {
            // Inviter reward: claim window from InviterContract
            val inv = db.getInviterClaimable(addr)
            if (inv > 0L) {
                val updatedAt = db.getInviterClaimableUpdatedAt(addr)
                if (networkTs - updatedAt >= inviterWindow) {
                    db.setInviterClaimable(addr, 0L)
                    db.updateBalance(BURN_SARMD, inv)
                    onBurn?.invoke("inviter_reward", inv)
                }
            }

            // Activity reward: time-based, only outside ARSC block-epoch mode
            if (!arscEpochActive) {
                val act = db.getActivityClaimable(addr)
                if (act > 0L) {
                    val updatedAt = db.getActivityClaimableAt(addr)
                    if (updatedAt > 0L && networkTs - updatedAt >= ActiveNodesContract.claimWindowSeconds()) {
                        db.setActivityClaimable(addr, 0L)
                        db.setActivityClaimableAt(addr, 0L)
                        db.updateBalance(BURN_SARMD, act)
                        onBurn?.invoke("activity_unclaimed", act)
                    }
                }
            }
        }
    }

    /**
     * Materialize staking reward state for each month after the last materialized one, up to
     * and including the month of the given network timestamp. For each month this sets:
     * - the claimable reward of every tracked staking address
     * - the staking contract drawdown and burn for rewards whose claim window has lapsed
     */
    private suspend fun materializeStakingRewards(networkTimestamp: Long) {
        val currentMonth = StakingRewardContract.monthIndexFromTimestamp(networkTimestamp)
        var lastMaterialized = db.getLastMaterializedStakingPeriod()

        // First activation: initialize cursor to avoid backfilling historical months
        if (lastMaterialized < 0L) {
            lastMaterialized = currentMonth - 1L
        }

        // Nothing new to do
        if (lastMaterialized >= currentMonth) {
            return
        }

        // Sorted so the processing order is deterministic.
        val addresses = db.getTrackedStakingAddresses().sorted()
        // Read once, so every period in this run uses the same share total.
        val totalMaturedShares = db.getMaturedStakingSharesTotal()

        for (periodIndex in (lastMaterialized + 1L)..currentMonth) {
            // 2592000 seconds = 30 days per period
            val periodStart = periodIndex * StakingRewardContract.MONTH_SECONDS

            // Re-read every period, so an earlier period's drawdown in this run shrinks the pool
            // for later periods.
            val currentStakingPool = db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000")
            val theoreticalMonthlyPool =
                StakingRewardContract.monthlyPoolFromBalance(currentStakingPool)

            val shareValue =
                StakingRewardContract.shareValue(theoreticalMonthlyPool, totalMaturedShares)

            // 2505600 seconds = 29 days after the period start
            val claimWindowExpired =
                (networkTimestamp - periodStart) >= 2505600L

            var totalMonthlyPayoutToContract = 0L

            for (address in addresses) {
                val shares = db.getStakingShares(address)
                val monthlyPayout = StakingRewardContract.userPayout(shares, shareValue)

                db.setStakingRewardPeriod(address, periodIndex)
                db.setStakingRewardClaimableAt(address, periodStart)

                // Lapse is measured from the current timestamp, so backlogged older periods lapse
                // at once. For example, period 10 starts at 25,920,000 and lapses from 28,425,600.
                if (claimWindowExpired) {
                    db.setStakingRewardClaimable(address, 0)
                    totalMonthlyPayoutToContract += monthlyPayout
                } else {
                    db.setStakingRewardClaimable(address, monthlyPayout)
                }
            }

            // Rewards left unclaimed after the claim window lapsed are removed from the
            // staking reward contract (at most its balance) and added to burn.
            val payoutLeavingContract = minOf(totalMonthlyPayoutToContract, currentStakingPool)

            // The cap keeps the contract balance from going negative. A zero total skips the
            // transfer and the burn callback.
            if (payoutLeavingContract > 0) {
                db.setContractBalance(
                    "SRMD1STAKINGREWARD0000000000000000000",
                    currentStakingPool - payoutLeavingContract
                )
                db.updateBalance("SRMDBURN000000000000000000000000000", payoutLeavingContract)
                onBurn?.invoke("staking_unclaimed", payoutLeavingContract)
            }

            // The cursor advances after each period, so an interruption resumes after the last
            // completed period.
            db.setLastMaterializedStakingPeriod(periodIndex)
        }
    }

    /**
     * Apply genesis allocations to initial state.
     */
    suspend fun applyGenesis() {
        // Staking reward pool
        db.setContractBalance(
            "SRMD1STAKINGREWARD0000000000000000000",
            db.getContractBalance("SRMD1STAKINGREWARD0000000000000000000") + 1_000_000L
        )
        
        // Active nodes rewards pool
        db.setContractBalance(
            "SRMD1ACTIVENODES00000000000000000000",
            db.getContractBalance("SRMD1ACTIVENODES00000000000000000000") + 1_000_000L
        )
        
        // Report the burned amount
        onBurn?.invoke("inviter_reward", 1_000_000L)
        
        // Burn address
        db.updateBalance("SRMDBURN000000000000000000000000000", 1_000_000L)
    }
    
    /**
     * Scale the amount and gas fee of a transaction from blocks older than version 2.
     */
    private fun scaleLegacyTx(tx: Transaction, blockVersion: Int): Transaction {
        // Version 2 and newer blocks pass through unchanged; only older blocks get scaled.
        if (blockVersion >= 2) return tx
        // Only amount and gasFee change here, both scaled by the block's version.
        return tx.copy(
            amount = SarmadAmount.fromBlock(tx.amount, blockVersion),
            gasFee = SarmadAmount.fromBlock(tx.gasFee, blockVersion),
        )
    }

    // Decodes a hex string into bytes, two characters per byte.
    private fun hexToBytes(hex: String): ByteArray {
        // Odd-length input leaves a one-character last chunk, which is read as a single hex digit;
        // any non-hex character throws NumberFormatException.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
