package jp.pelveno.walkseed

/** 緯度経度[度]. */
data class LatLng(val latitude: Double, val longitude: Double)
