/*
 * Shows a walking route on an osmdroid map inside Compose, layering past traces, candidate routes,
 * the chosen route, progress, seed marks and position markers. The factory builds the MapView once
 * and stores a MapState in its tag; each update rebuilds every overlay except the my-location
 * overlay from the current arguments. Shared OSM configuration must be set before the MapView is
 * built. Auto-fit runs once per route key, and following only centers once a fit has been recorded
 * for that key.
 */
package jp.pelveno.walkseed.ui

import android.content.Context
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import jp.pelveno.walkseed.LatLng
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Raster source with zoom levels 1 to 19, 256-pixel PNG tiles, four interchangeable base URLs and
 * the attribution text.
 */
private val WalkSeedTileSource: ITileSource = XYTileSource(
    "CARTO Voyager",
    1, 19, 256, ".png",
    arrayOf(
        "https://a.basemaps.cartocdn.com/rastertiles/voyager/",
        "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
        "https://c.basemaps.cartocdn.com/rastertiles/voyager/",
        "https://d.basemaps.cartocdn.com/rastertiles/voyager/",
    ),
    "© OpenStreetMap contributors, © CARTO",
)

/**
 * Takes the origin, route, revealed progress, past traces and position as plain data, and reports
 * seed taps through onSeedTap with the seed's handle.
 */
