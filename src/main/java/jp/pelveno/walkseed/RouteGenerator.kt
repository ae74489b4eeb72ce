/*
 * Builds loop walks around a starting point and judges them. Flat-earth distance, bearing and
 * offset helpers feed densify, which cuts every polyline into steps of at most 40 m. Those steps
 * become RouteSegments that are compared by midpoint and direction to measure overlap with past
 * traces or with loops already kept. generateLoopRouteCandidates asks OSRM for loops whose
 * waypoints lie on a circle through the origin, filters them with LoopAcceptance and scores them.
 * generateRouteSet runs a strict pass and then a relaxed one, and picks low-score loops that
 * overlap each other little.
 */
package jp.pelveno.walkseed

import jp.pelveno.walkseed.data.BlockedSpot
import jp.pelveno.walkseed.data.contains
import jp.pelveno.walkseed.ui.RouteBand
import jp.pelveno.walkseed.ui.WalkSeedColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Walking speed for a walk's target length and for the ETA. */
internal const val WALK_METERS_PER_MINUTE = 80.0

/**
 * Metres per degree of latitude; longitude degrees are scaled by the cosine of the latitude.
 */
private const val METERS_PER_DEGREE = 111_320.0
private const val SEGMENT_MAX_M = 40.0
/**
 * Segment midpoints this close, running within 30° of parallel or antiparallel, count as the same
 * way.
 */
private const val OVERLAP_NEAR_M = 30.0
private const val OVERLAP_PARALLEL_DEG = 30.0
private const val EXCLUDED_NEAR_DEG = 30.0
private const val WAYPOINTS_PER_LOOP = 3
private const val SECTORS = 8
private const val PER_BAND_ATTEMPTS = 8
private const val RELAXED_ATTEMPTS_BOOST = 4
/**
 * The loop circle's length as a share of the walk's target distance: full length, then 80%.
 */
private val BANDS = listOf(1.0, 0.8)

internal fun distanceM(a: LatLng, b: LatLng): Double {
    val dLat = (b.latitude - a.latitude) * METERS_PER_DEGREE
    // Flat approximation that uses the mean latitude's cosine, which is adequate at walking scale.
    val dLng = (b.longitude - a.longitude) * METERS_PER_DEGREE * cos(Math.toRadians((a.latitude + b.latitude) / 2.0))
    return sqrt(dLat * dLat + dLng * dLng)
}

/** Degrees clockwise from north, 0 until 360. */
internal fun bearingDeg(from: LatLng, to: LatLng): Double {
    val dLat = to.latitude - from.latitude
    val dLng = (to.longitude - from.longitude) * cos(Math.toRadians((from.latitude + to.latitude) / 2.0))
    // atan2(east, north) gives the compass angle, and adding 360 then taking % 360 maps e.g. -90
    // to 270.
    return (Math.toDegrees(atan2(dLng, dLat)) + 360.0) % 360.0
}

/** The point [t] of the way from [a] to [b]. */
internal fun interpolate(a: LatLng, b: LatLng, t: Double): LatLng =
    LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t)

private fun offset(from: LatLng, bearing: Double, meters: Double): LatLng {
    val rad = Math.toRadians(bearing)
    return LatLng(
        from.latitude + meters * cos(rad) / METERS_PER_DEGREE,
        from.longitude + meters * sin(rad) / (METERS_PER_DEGREE * cos(Math.toRadians(from.latitude))),
    )
}

/**
 * Smallest angle between two bearings, 0..180. For 350 and 10: (340 % 360 + 540) % 360 = 160, and
 * |160 - 180| = 20. The +540 also absorbs Kotlin's negative remainder when a < b.
 */
private fun angleBetween(a: Double, b: Double): Double = abs(((a - b) % 360.0 + 540.0) % 360.0 - 180.0)

/** The polyline with points added so that no step is longer than [SEGMENT_MAX_M]. */
private fun densify(polyline: List<LatLng>): List<LatLng> = polyline.take(1) + polyline.zipWithNext().flatMap { (a, b) ->
    val pieces = maxOf(1, ceil(distanceM(a, b) / SEGMENT_MAX_M).toInt())
    (1..pieces).map { i -> interpolate(a, b, i.toDouble() / pieces) }
}

private fun segmentOf(a: LatLng, b: LatLng) =
    RouteSegment(LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2), bearingDeg(a, b), distanceM(a, b))

