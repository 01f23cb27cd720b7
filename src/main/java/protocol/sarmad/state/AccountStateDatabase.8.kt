package protocol.sarmad.state

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import protocol.sarmad.contracts.ProducerAdmissionContract
import protocol.sarmad.core.ProtocolConstants

class AccountStateDatabase(private val store: KeyValueStore) {
    /**
     * Each method locks on its own, so a caller's get followed by set is not one atomic step.
     */
    private val mutex = Mutex()

    suspend fun getCoordPoints(address: String): Long {
        mutex.withLock {
            return store.get("coord_points:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    suspend fun setCoordPoints(address: String, points: Long) {
        mutex.withLock {
            // Negative points are stored as 0, so reads never see a negative balance.
            store.put("coord_points:$address", points.coerceAtLeast(0L).toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun getCoordPointsUpdatedAt(address: String): Long {
        mutex.withLock {
            return store.get("coord_points_ts:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
        }
    }

    suspend fun setCoordPointsUpdatedAt(address: String, networkTs: Long) {
        mutex.withLock {
            store.put("coord_points_ts:$address", networkTs.toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun getLastCoordHeartbeatDay(address: String): Long {
        mutex.withLock {
            // A missing or unreadable value yields -1, so "no heartbeat yet" stays distinct from
            // day 0.
            return store.get("coord_heartbeat_day:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        }
    }

    suspend fun getLastActivityHeartbeatDay(address: String): Long {
        mutex.withLock {
            return store.get("activity_heartbeat_day:$address")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: -1L
        }
    }

    suspend fun setLastActivityHeartbeatDay(address: String, dayIndex: Long) {
        mutex.withLock {
            store.put("activity_heartbeat_day:$address", dayIndex.toString().toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun replaceProducerParked(addresses: Collection<String>) {
        mutex.withLock {
            // Blank addresses are dropped and duplicates collapsed before the whole parked list is
            // overwritten.
            writeProducerParkedListLocked(addresses.filter { it.isNotBlank() }.toSet())
        }
    }

    /** Sorted non-parked joined producers; when admission is required at [chainHeight], only those with an active bond. */
    suspend fun chainProducerAddresses(chainHeight: Long): List<String> {
        mutex.withLock {
            val parked = producerParkedListLocked()
            val joined = producerJoinedListLocked()
            if (!ProtocolConstants.producerAdmissionRequired(chainHeight)) {
                // Sorting keeps the result order independent of the stored list order.
                return joined.filter { it !in parked }.sorted()
            }
            return joined.filter { addr ->
                if (addr in parked) return@filter false
                // A missing or unparsable bond or unbond entry counts as 0 in the active-bond
                // check.
                val bond = store.get("producer_bond:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
                val unbond = store.get("producer_unbond_at:$addr")?.toString(Charsets.UTF_8)?.toLongOrNull() ?: 0L
                ProducerAdmissionContract.isActiveBond(bond, unbond)
            }.sorted()
        }
    }

}