@Composable
fun OsmRouteMap(
    origin: LatLng,
    routePolyline: List<LatLng>,
    revealedPolyline: List<LatLng>,
    pastTraces: List<List<LatLng>>,
    followMe: Boolean,
    currentLocation: LatLng?,
    currentBearingDeg: Float?,
    modifier: Modifier = Modifier,
    alternates: List<CandidatePolyline> = emptyList(),
    activeAccent: Color = WalkSeedColors.Coral,
    routeBands: List<RouteBand> = emptyList(),
    seedMarks: List<SeedMark> = emptyList(),
    onSeedTap: (Int) -> Unit = {},
) {
    val ctx = LocalContext.current
    // Keyed on Unit, so it configures once while this composable stays in composition; disposal
    // does nothing because onRelease does the cleanup.
    DisposableEffect(Unit) {
        configureOsm(ctx)
        onDispose { /* MapView is cleaned up by AndroidView's onRelease */ }
    }

    AndroidView(
        modifier = modifier,
        factory = { c ->
            // The factory runs before effects, and MapView reads the configuration when built.
            configureOsm(c)
            MapView(c).apply {
                setTileSource(WalkSeedTileSource)
                setMultiTouchControls(true)
                setUseDataConnection(true)
                setMinZoomLevel(11.0)
                setMaxZoomLevel(20.0)
                controller.setZoom(15.5)
                controller.setCenter(GeoPoint(origin.latitude, origin.longitude))

                val myLoc = MyLocationNewOverlay(GpsMyLocationProvider(c), this)
                myLoc.enableMyLocation()
                if (followMe) myLoc.enableFollowLocation()
                overlays.add(myLoc)

                // update and onRelease read this tag back, and update quietly does nothing if it
                // holds anything other than MapState.
                this.tag = MapState(myLoc)
            }
        },
        update = { mv ->
            val state = mv.tag as? MapState ?: return@AndroidView
            mv.overlays.removeAll { it !== state.myLocation }

            // (1) Past routes — dimly stacked, later ones slightly stronger.
            pastTraces.forEachIndexed { i, trace ->
                if (trace.size >= 2) {
                    // Alpha grows with the index but never reaches 0.32: with three traces, i = 0,
                    // 1, 2 give 0.22, about 0.253 and about 0.287.
                    val weight = 0.22f + 0.10f * (i.toFloat() / pastTraces.size.coerceAtLeast(1))
                    mv.overlays.add(
                        buildPolyline(
                            points = trace,
                            colorArgb = WalkSeedColors.PathDeep.copy(alpha = weight).toArgb(),
                            widthPx = 6f,
                        )
                    )
                }
            }

            // (2) Candidate routes: soft halo plus a thinner line.
            alternates.forEach { alt ->
                if (alt.polyline.size >= 2) {
                    // The wide translucent stroke is added first so the narrower, stronger line
                    // draws over it as a halo.
                    mv.overlays.add(
                        buildPolyline(
                            points = alt.polyline,
                            colorArgb = alt.accent.copy(alpha = 0.10f).toArgb(),
                            widthPx = 11f,
                        )
                    )
                    mv.overlays.add(
                        buildPolyline(
                            points = alt.polyline,
                            colorArgb = alt.accent.copy(alpha = 0.55f).toArgb(),
                            widthPx = 5f,
                        )
                    )
                }
            }

            // (3) Full selected route outline.
            if (routePolyline.size >= 2) {
                // This 16 px ink line sits under the 12 px accent lines added next, leaving a 2 px
                // dark edge on each side.
                mv.overlays.add(
                    buildPolyline(
                        points = routePolyline,
                        colorArgb = WalkSeedColors.Ink.toArgb(),
                        widthPx = 16f,
                    )
                )
            }

            // (4) Route composition — novel (full accent) vs repeat (softer dashed).
            if (routeBands.isNotEmpty()) {
                // Bands replace the plain accent route; any band with fewer than two points is
                // skipped without stopping the loop.
                routeBands.forEach { band ->
                    if (band.polyline.size < 2) return@forEach
                    if (band.isNovel) {
                        mv.overlays.add(
                            buildPolyline(
                                points = band.polyline,
                                colorArgb = activeAccent.toArgb(),
                                widthPx = 12f,
                            )
                        )
                    } else {
                        mv.overlays.add(
                            buildPolyline(
                                points = band.polyline,
                                colorArgb = activeAccent.copy(alpha = 0.7f).toArgb(),
                                widthPx = 12f,
                                dashed = true,
                            )
                        )
                    }
                }
            } else if (routePolyline.size >= 2) {
                mv.overlays.add(
                    buildPolyline(
                        points = routePolyline,
                        colorArgb = activeAccent.toArgb(),
                        widthPx = 12f,
                    )
                )
            }

            // (5) Revealed progress overlay — solid accent on top of bands.
            if (revealedPolyline.size >= 2 && revealedPolyline !== routePolyline) {
                mv.overlays.add(
                    buildPolyline(
                        points = revealedPolyline,
                        colorArgb = activeAccent.toArgb(),
                        widthPx = 12f,
                    )
                )
            }

            // (6) Seed marks — tapping one reports its handle,
            // render size/alpha grows with strength.
            seedMarks.forEach { seed ->
                mv.overlays.add(buildSeedMarker(mv, seed, onSeedTap))
            }

            // (7) Start marker.
            mv.overlays.add(buildOriginMarker(mv, origin))

            // (8) Current-position marker, rotated to the bearing.
            if (currentLocation != null) {
                // With a null bearing the marker is drawn unrotated.
                mv.overlays.add(buildCurrentLocationMarker(mv, currentLocation, currentBearingDeg))
            }

            if (followMe) state.myLocation.enableFollowLocation()
            else state.myLocation.disableFollowLocation()

            // Auto-zoom to whichever route is currently active so the user can see the whole
            // shape — keyed so it only fires on a new route, not on every recomposition.
            val routeKey = routeKey(routePolyline + alternates.flatMap { it.polyline })
            if (routePolyline.size >= 2 && state.fittedRouteKey != routeKey) {
                // The key is recorded before the posted fit runs, so each key gets one fit attempt
                // whether or not the zoom succeeds.
                state.fittedRouteKey = routeKey
                val all = (routePolyline + alternates.flatMap { it.polyline }).map { GeoPoint(it.latitude, it.longitude) }
                // Posting defers the fit until the view's queue runs, after the current update;
                // any exception from the zoom is dropped.
                mv.post {
                    runCatching {
                        mv.zoomToBoundingBox(
                            BoundingBox.fromGeoPointsSafe(all),
                            /* animate = */ false,
                            /* pointsPadding = */ 80,
                        )
                    }
                }
            }

            // While following, center on the current location once the route has been fitted.
            if (followMe && currentLocation != null && state.fittedRouteKey == routeKey) {
                // In the update that first records a key, this condition already holds, so
                // centering is requested in the same pass that schedules the fit.
                mv.controller.animateTo(GeoPoint(currentLocation.latitude, currentLocation.longitude))
            }

            mv.invalidate()
        },
        onRelease = { mv ->
            val state = mv.tag as? MapState
            state?.myLocation?.disableFollowLocation()
            state?.myLocation?.disableMyLocation()
            mv.onDetach()
        },
    )
}

