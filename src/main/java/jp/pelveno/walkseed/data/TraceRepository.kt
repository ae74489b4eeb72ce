package jp.pelveno.walkseed.data

import android.content.Context
import jp.pelveno.walkseed.LatLng
import org.json.JSONArray
import org.json.JSONObject

// Persists the trail-polyline traces as raw [LatLng] coordinates for rendering.
//
// The ring buffer ensures storage is bounded — oldest traces are evicted when
// the limit is reached.
object TraceRepository {

    private const val PREFS = "walkseed_traces"
    private const val KEY = "traces"
    private const val MAX_TRACES = 40

    fun load(context: Context): List<Trace> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Any malformed entry makes the whole load return an empty list rather than skipping just
        // that trace.
        return runCatching {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val polyArr = obj.getJSONArray("p")
                    val pts = ArrayList<LatLng>(polyArr.length())
                    for (j in 0 until polyArr.length()) {
                        val pt = polyArr.getJSONArray(j)
                        pts += LatLng(pt.getDouble(0), pt.getDouble(1))
                    }
                    // Traces with fewer than two points are dropped here, matching the guard in
                    // append; a missing bearing reads as 0.0.
                    if (pts.size >= 2) add(Trace(pts, obj.optDouble("b", 0.0)))
                }
            }
        }.getOrDefault(emptyList())
    }

    /** Append a trace, evicting the oldest if over [MAX_TRACES]. */
    fun append(context: Context, trace: Trace) {
        if (trace.polyline.size < 2) return
        // New traces go on the end, so index 0 is always the oldest and eviction removes from the
        // front.
        val current = load(context).toMutableList()
        current += trace
        // Bounded ring buffer — keep only the most recent traces.
        while (current.size > MAX_TRACES) current.removeAt(0)
        val arr = JSONArray()
        current.forEach { t ->
            val polyArr = JSONArray()
            t.polyline.forEach { pt ->
                polyArr.put(JSONArray().apply {
                    put(pt.latitude)
                    put(pt.longitude)
                })
            }
            // Each trace is stored as {"p": [[lat, lng], ...], "b": bearing}, the shape load
            // parses.
            arr.put(JSONObject().apply {
                put("p", polyArr)
                put("b", t.bearingDeg)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
