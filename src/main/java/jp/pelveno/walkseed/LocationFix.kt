/*
 * Holds one position reading whose bearing and speed may be null.
 */
package jp.pelveno.walkseed

data class LocationFix(
    val latLng: LatLng,
    val bearingDeg: Float?,
    val speedMps: Float?,
)