/** The polyline cut into [RouteSegment]s of at most [SEGMENT_MAX_M]. */
internal fun segments(polyline: List<LatLng>): List<RouteSegment> = densify(polyline).zipWithNext(::segmentOf)

/** Whether another segment runs along this one, in either direction. */
private fun RouteSegment.isCoveredBy(others: List<RouteSegment>): Boolean = others.any {
    // Parallel or antiparallel both count, so walking a past street in the opposite direction is
    // still overlap.
    distanceM(midpoint, it.midpoint) <= OVERLAP_NEAR_M && angleBetween(bearingDeg, it.bearingDeg).let { d -> d <= OVERLAP_PARALLEL_DEG || d >= 180.0 - OVERLAP_PARALLEL_DEG }
}

/** The share of the route's length that runs along [others]. */
internal fun overlapRatio(route: List<RouteSegment>, others: List<RouteSegment>): Double {
    val total = route.sumOf { it.lengthMeters }
    // Empty or zero-length routes and an empty reference list both give 0.
    if (total <= 0.0 || others.isEmpty()) return 0.0
    return route.filter { it.isCoveredBy(others) }.sumOf { it.lengthMeters } / total
}

internal fun historyOverlapRatio(polyline: List<LatLng>, pastPolylines: List<List<LatLng>>): Double =
    overlapRatio(segments(polyline), pastPolylines.flatMap { segments(it) })

/** The route in runs that are novel or that go along a past trace. */
internal fun routeBands(polyline: List<LatLng>, pastPolylines: List<List<LatLng>>): List<RouteBand> {
    val past = pastPolylines.flatMap { segments(it) }
    val bands = mutableListOf<RouteBand>()
    // Consecutive steps with the same novelty are merged into one band. A new band starts with
    // both ends of its step, so bands meet at shared points.
    densify(polyline).zipWithNext { a, b ->
        val novel = !segmentOf(a, b).isCoveredBy(past)
        val last = bands.lastOrNull()
        if (last?.isNovel == novel) bands[bands.lastIndex] = last.copy(polyline = last.polyline + b)
        else bands += RouteBand(listOf(a, b), novel)
    }
    return bands
}

/** Shoelace area in square metres, the polyline taken as closed. */
private fun enclosedArea(polyline: List<LatLng>, origin: LatLng): Double {
    val k = cos(Math.toRadians(origin.latitude))
    val xy = polyline.map { (it.longitude - origin.longitude) * METERS_PER_DEGREE * k to (it.latitude - origin.latitude) * METERS_PER_DEGREE }
    // Coordinates are projected to metres around the origin, and the first point is appended to
    // close the ring before the shoelace sum. A 100 m square gives 10000.
    return abs((xy + xy.first()).zipWithNext().sumOf { (p, q) -> p.first * q.second - q.first * p.second }) / 2.0
}

private fun LoopAcceptance.accepts(route: Route, target: Double, overlap: Double, history: Double, blockedSpots: List<BlockedSpot>): Boolean {
    val length = route.distanceMeters.toDouble()
    // Farthest point from the origin. On a circular loop that starts on the circle this is the
    // diameter, so length / farthest is about π.
    val farthest = route.polyline.maxOf { distanceM(route.origin, it) }
    // The compactness check is area / length², which is about 0.08 for a circle and 0.0625 for a
    // square.
    return length / target in distanceMinRatio..distanceMaxRatio &&
        overlap <= maxOverlapRatio &&
        history <= maxHistoryOverlapRatio &&
        length / farthest >= minLoopiness &&
        enclosedArea(route.polyline, route.origin) / (length * length) >= minAreaCoef &&
        distanceM(route.polyline.last(), route.origin) <= originReturnMaxM &&
        densify(route.polyline).none { p -> blockedSpots.any { it.contains(p) } }
}

/**
 * Tries [attempts] loops whose bearings are spread round the compass and moved by up to ±[jitter];
 * each one's waypoints lie on a circle towards its bearing whose length is [band] times the walk.
 */
