/*
 * Stores user-reported blocked areas as a JSON array in private SharedPreferences. Each report
 * reloads the list, merges into a stored spot within 90 m or appends a new one, trims the list to
 * 200 entries and rewrites everything, so repeated reports grow one circle instead of adding
 * entries.
 */
package jp.pelveno.walkseed.data

import android.content.Context
import jp.pelveno.walkseed.LatLng
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object BlockedSpotRepository {
    private const val PREFS = "walkseed_blocked"
    private const val KEY = "spots"
    private const val MAX_SPOTS = 200
    private const val MERGE_DISTANCE_M = 90.0
    private const val INITIAL_RADIUS_M = 80.0
    private const val RADIUS_GROWTH_PER_REPORT_M = 35.0
    private const val MAX_RADIUS_M = 240.0

    fun load(context: Context): List<BlockedSpot> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Any parse failure, including a missing lat or lng on a single entry, discards the whole
        // stored list and yields empty.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // An absent r, c or t falls back to an 80 m radius, one report and time 0.
                BlockedSpot(
                    lat = o.getDouble("lat"),
                    lng = o.getDouble("lng"),
                    radiusM = o.optDouble("r", INITIAL_RADIUS_M),
                    reportCount = o.optInt("c", 1),
                    ts = o.optLong("t", 0L),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun report(context: Context, lat: Double, lng: Double, now: Long = System.currentTimeMillis()) {
        val spots = load(context).toMutableList()
        // Takes the first spot in list order within range, which is not necessarily the nearest
        // one.
        val existingIdx = spots.indexOfFirst {
            roughDistanceM(it.lat, it.lng, lat, lng) <= MERGE_DISTANCE_M
        }
        if (existingIdx >= 0) {
            val ex = spots[existingIdx]
            // The radius grows 35 m per report up to 240 m: 80, 115, 150, 185, 220, then capped at
            // 240.
            spots[existingIdx] = ex.copy(
                radiusM = (ex.radiusM + RADIUS_GROWTH_PER_REPORT_M).coerceAtMost(MAX_RADIUS_M),
                reportCount = ex.reportCount + 1,
                ts = now,
            )
        } else {
            spots.add(
                BlockedSpot(
                    lat = lat,
                    lng = lng,
                    radiusM = INITIAL_RADIUS_M,
                    reportCount = 1,
                    ts = now,
                ),
            )
        }
        // Drops from the front, where the earliest appended spots sit; merging keeps an entry's
        // position, so a recently re-reported spot can still be evicted.
        while (spots.size > MAX_SPOTS) spots.removeAt(0)
        save(context, spots)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    private fun save(context: Context, spots: List<BlockedSpot>) {
        val arr = JSONArray()
        for (s in spots) {
            arr.put(
                JSONObject()
                    .put("lat", s.lat)
                    .put("lng", s.lng)
                    .put("r", s.radiusM)
                    .put("c", s.reportCount)
                    .put("t", s.ts),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Planar approximation: degree deltas are scaled to metres, and longitude is shrunk by the
     * cosine of the mean latitude.
     */
    private fun roughDistanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = (lat2 - lat1) * 111_320.0
        val dLng = (lng2 - lng1) * 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        return sqrt(dLat * dLat + dLng * dLng)
    }
}

/**
 * ある座標がこのブロック地点の円内に入っているかを判定する。
 */
fun BlockedSpot.contains(point: LatLng): Boolean {
    // Uses the same approximation as roughDistanceM; a point exactly on the radius counts as
    // inside.
    val dLat = (point.latitude - lat) * 111_320.0
    val dLng = (point.longitude - lng) * 111_320.0 * cos(
        Math.toRadians((lat + point.latitude) / 2.0),
    )
    return sqrt(dLat * dLat + dLng * dLng) <= radiusM
}