/**
 * Points osmdroid's shared configuration at the app cache and uses the package name as the HTTP
 * user agent; mkdirs creates the tile directory if it is absent and its result is ignored.
 */
private fun configureOsm(ctx: Context) {
    val cfg = Configuration.getInstance()
    cfg.userAgentValue = ctx.packageName
    cfg.osmdroidBasePath = ctx.cacheDir
    cfg.osmdroidTileCache = ctx.cacheDir.resolve("osm-tiles").also { it.mkdirs() }
}

/**
 * Round caps and joins keep wide strokes smooth at corners; width is in pixels and does not scale
 * with zoom.
 */
private fun buildPolyline(
    points: List<LatLng>,
    colorArgb: Int,
    widthPx: Float,
    dashed: Boolean = false,
): Polyline = Polyline().apply {
    outlinePaint.color = colorArgb
    outlinePaint.strokeWidth = widthPx
    outlinePaint.strokeCap = Paint.Cap.ROUND
    outlinePaint.strokeJoin = Paint.Join.ROUND
    // Dashes are 22 px on and 18 px off, starting at phase 0.
    if (dashed) outlinePaint.pathEffect = DashPathEffect(floatArrayOf(22f, 18f), 0f)
    setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
}

/**
 * A 48 px filled circle with a 6 px white ring, centered on the point rather than anchored at its
 * bottom.
 */
private fun buildOriginMarker(mapView: MapView, origin: LatLng): Marker {
    val sizePx = 48
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(WalkSeedColors.CoralDeep.toArgb())
        setStroke(6, android.graphics.Color.WHITE)
        setSize(sizePx, sizePx)
    }
    return Marker(mapView).apply {
        position = GeoPoint(origin.latitude, origin.longitude)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = drawable
        title = "起点"
    }
}

/**
 * Both size and alpha step up at the same strength limits, so any strength of 1 or less, including
 * zero or negative, gets the smallest, faintest dot.
 */
private fun buildSeedMarker(
    mapView: MapView,
    seed: SeedMark,
    onSeedTap: (Int) -> Unit,
): Marker {
    // Map strength to a small visual radius: strengths 1..n map to 16..22 px.
    val sizePx = when {
        seed.strength <= 1 -> 16
        seed.strength <= 2 -> 18
        // For example, strength 3 passes neither the ≤1 nor the ≤2 test and lands here: 20 px at
        // alpha 0.85.
        seed.strength <= 4 -> 20
        else -> 22
    }
    val alpha = when {
        seed.strength <= 1 -> 0.55f
        seed.strength <= 2 -> 0.7f
        seed.strength <= 4 -> 0.85f
        else -> 1.0f
    }
    val argb = WalkSeedColors.PathDeep.copy(alpha = alpha).toArgb()
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(argb)
        setStroke(2, android.graphics.Color.WHITE)
        setSize(sizePx, sizePx)
    }
    return Marker(mapView).apply {
        position = GeoPoint(seed.point.latitude, seed.point.longitude)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = drawable
        title = null
        // Returns true for every seed, so the tap counts as handled even when a negative handle
        // means nothing is reported.
        setOnMarkerClickListener { _, _ ->
            if (seed.handle >= 0) onSeedTap(seed.handle)
            true
        }
    }
}

/**
 * A 42 px ink circle with a 5 px white ring, rotated by the bearing in degrees.
 */
private fun buildCurrentLocationMarker(
    mapView: MapView,
    location: LatLng,
    bearingDeg: Float?,
): Marker {
    val sizePx = 42
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(WalkSeedColors.Ink.toArgb())
        setStroke(5, android.graphics.Color.WHITE)
        setSize(sizePx, sizePx)
    }
    return Marker(mapView).apply {
        position = GeoPoint(location.latitude, location.longitude)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = drawable
        rotation = bearingDeg ?: 0f
        title = "現在地"
    }
}

/**
 * Builds an identity string from the point count and the first and last coordinates only; a
 * 40-point route gives "40:lat:lon:lat:lon" with its endpoint values, and an empty list gives
 * "empty".
 */
private fun routeKey(points: List<LatLng>): String {
    if (points.isEmpty()) return "empty"
    val a = points.first()
    val b = points.last()
    return "${points.size}:${a.latitude}:${a.longitude}:${b.latitude}:${b.longitude}"
}
