/*
 * Records planted seed spots as a JSON array in private SharedPreferences, one entry per place.
 * plant reloads the list and either merges the tap into the first spot within 25 m, bumping
 * tapCount and replacing lastVisit, or appends a fresh spot; it then rewrites the whole list.
 * attachPhoto uses the same 25 m lookup to append a photo path and never creates spots.
 */
package jp.pelveno.walkseed.data

import android.content.Context
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * タップした地点 (種を埋めた場所) を SharedPreferences に保存する軽量リポジトリ。
 *
 * - 保存: 緯度/経度 + 再訪回数 + 初回/最終訪問の時間帯・季節 (VisitMeta)
 * - 形式: JSONArray をそのまま文字列で保存
 * - 近接マージ: 既存スポットから [MERGE_DISTANCE_M] 以内なら同じスポットとして扱う
 */
object SeedSpotRepository {
    private const val PREFS = "walkseed_seeds"
    private const val KEY = "spots"
    private const val MAX_SPOTS = 500
    private const val MERGE_DISTANCE_M = 25.0

    /** 保存済みのスポットを取得する */
    fun load(context: Context): List<SeedSpot> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Any parse failure, such as one entry lacking lat or lng, discards every stored spot and
        // returns empty.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // 旧形式 (firstVisit/lastVisit 無し) からの移行サポート
                val legacyTs = o.optLong("f", 0L)
                // Entries without a first object get a first visit built from the f timestamp with
                // noon and spring keys; without a last object, lastVisit equals firstVisit.
                val first = parseVisit(o.optJSONObject("first"))
                    ?: VisitMeta(legacyTs, "noon", "spring")
                val last = parseVisit(o.optJSONObject("last")) ?: first
                val photosJa = o.optJSONArray("photos")
                val photos = if (photosJa != null) {
                    (0 until photosJa.length()).map { idx -> photosJa.getString(idx) }
                } else {
                    emptyList()
                }
                SeedSpot(
                    lat = o.getDouble("lat"),
                    lng = o.getDouble("lng"),
                    tapCount = o.optInt("c", 1),
                    firstVisit = first,
                    lastVisit = last,
                    photoPaths = photos,
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns null only when the object itself is absent; missing fields inside default to ts 0,
     * noon and spring.
     */
    private fun parseVisit(obj: JSONObject?): VisitMeta? = obj?.let {
        VisitMeta(
            ts = it.optLong("ts", 0L),
            timeOfDayKey = it.optString("td", "noon"),
            seasonKey = it.optString("sn", "spring"),
        )
    }

    /**
     * 指定座標に種を埋める。近接スポットがあればマージする。
     * 戻り値は今回のタップで更新/追加された1スポットと、その直前の記録 (なければnull)
     */
    fun plant(
        context: Context,
        lat: Double,
        lng: Double,
        timeOfDayKey: String,
        seasonKey: String,
        now: Long = System.currentTimeMillis(),
    ): PlantResult {
        val spots = load(context).toMutableList()
        val nowVisit = VisitMeta(now, timeOfDayKey, seasonKey)
        // The first spot in list order within 25 m wins, which is not necessarily the nearest one.
        val existingIdx = spots.indexOfFirst {
            roughDistanceM(it.lat, it.lng, lat, lng) <= MERGE_DISTANCE_M
        }
        return if (existingIdx >= 0) {
            val ex = spots[existingIdx]
            // The visit being replaced becomes priorVisit, letting callers compare this tap's time
            // of day and season with the previous one.
            val prevVisit = ex.lastVisit
            val merged = ex.copy(
                tapCount = ex.tapCount + 1,
                // firstVisit は保持し、lastVisit だけ更新する
                lastVisit = nowVisit,
            )
            // Merging keeps the list size unchanged, so this branch needs no trimming.
            spots[existingIdx] = merged
            save(context, spots)
            PlantResult(spot = merged, priorVisit = prevVisit)
        } else {
            val fresh = SeedSpot(lat, lng, 1, firstVisit = nowVisit, lastVisit = nowVisit)
            spots.add(fresh)
            // Keeps at most 500 spots by dropping the earliest appended; for example, the 501st
            // new spot evicts index 0.
            while (spots.size > MAX_SPOTS) spots.removeAt(0)
            save(context, spots)
            PlantResult(spot = fresh, priorVisit = null)
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /**
     * タップした種に写真パスを追加する。最寄りの種を探して append する (近接25m以内)。
     */
    fun attachPhoto(context: Context, lat: Double, lng: Double, photoPath: String) {
        val spots = load(context).toMutableList()
        // If no spot lies within 25 m, the photo path is silently dropped and nothing is saved.
        val idx = spots.indexOfFirst {
            roughDistanceM(it.lat, it.lng, lat, lng) <= MERGE_DISTANCE_M
        }
        if (idx >= 0) {
            val ex = spots[idx]
            // Appends to the end, so photoPaths keeps attach order; duplicate paths are not
            // checked.
            spots[idx] = ex.copy(photoPaths = ex.photoPaths + photoPath)
            save(context, spots)
        }
    }

    private fun save(context: Context, spots: List<SeedSpot>) {
        val arr = JSONArray()
        for (s in spots) {
            val photoArr = JSONArray()
            for (p in s.photoPaths) photoArr.put(p)
            arr.put(
                JSONObject()
                    .put("lat", s.lat)
                    .put("lng", s.lng)
                    .put("c", s.tapCount)
                    .put("first", visitJson(s.firstVisit))
                    .put("last", visitJson(s.lastVisit))
                    .put("photos", photoArr),
            )
        }
        // apply updates the in-memory preferences at once, so the next load sees the new list,
        // while the disk write happens asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    private fun visitJson(v: VisitMeta) = JSONObject()
        .put("ts", v.ts)
        .put("td", v.timeOfDayKey)
        .put("sn", v.seasonKey)

    /** 緯度経度から平面近似で距離 (メートル) を求める */
    private fun roughDistanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Degree deltas are scaled to metres, with longitude shrunk by the cosine of the mean
        // latitude; this is adequate over the short 25 m merge range.
        val dLat = (lat2 - lat1) * 111_320.0
        val dLng = (lng2 - lng1) * 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        return sqrt(dLat * dLat + dLng * dLng)
    }
}