internal suspend fun generateLoopRouteCandidates(
    origin: LatLng,
    durationMinutes: Int,
    excludedBearings: List<Double>,
    pastPolylines: List<List<LatLng>>,
    band: Double,
    jitter: Double,
    attempts: Int,
    acceptance: LoopAcceptance,
    blockedSpots: List<BlockedSpot>,
): List<RouteCandidate> = withContext(Dispatchers.IO) {
    val target = durationMinutes * WALK_METERS_PER_MINUTE
    // The circle's circumference equals band × target. For 30 minutes the target is 2400 m, and
    // band 1.0 gives a radius of about 382 m.
    val radius = target * band / (2 * PI)
    val past = pastPolylines.flatMap { segments(it) }
    val kept = mutableListOf<RouteCandidate>()
    val keptSegments = mutableListOf<RouteSegment>()
    for (i in 0 until attempts) {
        // Bearings are spaced evenly, 360 / attempts apart, and each is shifted by a random amount
        // in ±jitter; the +360 keeps a negative result in range.
        val bearing = (i * 360.0 / attempts + (Random.nextDouble() * 2 - 1) * jitter + 360.0) % 360.0
        // Any bearing within 30° of an excluded one is skipped without calling OSRM.
        if (excludedBearings.any { angleBetween(it, bearing) < EXCLUDED_NEAR_DEG }) continue
        // The centre sits one radius from the origin, so the origin lies on the circle.
        val center = offset(origin, bearing, radius)
        val waypoints = (1..WAYPOINTS_PER_LOOP).map { k ->
            offset(center, bearing + 180.0 + k * 360.0 / (WAYPOINTS_PER_LOOP + 1), radius)
        }
        val answer = OsrmClient.walkingRoute(listOf(origin) + waypoints + origin) ?: continue
        if (answer.polyline.size < 2) continue
        val route = Route(origin, waypoints, answer.polyline, answer.distanceMeters.roundToInt(), RouteSource.OSRM, bearing)
        val routeSegments = segments(route.polyline)
        // Overlap is measured against loops kept earlier in this call, so each later loop must
        // differ from those before it.
        val overlap = overlapRatio(routeSegments, keptSegments)
        val history = overlapRatio(routeSegments, past)
        if (!acceptance.accepts(route, target, overlap, history, blockedSpots)) continue
        // Score = distance error + overlap + history. For 2600 m against 2400 m with overlaps 0.1
        // and 0.2, the score is 0.083 + 0.3 ≈ 0.383.
        kept += RouteCandidate(route, abs(route.distanceMeters / target - 1.0) + overlap + history, overlap, history)
        keptSegments += routeSegments
    }
    kept
}

/**
 * Up to four loops, one per route accent: the strict pass first, the relaxed one while fewer are
 * kept; the lowest score first.
 */
internal suspend fun generateRouteSet(
    origin: LatLng,
    durationMinutes: Int,
    excludedBearings: List<Double>,
    pastPolylines: List<List<LatLng>>,
    blockedSpots: List<BlockedSpot>,
): RouteSet {
    // The cap matches the number of accents, which keeps the colour lookup by route index in
    // range.
    val maxRoutes = WalkSeedColors.routeAccents.size
    val chosen = mutableListOf<RouteCandidate>()
    val chosenSegments = mutableListOf<RouteSegment>()
    for ((acceptance, boost) in listOf(LoopAcceptance.Strict to 0, LoopAcceptance.Relaxed to RELAXED_ATTEMPTS_BOOST)) {
        // The relaxed pass runs only when the strict pass left free slots.
        if (chosen.size >= maxRoutes) break
        val found = BANDS.flatMap { band ->
            generateLoopCandidatesPass(
                origin, durationMinutes, excludedBearings, pastPolylines, band,
                SECTORS, PER_BAND_ATTEMPTS, boost, acceptance, blockedSpots,
            )
        }
        // Best score first, so greedy picking favours well-fitting, novel loops.
        for (candidate in found.sortedWith(RouteScoreComparator())) {
            val candidateSegments = segments(candidate.route.polyline)
            // A candidate is kept only if it overlaps the loops already chosen no more than this
            // pass's acceptance allows.
            if (chosen.size < maxRoutes && overlapRatio(candidateSegments, chosenSegments) <= acceptance.maxOverlapRatio) {
                chosen += candidate
                chosenSegments += candidateSegments
            }
        }
    }
    if (chosen.isEmpty()) throw RouteGenerationException("条件に合う散歩ルートが見つかりませんでした。場所や長さを変えてもう一度お試しください。")
    val ordered = chosen.sortedWith(RouteScoreComparator())
    // Novelty is the share of each route that doesn't follow a past trace.
    return RouteSet(origin, ordered.map { it.route }, ordered.map { 1.0 - it.historyOverlapRatio })
}
