package jp.pelveno.walkseed.data

import jp.pelveno.walkseed.LatLng

// A walked polyline and its heading, kept as a visual record for the map background.
data class Trace(val polyline: List<LatLng>, val bearingDeg: Double)
