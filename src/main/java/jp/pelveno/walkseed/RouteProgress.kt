package jp.pelveno.walkseed

/** 走行中の進捗情報. */
data class RouteProgress(
    val nextWaypoint: LatLng,
    val nextWaypointLabel: String,
    val nextWaypointDistanceM: Int,
    val nextWaypointBearingDeg: Double,
    val remainingDistanceM: Int,
    val etaMinutes: Int,
    /** trueならループ完了. */
    val isLoopComplete: Boolean,
    val progressMeters: Double,
    val totalMeters: Double,
)
