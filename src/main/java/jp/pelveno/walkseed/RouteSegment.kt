package jp.pelveno.walkseed

/**
 * ルートを構成する1辺の要約.
 *
 * @property midpoint 辺の中点.
 * @property bearingDeg 辺の方位角[度].
 * @property lengthMeters 辺の長さ[m].
 */
internal data class RouteSegment(
    val midpoint: LatLng,
    val bearingDeg: Double,
    val lengthMeters: Double,
)
