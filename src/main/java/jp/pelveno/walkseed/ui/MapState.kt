package jp.pelveno.walkseed.ui

import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Plain (non-Compose) view-state: the OSMDroid location overlay and the key of
 * the route that was last fitted into view.
 */
internal data class MapState(
    val myLocation: MyLocationNewOverlay,
    var fittedRouteKey: String? = null,
)
