package jp.pelveno.walkseed.ui

import jp.pelveno.walkseed.LatLng

// One render-ready slice of the route, marked as novel or not.
data class RouteBand(val polyline: List<LatLng>, val isNovel: Boolean)
