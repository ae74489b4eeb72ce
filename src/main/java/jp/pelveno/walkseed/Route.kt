package jp.pelveno.walkseed

/**
 * 生成された1本の散歩ルート.
 *
 * @property origin 出発地点.
 * @property waypoints 中継点.
 * @property polyline ルートの座標列.
 * @property distanceMeters 総距離[m].
 * @property source このルートの生成元.
 * @property bearingDeg ルートの方位角[度].
 */
data class Route(
    val origin: LatLng,
    val waypoints: List<LatLng>,
    val polyline: List<LatLng>,
    val distanceMeters: Int,
    val source: RouteSource,
    val bearingDeg: Double,
)
