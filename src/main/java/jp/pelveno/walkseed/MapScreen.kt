/*
 * Draws the walk in progress: a map of the chosen loop with its alternates, the walked part, past
 * traces and seeds, above a scrolling panel of route chips, next-waypoint guidance and the walk's
 * actions. Route data and every route action come in through MapScreenInput and its callbacks.
 * Seeds, the open seed dialog and follow mode are local state, and seeds are reread from
 * SeedSpotRepository after each change. Planting a seed reloads the seeds, then a coroutine passes
 * a snackbar message, the current spot and three pending-photo states to
 * launchCameraAfterSnackbar. The camera result callback reads those states to attach the photo and
 * clears them after every result.
 */
package jp.pelveno.walkseed

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.pelveno.walkseed.data.PlantResult
import jp.pelveno.walkseed.data.SeedSpot
import jp.pelveno.walkseed.data.SeedSpotRepository
import jp.pelveno.walkseed.data.TraceRepository
import jp.pelveno.walkseed.data.VisitMeta
import jp.pelveno.walkseed.ui.CandidatePolyline
import jp.pelveno.walkseed.ui.OsmRouteMap
import jp.pelveno.walkseed.ui.SeedMark
import jp.pelveno.walkseed.ui.WalkSeedColors
import jp.pelveno.walkseed.ui.seedStageBitmap
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Maps stored time-of-day keys to display words; visitWords shows any key missing here as it is.
 */
private val TIME_OF_DAY_WORDS = mapOf("morning" to "朝", "noon" to "昼", "evening" to "夕方", "night" to "夜")
/**
 * Maps stored season keys to display words, with the same raw-key fallback in visitWords.
 */
private val SEASON_WORDS = mapOf("spring" to "春", "summer" to "夏", "autumn" to "秋", "winter" to "冬")
/**
 * Eight compass points clockwise from north, 45° apart, indexed by the bearing arithmetic in the
 * progress text.
 */
private val COMPASS_WORDS = listOf("北", "北東", "東", "南東", "南", "南西", "西", "北西")

/**
 * Metres to kilometres with one decimal, e.g. 1234 gives "1.2km"; Locale.US keeps the decimal
 * point a dot whatever the device locale.
 */
private fun km(meters: Int) = String.format(Locale.US, "%.1fkm", meters / 1000.0)

/**
 * Season then time of day, each translated if known and otherwise shown as its raw key.
 */
private fun visitWords(visit: VisitMeta) =
    "${SEASON_WORDS[visit.seasonKey] ?: visit.seasonKey}の${TIME_OF_DAY_WORDS[visit.timeOfDayKey] ?: visit.timeOfDayKey}"

/**
 * With no prior visit the plain planted message is shown; otherwise the message gives the spot's
 * tapCount and the prior visit's season and time of day.
 */
private fun plantMessage(result: PlantResult): String {
    val prior = result.priorVisit ?: return "種を植えました"
    return "${result.spot.tapCount}回目の種です。前回は${visitWords(prior)}に来ました"
}

