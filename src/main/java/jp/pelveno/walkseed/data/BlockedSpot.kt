/*
 * Holds one circular blocked area: centre, radius in metres, report count and timestamp.
 */
package jp.pelveno.walkseed.data

data class BlockedSpot(
    val lat: Double,
    val lng: Double,
    val radiusM: Double,
    val reportCount: Int,
    val ts: Long,
)
