/*
 * Drives MainActivity under Robolectric through its Compose semantics: the home screen, permission
 * and location failures, route planning, walking, reporting, saving and planting. Before each
 * test, setUp points the app's routing at the local OsrmStub server, whose square street grid
 * makes route points predictable. Location comes from the shadow LocationManager through fixAt.
 * Most tests begin with openMap, which grants fine location, starts a walk, sends the first fix at
 * origin and waits for the first route. They then inspect the osmdroid MapView dug out of the view
 * tree, or the data repositories.
 */
package jp.pelveno.walkseed

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import jp.pelveno.walkseed.data.BlockedSpotRepository
import jp.pelveno.walkseed.data.SeedSpotRepository
import jp.pelveno.walkseed.data.TraceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val origin = LatLng(35.681, 139.767)

    @Before
    fun setUp() = TestServer.start()

    /**
     * Matches by substring, and performClick fails unless exactly one node contains the text, so a
     * label such as "ルート2" must appear on only one node.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /**
     * Polls for up to 20 s until any node contains the text. A single idle pass is not enough,
     * because routes and screen changes follow the location fix and the HTTP calls to the local
     * server.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun fixAt(p: LatLng) {
        // The shadow delivers this as a GPS fix to the registered listeners; waitForIdle then lets
        // state and recomposition catch up before the next assertion.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = p.latitude; longitude = p.longitude },
        )
        compose.waitForIdle()
    }

    private fun openMap() {
        // With the permission granted up front, starting the walk goes straight to waiting for a
        // fix, with no request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("散歩に出る")
        waitFor("現在地を取得しています")
        fixAt(origin)
        waitFor("ルート1")
    }

    private fun mapView(): MapView {
        // Depth-first search from the decor view for the first MapView; the !! below fails the
        // test if no map is on screen.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    /**
     * Polylines are told apart only by stroke width. In these tests 16 is the selected route's
     * outline, 5 an alternate, 12 the walked part and 6 a saved past trace.
     */
    private fun lines(width: Float) = mapView().overlays.filterIsInstance<Polyline>().filter { it.outlinePaint.strokeWidth == width }

    /** The selected route, as the map draws its outline. */
    private fun shownRoute() = lines(16f).single().actualPoints.map { LatLng(it.latitude, it.longitude) }

    /**
     * Averages the first two route points in degrees. The point lies on the first straight
     * segment, so a fix there is on the route, partway along it.
     */
    private fun midpointOfFirstLeg() = shownRoute().let { LatLng((it[0].latitude + it[1].latitude) / 2, (it[0].longitude + it[1].longitude) / 2) }

    @Test
    fun homeShowsTheWalkLengthAndStart() {
        compose.onNodeWithText("30分").assertExists()
        click("＋")
        compose.onNodeWithText("40分").assertExists()
        compose.onNodeWithText("散歩に出る").assertExists()
    }

    @Test
    fun refusedPermissionShowsPermissionDeniedThatAsksAgain() {
        click("散歩に出る")
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Robolectric shows no permission dialog, so the denial goes straight to the activity,
        // with every requested permission marked denied.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor("位置情報の許可がないと")
        click("もう一度許可を求める")
        // A different request object shows that the button asked again rather than leaving the
        // first request as the last one.
        assertNotSame(request, shadowOf(compose.activity).lastRequestedPermission)
    }

    @Test
    fun locationServicesOffShowsTryAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        click("散歩に出る")
        waitFor("位置情報サービスがオフ")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        click("もう一度試す")
        waitFor("現在地を取得しています")
    }

    @Test
    fun firstFixBecomesTheOriginOfTheLoopsOnTheMap() {
        openMap()
        val start = mapView().overlays.filterIsInstance<Marker>().single { it.title == "起点" }.position
        assertEquals(origin, LatLng(start.latitude, start.longitude))
        // OsrmStub anchors its grid at the first point of each request, which snaps to itself, so
        // the route starts exactly at the fix.
        assertEquals(origin, shownRoute().first())
    }

    @Test
    fun noLoopGivesAnErrorWithAWayHome() {
        // Points routing at port 9, the same closed port TestServer gives tile downloads, so every
        // routing call fails; the next test's setUp points the property back at the local server.
        System.setProperty(OsrmClient.BASE_URL_PROPERTY, "http://127.0.0.1:9")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("散歩に出る")
        waitFor("現在地を取得しています")
        fixAt(origin)
        waitFor("見つかりませんでした")
        click("ホームに戻る")
        waitFor("散歩に出る")
    }

    @Test
    fun mapDrawsTheOtherLoopsAsAlternatesAndPicksOne() {
        openMap()
        // Every loop's label contains "新しい道", so this counts the loops offered; each one except
        // the selected loop should be drawn as a 5-width alternate.
        val count = compose.onAllNodesWithText("新しい道", substring = true).fetchSemanticsNodes().size
        assertTrue(count >= 2)
        assertEquals(count - 1, lines(5f).size)
        val first = shownRoute()
        click("ルート2")
        compose.onNodeWithText("ルート2", substring = true).assertIsSelected()
        assertNotEquals(first, shownRoute())
    }

    @Test
    fun regenerateShowsOtherLoops() {
        openMap()
        val before = shownRoute()
        click("別のルート")
        // shownRoute throws while there is not exactly one 16-width line, as during the swap;
        // runCatching counts that as not yet.
        compose.waitUntil(20_000) { runCatching { shownRoute() != before }.getOrDefault(false) }
        waitFor("30分のループ")
    }

    @Test
    fun extendPlansALongerWalkFromTheSameOrigin() {
        openMap()
        click("＋10分")
        // One press adds ten minutes to the 30-minute default.
        waitFor("40分のループ")
        assertEquals(origin, shownRoute().first())
    }

    @Test
    fun walkingShowsProgressAndTheWalkedPart() {
        openMap()
        val here = midpointOfFirstLeg()
        fixAt(here)
        waitFor("次は中継点1")
        waitFor("残り")
        // Takes the last 12-width line; the walked part should run from the origin to within 1 m
        // of the latest fix.
        val walked = lines(12f).last().actualPoints
        assertEquals(origin, walked.first().let { LatLng(it.latitude, it.longitude) })
        assertTrue(distanceM(here, walked.last().let { LatLng(it.latitude, it.longitude) }) < 1.0)
    }

    @Test
    fun turnBackShowsOneRouteToTheOrigin() {
        openMap()
        val here = midpointOfFirstLeg()
        fixAt(here)
        click("引き返す")
        compose.waitUntil(20_000) { distanceM(shownRoute().first(), here) < 1.0 }
        assertEquals(1, compose.onAllNodesWithText("新しい道", substring = true).fetchSemanticsNodes().size)
        // The way back is planned from here, so the grid is anchored at here and the origin snaps
        // to the nearest 100 m crossing. That crossing is at most half a diagonal away: √(50² +
        // 50²) ≈ 70.7 m, under 71.
        assertTrue(distanceM(shownRoute().last(), origin) < OSRM_GRID_DIAGONAL_M)
    }

    @Test
    fun reportBlockedRecordsTheCurrentPosition() {
        openMap()
        val here = midpointOfFirstLeg()
        fixAt(here)
        click("通れない")
        waitFor("通れない場所として記録しました")
        // single() relies on Robolectric giving each test fresh app data, so this report is the
        // only one stored.
        val spot = BlockedSpotRepository.load(app).single()
        assertEquals(here, LatLng(spot.lat, spot.lng))
    }

    @Test
    fun saveAndExitKeepsTheWalkedTraceForLaterMaps() {
        openMap()
        fixAt(midpointOfFirstLeg())
        click("保存して終了")
        waitFor("散歩に出る")
        assertTrue(TraceRepository.load(app).single().polyline.size >= 2)
        openMap()
        // The second map draws the saved trace as a single 6-width line.
        assertEquals(1, lines(6f).size)
    }

    @Test
    fun exitWithoutSavingKeepsNoTrace() {
        openMap()
        fixAt(midpointOfFirstLeg())
        click("保存せずに終了")
        waitFor("散歩に出る")
        assertTrue(TraceRepository.load(app).isEmpty())
    }

    @Test
    fun plantingOffersAPhotoThatIsAttachedToTheSpot() {
        openMap()
        click("種を植える")
        waitFor("種を植えました")
        click("写真を残す")
        compose.waitForIdle()
        val camera = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The result Intent carries no data, so the .jpg path checked below must come from the
        // app's side of the capture request.
        shadowOf(compose.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        compose.waitForIdle()
        val spot = SeedSpotRepository.load(app).single()
        assertEquals(1, spot.photoPaths.size)
        assertTrue(spot.photoPaths.single().endsWith(".jpg"))
    }

    @Test
    fun tappingASeedShowsItsStageAndVisits() {
        openMap()
        fixAt(midpointOfFirstLeg())
        click("種を植える")
        waitFor("種を植えました")
        compose.mainClock.advanceTimeBy(10_000)
        click("種を植える")
        waitFor("2回目の種です。前回は")
        // Walk on, so that the current position's marker no longer covers the seed's.
        fixAt(origin)
        val map = mapView()
        // A marker learns where it stands on screen when drawn, which Robolectric's pass doesn't tell it.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        // The seed's marker is the only one without a title; the origin's marker is titled "起点".
        val seed = map.overlays.filterIsInstance<Marker>().single { it.title == null }
        val at = map.projection.toPixels(seed.position, null)
        val time = SystemClock.uptimeMillis()
        // The event is built at the seed's own pixel, and true means the marker took the tap,
        // which needs the bounds set by the draw above.
        assertTrue(seed.onSingleTapConfirmed(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0), map))
        // Two plantings at one spot show as a seed planted twice, with no photos yet.
        waitFor("2回植えた種")
        compose.onNodeWithText("写真：0枚").assertExists()
        compose.onNodeWithContentDescription("種の育ち具合").assertExists()
    }

    private companion object {
        /** The stand-in snaps the route's end to its grid, at most this far from the origin. */
        const val OSRM_GRID_DIAGONAL_M = 71.0
    }
}
