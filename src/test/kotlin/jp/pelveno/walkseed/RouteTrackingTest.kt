/*
 * Tests routeProgress on a hand-built 400 m square. Progress is the distance along the route to
 * the point nearest the fix, and an earlier progress, when given, decides which leg that nearest
 * point is taken from.
 */
package jp.pelveno.walkseed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteTrackingTest {
    private val origin = LatLng(35.0, 139.0)

    /** [north] and [east] metres from the origin. */
    private fun at(north: Double, east: Double) =
        LatLng(origin.latitude + north / 111_320.0, origin.longitude + east / (111_320.0 * Math.cos(Math.toRadians(35.0))))

    // A 400 m square walked north, east, south, then west back home: 1600 m.
    private val corners = listOf(at(400.0, 0.0), at(400.0, 400.0), at(0.0, 400.0))
    private val route = Route(origin, corners, listOf(origin) + corners + origin, 1600, RouteSource.OSRM, 45.0)

    @Test
    fun theNearestPointGivesProgressAndTheNextWaypoint() {
        // (100, 10) lies 10 m off the first leg, 100 m along it. That leaves 1600 − 100 = 1500 m
        // to go, and 300 m to the first corner.
        val p = routeProgress(route, at(100.0, 10.0))
        assertEquals(100.0, p.progressMeters, 1.0)
        assertEquals(1500.0, p.remainingDistanceM.toDouble(), 1.0)
        assertEquals(19, p.etaMinutes)
        assertEquals("中継点1", p.nextWaypointLabel)
        assertEquals(300.0, p.nextWaypointDistanceM.toDouble(), 2.0)
        // Shifts the bearing into −180..180, so a bearing just under 360 also counts as north.
        assertEquals(0.0, (p.nextWaypointBearingDeg + 180) % 360 - 180, 3.0)
        assertFalse(p.isLoopComplete)
    }

    @Test
    fun aReachedWaypointGivesWayToTheNextAndTheLastIsTheOrigin() {
        // (400, 20) is 20 m past the first corner, and (20, 400) is 20 m short of the third, which
        // already counts as reached; after the third corner comes the origin.
        assertEquals("中継点2", routeProgress(route, at(400.0, 20.0), 300.0).nextWaypointLabel)
        assertEquals("起点", routeProgress(route, at(20.0, 400.0), 1000.0).nextWaypointLabel)
    }

    @Test
    fun theLoopCompletesOnlyWhenTheWalkHasComeRound() {
        // Beside the last leg at the start, the walk has not come round yet.
        val start = routeProgress(route, at(0.0, 15.0))
        assertFalse(start.isLoopComplete)
        var progress = start.progressMeters
        // Progress runs 300, 700, 1000, 1350, 1590, each step feeding the next, so the final fix
        // 10 m east of the origin is matched to the last leg, not the first.
        for (step in listOf(at(300.0, 0.0), at(400.0, 300.0), at(200.0, 400.0), at(0.0, 250.0), at(0.0, 10.0))) {
            progress = routeProgress(route, step, progress).progressMeters
        }
        val end = routeProgress(route, at(0.0, 10.0), progress)
        assertTrue(end.isLoopComplete)
        // 10 m remain at the finish, within the 11 m tolerance.
        assertEquals(0.0, end.remainingDistanceM.toDouble(), 11.0)
    }
}
