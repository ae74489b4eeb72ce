package jp.pelveno.walkseed.ui

import jp.pelveno.walkseed.LatLng

// A planted seed: where it is, how strong it has grown, and a handle (-1 when unset).
data class SeedMark(val point: LatLng, val strength: Int, val handle: Int = -1)
