package jp.pelveno.walkseed

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt

/** How far back along the route a fix may be matched, against GPS jitter. */
private const val PROGRESS_BACKTRACK_M = 50.0

/** How far ahead a fix may be matched, so that a loop's end is not taken for its start. */
private const val PROGRESS_LOOKAHEAD_M = 400.0

/** A waypoint or the loop's end counts as reached this close. */
private const val REACHED_WITHIN_M = 30.0

/** The cumulative distance along the polyline at each of its points. */
private fun cumulativeMeters(polyline: List<LatLng>): List<Double> =
    polyline.zipWithNext().runningFold(0.0) { sum, (a, b) -> sum + distanceM(a, b) }

/**
 * The distance along [polyline] (whose [cumulative] metres are given) of the point nearest to [at],
 * searched from [fromMeters] to [toMeters] along it.
 */
private fun nearestAlong(polyline: List<LatLng>, cumulative: List<Double>, at: LatLng, fromMeters: Double, toMeters: Double): Double {
    val k = cos(Math.toRadians(at.latitude))
    var best = fromMeters
    var bestDistance = Double.MAX_VALUE
    for (i in 0 until polyline.size - 1) {
        val a = polyline[i]
        val b = polyline[i + 1]
        val length = cumulative[i + 1] - cumulative[i]
        val dx = (b.longitude - a.longitude) * k
        val dy = b.latitude - a.latitude
        val squared = dx * dx + dy * dy
        val t = if (squared == 0.0) 0.0 else (((at.longitude - a.longitude) * k * dx + (at.latitude - a.latitude) * dy) / squared)
        val along = (cumulative[i] + t.coerceIn(0.0, 1.0) * length).coerceIn(fromMeters, toMeters)
        if (along < cumulative[i] || along > cumulative[i + 1]) continue
        val d = distanceM(at, interpolate(a, b, if (length == 0.0) 0.0 else (along - cumulative[i]) / length))
        if (d < bestDistance) {
            bestDistance = d
            best = along
        }
    }
    return best
}

private fun pointAlong(polyline: List<LatLng>, cumulative: List<Double>, meters: Double): LatLng {
    val i = (1 until polyline.size).firstOrNull { cumulative[it] >= meters } ?: return polyline.last()
    val length = cumulative[i] - cumulative[i - 1]
    return interpolate(polyline[i - 1], polyline[i], if (length == 0.0) 0.0 else (meters - cumulative[i - 1]) / length)
}

/** The route walked up to [meters] along it. */
internal fun walkedPart(polyline: List<LatLng>, meters: Double): List<LatLng> {
    val cumulative = cumulativeMeters(polyline)
    if (polyline.size < 2 || meters <= 0.0) return emptyList()
    return polyline.filterIndexed { i, _ -> cumulative[i] < meters } + pointAlong(polyline, cumulative, meters)
}

/**
 * Where the walker at [at] stands on [route], given the progress of the previous fix: the next
 * waypoint (the route's waypoints in order, then the origin), what remains and whether the loop
 * has come round.
 */
internal fun routeProgress(route: Route, at: LatLng, previousMeters: Double = 0.0): RouteProgress {
    val polyline = route.polyline
    val cumulative = cumulativeMeters(polyline)
    val total = cumulative.last()
    val progress = nearestAlong(polyline, cumulative, at, (previousMeters - PROGRESS_BACKTRACK_M).coerceAtLeast(0.0), previousMeters + PROGRESS_LOOKAHEAD_M)
    var searchedFrom = 0.0
    val targets = route.waypoints.mapIndexed { i, w ->
        val along = nearestAlong(polyline, cumulative, w, searchedFrom, total)
        searchedFrom = along
        Triple(w, "中継点${i + 1}", along)
    } + Triple(route.origin, "起点", total)
    val next = targets.first { it.third - progress > REACHED_WITHIN_M || it === targets.last() }
    val remaining = (total - progress).coerceAtLeast(0.0)
    return RouteProgress(
        nextWaypoint = next.first,
        nextWaypointLabel = next.second,
        nextWaypointDistanceM = distanceM(at, next.first).roundToInt(),
        nextWaypointBearingDeg = bearingDeg(at, next.first),
        remainingDistanceM = remaining.roundToInt(),
        etaMinutes = ceil(remaining / WALK_METERS_PER_MINUTE).toInt(),
        isLoopComplete = remaining <= REACHED_WITHIN_M,
        progressMeters = progress,
        totalMeters = total,
    )
}
