/*
 * Runs the app as a state machine over AppUiState: home, the permission and location-service
 * checks, waiting for a first fix, planning loops and showing the map. A LaunchedEffect keyed on
 * the state does the planning: GeneratingRoute and a ShowingMap marked regenerating are each
 * replaced by the result of planLoops. While the map is shown, LocationUpdates feeds every fix
 * into routeProgress, anchored at the previous progress, and the result goes to MapScreen. Leaving
 * the map can append the walked part as a Trace. Turning back replaces the set with a single OSRM
 * route to the origin.
 */
package jp.pelveno.walkseed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import jp.pelveno.walkseed.data.BlockedSpotRepository
import jp.pelveno.walkseed.data.Trace
import jp.pelveno.walkseed.data.TraceRepository
import jp.pelveno.walkseed.ui.WalkSeedTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Either permission is enough; a coarse-only grant still goes ahead.
 */
private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
/**
 * Home's minute picker stays within 10..120 in steps of 10 by disabling its buttons at the ends.
 */
private const val MIN_WALK_MINUTES = 10
private const val MAX_WALK_MINUTES = 120
private const val WALK_MINUTES_STEP = 10

/** The app: home, the location gate, loop generation and the map, in the app's theme. */
@Composable
fun WalkSeedRoot() {
    WalkSeedTheme {
        Surface(Modifier.fillMaxSize()) { WalkSeedContent() }
    }
}

@Composable
private fun WalkSeedContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locationManager = remember { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    var state by remember { mutableStateOf<AppUiState>(AppUiState.Home) }
    // rememberSaveable keeps the chosen length across activity recreation; the other state here
    // uses plain remember.
    var durationMinutes by rememberSaveable { mutableIntStateOf(30) }
    var fix by remember { mutableStateOf<LocationFix?>(null) }

    fun afterPermission() {
        // Permission alone isn't enough: with location services off, a notice with a retry is
        // shown instead of waiting for a fix.
        state = if (LocationManagerCompat.isLocationEnabled(locationManager)) AppUiState.FetchingLocation else AppUiState.LocationServicesOff
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) afterPermission() else state = AppUiState.PermissionDenied
    }
    fun start() {
        // The last walk's fix is cleared so that the new walk starts without a stale position.
        fix = null
        val permitted = LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (permitted) afterPermission() else permissionLauncher.launch(LOCATION_PERMISSIONS)
    }

    // Keyed on state, so each new state cancels the running block and starts it again. A
    // ShowingMap that is not regenerating does nothing here.
    LaunchedEffect(state) {
        val s = state
        if (s is AppUiState.GeneratingRoute) {
            // The root's durationMinutes is used here, which is how onExtend's added ten minutes
            // reach the planner.
            state = planLoops(context, s.origin, durationMinutes, s.excludedBearings)
        } else if (s is AppUiState.ShowingMap && s.regenerating) {
            // The shown routes' bearings join the exclusions, and the new ShowingMap carries the
            // combined list, so repeated requests keep steering away from every set shown so far.
            state = planLoops(context, s.origin, s.durationMinutes, s.excludedBearings + s.routeSet.routes.map { it.bearingDeg })
        }
    }

    when (val s = state) {
        AppUiState.Home -> HomeScreen(durationMinutes, { durationMinutes = it }, { start() })
        AppUiState.PermissionDenied -> Notice("位置情報の許可がないと、ルートを作れません。", "もう一度許可を求める") { start() }
        AppUiState.LocationServicesOff -> Notice("位置情報サービスがオフになっています。", "もう一度試す") { afterPermission() }
        AppUiState.FetchingLocation -> {
            LocationUpdates(locationManager) {
                fix = it
                // Only the first fix starts planning; the state check keeps a second fix that
                // arrives before recomposition from starting it again.
                if (state == AppUiState.FetchingLocation) state = AppUiState.GeneratingRoute(it.latLng)
            }
            Notice("現在地を取得しています…")
        }
        is AppUiState.GeneratingRoute -> Notice("${durationMinutes}分の散歩ルートを探しています…")
        is AppUiState.ErrorState -> Notice(s.message, "ホームに戻る") { state = AppUiState.Home }
        is AppUiState.ShowingMap -> {
            LocationUpdates(locationManager) { fix = it }
            val route = s.routeSet.current
            // Keyed on the route, so choosing another route or turning back resets progress to the
            // start.
            val progress = remember(route) { mutableStateOf<RouteProgress?>(null) }
            LaunchedEffect(route, fix) {
                // The previous progressMeters anchors the search window, so a loop's end near its
                // start isn't taken for the start.
                fix?.let { progress.value = routeProgress(route, it.latLng, progress.value?.progressMeters ?: 0.0) }
            }
            MapScreen(
                MapScreenInput(
                    origin = s.origin,
                    routeSet = s.routeSet,
                    durationMinutes = s.durationMinutes,
                    regenerating = s.regenerating,
                    onRegenerate = { state = s.copy(regenerating = true) },
                    onExtend = {
                        durationMinutes = s.durationMinutes + WALK_MINUTES_STEP
                        state = AppUiState.GeneratingRoute(s.origin)
                    },
                    onTurnBack = { fix?.let { f -> scope.launch { state = turnBack(context, s, f.latLng) } } },
                    onSelectRoute = { state = s.copy(routeSet = s.routeSet.select(it)) },
                    onSaveAndExit = { save ->
                        val p = progress.value
                        if (save && p != null) {
                            // A finished loop is saved whole; otherwise only the part walked up to
                            // the last progress is saved. Nothing is saved before the first
                            // progress.
                            val walked = if (p.isLoopComplete) route.polyline else walkedPart(route.polyline, p.progressMeters)
                            TraceRepository.append(context, Trace(walked, route.bearingDeg))
                        }
                        state = AppUiState.Home
                    },
                    onReportBlocked = { lat, lng -> BlockedSpotRepository.report(context, lat, lng) },
                ),
                fix,
                progress.value,
            )
        }
    }
}

