package jp.pelveno.walkseed.ui

import androidx.compose.ui.graphics.Color
import jp.pelveno.walkseed.LatLng

// One route candidate, drawn with its accent color.
data class CandidatePolyline(val polyline: List<LatLng>, val accent: Color)
