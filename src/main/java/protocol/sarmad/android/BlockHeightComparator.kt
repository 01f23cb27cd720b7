/*
 * Orders coordinator block DTOs by ascending height, using the natural ordering of their height
 * values.
 */
package protocol.sarmad.android

import protocol.sarmad.network.CoordinatorClient

class BlockHeightComparator : Comparator<CoordinatorClient.BlockDto> {
    override fun compare(o1: CoordinatorClient.BlockDto, o2: CoordinatorClient.BlockDto): Int {
        return compareValues(o1.height, o2.height)
    }
}