/**
 * Traces and blocked spots are read and the loops generated on the IO dispatcher. Only
 * RouteGenerationException becomes an ErrorState; any other exception propagates.
 */
private suspend fun planLoops(context: Context, origin: LatLng, durationMinutes: Int, excludedBearings: List<Double>): AppUiState =
    withContext(Dispatchers.IO) {
        try {
            val pastPolylines = TraceRepository.load(context).map { it.polyline }
            val routeSet = generateRouteSet(origin, durationMinutes, excludedBearings, pastPolylines, BlockedSpotRepository.load(context))
            AppUiState.ShowingMap(origin, routeSet, durationMinutes, excludedBearings)
        } catch (e: RouteGenerationException) {
            AppUiState.ErrorState(e.message.orEmpty())
        }
    }

/** A walking route from [from] back to the origin, shown as the only route. */
private suspend fun turnBack(context: Context, shown: AppUiState.ShowingMap, from: LatLng): AppUiState =
    withContext(Dispatchers.IO) {
        // No OSRM answer gives an error screen instead of the map.
        val answer = OsrmClient.walkingRoute(listOf(from, shown.origin))
            ?: return@withContext AppUiState.ErrorState("起点に戻るルートを取得できませんでした。")
        // No waypoints, so routeProgress's only target is the origin. The bearing from the walker
        // to the origin is the bearing a saved trace records.
        val route = Route(shown.origin, emptyList(), answer.polyline, answer.distanceMeters.roundToInt(), RouteSource.OSRM, bearingDeg(from, shown.origin))
        val novelty = 1.0 - historyOverlapRatio(route.polyline, TraceRepository.load(context).map { it.polyline })
        // The set holds only this route, and regenerating is cleared so the map's buttons are
        // enabled again.
        shown.copy(routeSet = RouteSet(shown.origin, listOf(route), listOf(novelty)), regenerating = false)
    }

/** Location updates while this is shown; each fix goes to [onFix]. */
@Composable
private fun LocationUpdates(locationManager: LocationManager, onFix: (LocationFix) -> Unit) {
    // rememberUpdatedState lets the listener always call the newest onFix without registering
    // again.
    val latestOnFix by rememberUpdatedState(onFix)
    DisposableEffect(locationManager) {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                latestOnFix(
                    LocationFix(
                        LatLng(location.latitude, location.longitude),
                        location.bearing.takeIf { location.hasBearing() },
                        location.speed.takeIf { location.hasSpeed() },
                    ),
                )
            }

            @Deprecated("Called only before API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // Only providers that the device reports are requested.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in locationManager.allProviders }
        // Each provider is requested every 1000 ms with no minimum distance, on the main looper so
        // that fixes can write Compose state. A provider that throws is skipped and not counted.
        val registered = providers.count { provider ->
            runCatching { locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper()) }.isSuccess
        }
        // With no provider registered the no-op result is returned, since there is nothing to
        // unregister.
        if (registered > 0) CurrentLocationUpdatesDisposable(this, locationManager, listener) else CurrentLocationDisposable()
    }
}

@Composable
private fun HomeScreen(minutes: Int, onMinutes: (Int) -> Unit, onStart: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("WalkSeed", style = MaterialTheme.typography.headlineLarge)
        Text("散歩の長さ", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OutlinedButton({ onMinutes(minutes - WALK_MINUTES_STEP) }, enabled = minutes > MIN_WALK_MINUTES) { Text("−") }
            Text("${minutes}分", style = MaterialTheme.typography.headlineMedium)
            OutlinedButton({ onMinutes(minutes + WALK_MINUTES_STEP) }, enabled = minutes < MAX_WALK_MINUTES) { Text("＋") }
        }
        Button(onStart) { Text("散歩に出る") }
    }
}

@Composable
private fun Notice(message: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        // The button appears only when an action label is given.
        if (action != null) Button(onAction) { Text(action) }
    }
}
