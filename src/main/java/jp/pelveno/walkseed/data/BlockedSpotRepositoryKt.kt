@file:JvmName("BlockedSpotRepositoryKt")

package jp.pelveno.walkseed.data

import jp.pelveno.walkseed.LatLng
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * ある座標がこのブロック地点の円内に入っているかを判定する。
 */
fun BlockedSpot.contains(point: LatLng): Boolean {
    // Same flat approximation as the repositories' distance. A point exactly on the radius counts
    // as inside.
    val dLat = (point.latitude - lat) * 111_320.0
    val dLng = (point.longitude - lng) * 111_320.0 * cos(
        Math.toRadians((lat + point.latitude) / 2.0),
    )
    return sqrt(dLat * dLat + dLng * dLng) <= radiusM
}