/** The map of a RouteSet while walking it: loops, progress, seeds and the walk's actions. */
@Composable
internal fun MapScreen(input: MapScreenInput, fix: LocationFix?, progress: RouteProgress?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Traces are reloaded only when a different routeSet arrives, not on every recomposition.
    val traces = remember(input.routeSet) { TraceRepository.load(context).map { it.polyline } }
    // Held as state so that reassigning it after planting or attaching a photo redraws the seed
    // marks.
    var seeds by remember { mutableStateOf(SeedSpotRepository.load(context)) }
    // Index into seeds of the seed whose dialog is open; null means no dialog.
    var openSeed by remember { mutableStateOf<Int?>(null) }
    var followMe by remember { mutableStateOf(false) }
    // These three states survive the camera round trip; the result callback needs all three
    // non-null to attach a photo.
    val pendingPhotoLat = remember { mutableStateOf<Double?>(null) }
    val pendingPhotoLng = remember { mutableStateOf<Double?>(null) }
    val pendingPhotoFile = remember { mutableStateOf<File?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val lat = pendingPhotoLat.value
        val lng = pendingPhotoLng.value
        val file = pendingPhotoFile.value
        // A photo is attached only when the camera reports success and the spot and file are all
        // known.
        if (taken && lat != null && lng != null && file != null) {
            SeedSpotRepository.attachPhoto(context, lat, lng, file.path)
            seeds = SeedSpotRepository.load(context)
        }
        // All three are cleared after any result, so a later result cannot reuse a stale spot or
        // file.
        pendingPhotoLat.value = null
        pendingPhotoLng.value = null
        pendingPhotoFile.value = null
    }
    // Without a fix the origin stands in, so planting and blocked reports then use the origin's
    // coordinates.
    val here = fix?.latLng ?: input.origin
    val routeSet = input.routeSet
    val route = routeSet?.current
    val selected = routeSet?.selectedIndex ?: 0
    // The novel and already-walked bands are recomputed only when the route or the traces change.
    val bands = remember(route, traces) { route?.let { routeBands(it.polyline, traces) }.orEmpty() }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                if (input.regenerating) "別のルートを探しています…" else "${input.durationMinutes}分のループ",
                Modifier.padding(8.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // The revealed line is the route up to progressMeters, and it stays empty until the
            // first progress arrives.
            OsmRouteMap(
                origin = input.origin,
                routePolyline = route?.polyline.orEmpty(),
                revealedPolyline = if (route != null && progress != null) walkedPart(route.polyline, progress.progressMeters) else emptyList(),
                pastTraces = traces,
                followMe = followMe,
                currentLocation = fix?.latLng,
                currentBearingDeg = fix?.bearingDeg,
                modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds(),
                alternates = routeSet?.routes.orEmpty().mapIndexedNotNull { i, r ->
                    if (i == selected) null else CandidatePolyline(r.polyline, WalkSeedColors.routeAccents[i])
                },
                activeAccent = WalkSeedColors.routeAccents[selected],
                routeBands = bands,
                seedMarks = seeds.mapIndexed { i, s -> SeedMark(LatLng(s.lat, s.lng), s.tapCount, i) },
                onSeedTap = { openSeed = it },
            )
            Column(
                Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ActionRow {
                    routeSet?.routes?.forEachIndexed { i, r ->
                        val novelty = (routeSet.noveltyRatios[i] * 100).roundToInt()
                        FilterChip(i == selected, { input.onSelectRoute(i) }, { Text("ルート${i + 1} ${km(r.distanceMeters)} 新しい道$novelty%") })
                    }
                }
                if (progress != null) {
                    Text(
                        if (progress.isLoopComplete) {
                            "ループ完了！おつかれさまでした"
                        } else {
                            // The half-sector offset of 22.5° centres each point on its bearing.
                            // For 350°, (350 + 22.5) / 45 = 8.27, which truncates to 8, and 8 % 8
                            // = 0 selects north. For 100°, the result is 2.72, which truncates to
                            // 2 and selects east.
                            val direction = COMPASS_WORDS[((progress.nextWaypointBearingDeg + 22.5) / 45.0).toInt() % 8]
                            "次は${progress.nextWaypointLabel}：${direction}へ${progress.nextWaypointDistanceM}m"
                        },
                    )
                    Text("残り${km(progress.remainingDistanceM)}・あと約${progress.etaMinutes}分")
                }
                ActionRow {
                    // Regenerating and extending are disabled while a new set is being planned;
                    // turning back needs a real fix.
                    OutlinedButton(input.onRegenerate, enabled = !input.regenerating) { Text("別のルート") }
                    OutlinedButton(input.onExtend, enabled = !input.regenerating) { Text("＋10分") }
                    OutlinedButton(input.onTurnBack, enabled = fix != null) { Text("引き返す") }
                }
                ActionRow {
                    OutlinedButton({
                        val now = Calendar.getInstance()
                        // Calendar.MONTH counts from 0, hence the +1 before TimeContext gets it.
                        val time = TimeContext(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MONTH) + 1)
                        // The time of day and the season are stored as lowercase enum names, the
                        // form that visitWords looks up.
                        val result = SeedSpotRepository.plant(
                            context, here.latitude, here.longitude,
                            time.getTimeOfDay().name.lowercase(), time.getSeason().name.lowercase(),
                        )
                        seeds = SeedSpotRepository.load(context)
                        // The snackbar suspends, so the message and the camera step run in a
                        // coroutine rather than in the click handler.
                        scope.launch {
                            launchCameraAfterSnackbar(
                                snackbar, plantMessage(result), context, here,
                                pendingPhotoLat, pendingPhotoLng, pendingPhotoFile, cameraLauncher,
                            )
                        }
                    }) { Text("種を植える") }
                    OutlinedButton({
                        input.onReportBlocked(here.latitude, here.longitude)
                        scope.launch { snackbar.showSnackbar("通れない場所として記録しました") }
                    }) { Text("通れない") }
                    FilterChip(followMe, { followMe = !followMe }, { Text("現在地を追う") })
                }
                ActionRow {
                    OutlinedButton({ input.onSaveAndExit(true) }) { Text("保存して終了") }
                    TextButton({ input.onSaveAndExit(false) }) { Text("保存せずに終了") }
                }
            }
        }
    }
    // getOrNull drops the dialog if the stored index no longer exists in the reloaded seed list.
    openSeed?.let { seeds.getOrNull(it) }?.let { SeedDialog(it) { openSeed = null } }
}

@Composable
private fun ActionRow(content: @Composable () -> Unit) {
    // Each action row scrolls sideways, so buttons that don't fit stay reachable instead of being
    // squeezed.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

@Composable
private fun SeedDialog(spot: SeedSpot, onDismiss: () -> Unit) {
    // The stage picture is rebuilt only when the tap count changes.
    val picture = remember(spot.tapCount) { seedStageBitmap(spot.tapCount).asImageBitmap() }
    val format = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("閉じる") } },
        title = { Text("${spot.tapCount}回植えた種") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Image(picture, "種の育ち具合", Modifier.size(96.dp))
                Text("はじめて：${format.format(Date(spot.firstVisit.ts))}（${visitWords(spot.firstVisit)}）")
                Text("さいごに：${format.format(Date(spot.lastVisit.ts))}（${visitWords(spot.lastVisit)}）")
                Text("写真：${spot.photoPaths.size}枚")
            }
        },
    )
}
