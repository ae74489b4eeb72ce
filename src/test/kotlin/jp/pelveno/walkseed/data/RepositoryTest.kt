/*
 * Exercises the persistent stores through their public calls: merging of nearby blocked reports,
 * the cap on traces, merging and capping of seed spots, reading an older seed format, and
 * attaching photos. Each test starts from empty stores, as Robolectric gives every test a fresh
 * application.
 */
package jp.pelveno.walkseed.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import jp.pelveno.walkseed.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // 0.0001° of latitude is about 11 m.
    private val lat = 35.0
    private val lng = 139.0

    @Test
    fun blockedReportsMergeWithin90mAndGrowTheRadiusUpTo240m() {
        // 0.0007° (about 78 m) is within 90 m, so the second report merges: count 2, newest time
        // 2, radius 80 → 115 m, and the first position is kept. 0.0010° (about 111 m) stays a
        // separate spot at 80 m.
        BlockedSpotRepository.report(context, lat, lng, now = 1L)
        BlockedSpotRepository.report(context, lat + 0.0007, lng, now = 2L)
        BlockedSpotRepository.report(context, lat + 0.0010, lng)
        val (merged, apart) = BlockedSpotRepository.load(context)
        assertEquals(BlockedSpot(lat, lng, 115.0, 2, 2L), merged)
        assertEquals(80.0, apart.radiusM, 0.0)
        // Six more merges pass the 240 m cap, and the radius stops there.
        repeat(6) { BlockedSpotRepository.report(context, lat, lng) }
        assertEquals(240.0, BlockedSpotRepository.load(context).first().radiusM, 0.0)
    }

    @Test
    fun tracesKeepTheLatest40AndDropThoseShorterThanTwoPoints() {
        TraceRepository.append(context, Trace(listOf(LatLng(lat, lng)), 0.0))
        // The one-point trace is dropped, and the 41 valid ones are cut to the newest 40, so
        // bearing 0 goes and bearing 1 comes first.
        repeat(41) { i -> TraceRepository.append(context, Trace(listOf(LatLng(lat, lng), LatLng(lat + i, lng)), i.toDouble())) }
        val traces = TraceRepository.load(context)
        assertEquals(40, traces.size)
        assertEquals(1.0, traces.first().bearingDeg, 0.0)
        assertEquals(LatLng(lat + 40, lng), traces.last().polyline.last())
    }

    @Test
    fun seedsMergeWithin25mKeepingTheFirstVisitAndReturningThePriorOne() {
        assertNull(SeedSpotRepository.plant(context, lat, lng, "morning", "spring", now = 1L).priorVisit)
        // 0.0002° is about 22 m, inside 25 m, so the plant merges and the earlier visit comes back
        // as priorVisit.
        val again = SeedSpotRepository.plant(context, lat + 0.0002, lng, "night", "winter", now = 2L)
        assertEquals(VisitMeta(1L, "morning", "spring"), again.priorVisit)
        assertEquals(2, again.spot.tapCount)
        assertEquals(VisitMeta(1L, "morning", "spring"), again.spot.firstVisit)
        // 0.0003° is about 33 m from the first plant but 11 m from the second. A new spot here
        // shows that merging measures from the spot's kept position, not from the latest plant.
        assertNull(SeedSpotRepository.plant(context, lat + 0.0003, lng, "noon", "summer").priorVisit)
        assertEquals(2, SeedSpotRepository.load(context).size)
    }

    @Test
    fun legacySeedsWithoutVisitsReadAsOneNoonInSpring() {
        context.getSharedPreferences("walkseed_seeds", Context.MODE_PRIVATE).edit()
            .putString("spots", """[{"lat":35.0,"lng":139.0,"c":3,"f":7}]""").commit()
        val spot = SeedSpotRepository.load(context).single()
        assertEquals(VisitMeta(7L, "noon", "spring"), spot.firstVisit)
        assertEquals(spot.firstVisit, spot.lastVisit)
        assertEquals(3, spot.tapCount)
    }

    @Test
    fun seedsKeepTheLatest500() {
        // Plants 0.001° (about 111 m) apart never merge, so the 501st pushes out the oldest.
        repeat(501) { i -> SeedSpotRepository.plant(context, lat + i * 0.001, lng, "noon", "spring") }
        val spots = SeedSpotRepository.load(context)
        assertEquals(500, spots.size)
        assertEquals(lat + 0.001, spots.first().lat, 1e-9)
    }

    @Test
    fun photosAttachOnlyWithin25m() {
        SeedSpotRepository.plant(context, lat, lng, "noon", "spring")
        // At 22 m the photo attaches; at 33 m it matches no spot and adds nothing.
        SeedSpotRepository.attachPhoto(context, lat + 0.0002, lng, "a.jpg")
        SeedSpotRepository.attachPhoto(context, lat + 0.0003, lng, "b.jpg")
        assertEquals(listOf("a.jpg"), SeedSpotRepository.load(context).single().photoPaths)
    }
}
