/*
 * Checks loop generation against OsrmStub's grid from a fixed origin. It covers candidate loops at
 * evenly spread bearings, each acceptance threshold, novelty against past traces, skipped bearings
 * and blocked spots. It also covers generateRouteSet's relaxed pass and its failure when no loop
 * is accepted. loops wraps generateLoopRouteCandidates for a 30-minute walk under the lax anything
 * thresholds, so each test changes only the argument it is about.
 */
package jp.pelveno.walkseed

import jp.pelveno.walkseed.data.BlockedSpot
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import osrm.OsrmStub

@RunWith(RobolectricTestRunner::class)
class GenerationTest {
    private val origin = LatLng(35.0, 139.0)
    /**
     * Lax enough that all four loops pass, as the first assertion checks; each case below moves a
     * single field out of reach.
     */
    private val anything = LoopAcceptance(1.0, 1.0, 100.0, 0.0, 0.0, 0.0, 1e9)

    @Before
    fun setUp() = TestServer.start()

    /** Loops of 30 minutes at the bearings 0, 90, 180 and 270 (or 45 apart for 8 attempts). */
    private fun loops(
        acceptance: LoopAcceptance = anything,
        attempts: Int = 4,
        excluded: List<Double> = emptyList(),
        past: List<List<LatLng>> = emptyList(),
        blocked: List<BlockedSpot> = emptyList(),
    ) = runBlocking { generateLoopRouteCandidates(origin, 30, excluded, past, 1.0, 0.0, attempts, acceptance, blocked) }

    @Test
    fun eachThresholdRejectsALoop() {
        assertEquals(4, loops().size)
        // The message prints the copy, so a failure shows which threshold let a loop through.
        listOf(
            anything.copy(distanceMinRatio = 5.0),
            anything.copy(distanceMaxRatio = 0.2),
            anything.copy(maxOverlapRatio = -0.01),
            anything.copy(maxHistoryOverlapRatio = -0.01),
            anything.copy(minLoopiness = 20.0),
            anything.copy(minAreaCoef = 0.5),
            anything.copy(originReturnMaxM = -1.0),
        ).forEach { assertEquals(it.toString(), 0, loops(it).size) }
    }

    @Test
    fun loopsAlongPastTracesAreNotNovel() {
        val past = loops().map { it.route.polyline }
        val again = loops(past = past)
        // Using the same loops' polylines as history puts over 95% of each loop along the past.
        assertTrue(again.all { it.historyOverlapRatio > 0.95 })
        assertEquals(0, loops(LoopAcceptance.Strict, past = past).size)
    }

    @Test
    fun bearingsNearAnExcludedOneAreSkipped() {
        val bearings = loops(attempts = 8, excluded = listOf(0.0, 100.0)).map { it.route.bearingDeg }
        // Of 0, 45, …, 315, bearing 0 equals an excluded one and 90 lies 10° from 100, so both go.
        // 135 is 35° from 100 and stays, so the skip window is at least 10° and under 35°.
        assertEquals(listOf(45.0, 135.0, 180.0, 225.0, 270.0, 315.0), bearings)
    }

    @Test
    fun loopsThroughABlockedSpotAreRejected() {
        // The northward loop's farthest waypoint lies two radii north of the origin.
        val farNorth = 2 * 30 * WALK_METERS_PER_MINUTE / (2 * PI) / 111_320.0
        // An 80 m blocked radius at that point rejects only the bearing-0 loop.
        val spot = BlockedSpot(origin.latitude + farNorth, origin.longitude, 80.0, 1, 0L)
        assertEquals(listOf(90.0, 180.0, 270.0), loops(blocked = listOf(spot)).map { it.route.bearingDeg })
    }

    @Test
    fun relaxedPassKeepsLoopsThatStrictRejects() {
        // Every north-south street walked before: each grid loop goes half of its way along them,
        // over Strict's history limit and within Relaxed's.
        val lngStep = OsrmStub.GRID_METERS / (111_320.0 * cos(Math.toRadians(origin.latitude)))
        val past = (-20..20).map { i ->
            val lng = origin.longitude + i * lngStep
            listOf(LatLng(origin.latitude - 0.02, lng), LatLng(origin.latitude + 0.02, lng))
        }
        val set = runBlocking { generateRouteSet(origin, 60, emptyList(), past, emptyList()) }
        assertTrue(set.noveltyRatios.toString(), set.noveltyRatios.all { it in 0.35..0.55 })
    }

    @Test
    fun noAcceptedLoopThrows() {
        // A 5 km blocked radius centred on the origin leaves no loop accepted, so generateRouteSet
        // throws.
        val everywhere = BlockedSpot(origin.latitude, origin.longitude, 5_000.0, 1, 0L)
        assertThrows(RouteGenerationException::class.java) {
            runBlocking { generateRouteSet(origin, 30, emptyList(), emptyList(), listOf(everywhere)) }
        }
    }
}
