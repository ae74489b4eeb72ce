/*
 * Asks an OSRM server for a foot route through a list of points and turns its GeoJSON answer into
 * a distance and a LatLng polyline. The server comes from a system property with a public default.
 * Every failure, whether a network error, a parse error or an answer that isn't "Ok", ends as
 * null.
 */
package jp.pelveno.walkseed

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** OSRM's walking routes. The server is a setting: the system property [BASE_URL_PROPERTY]. */
internal object OsrmClient {
    const val BASE_URL_PROPERTY = "walkseed.osrm.url"
    private const val DEFAULT_BASE_URL = "https://router.project-osrm.org"

    class Answer(val distanceMeters: Double, val polyline: List<LatLng>)

    /** The walking route through [points] in order; null when OSRM can't be reached or finds none. */
    fun walkingRoute(points: List<LatLng>): Answer? = runCatching {
        /**
         * Trailing slashes are stripped so that the path below never doubles them.
         */
        val base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/')
        /**
         * OSRM takes "longitude,latitude" pairs joined by semicolons.
         */
        val coordinates = points.joinToString(";") { "${it.longitude},${it.latitude}" }
        val connection = URL("$base/route/v1/foot/$coordinates?overview=full&geometries=geojson")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        val json = try {
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
        /**
         * This return leaves walkingRoute with null, because runCatching is inline.
         */
        if (json.optString("code") != "Ok") return null
        val route = json.getJSONArray("routes").getJSONObject(0)
        val line = route.getJSONObject("geometry").getJSONArray("coordinates")
        Answer(
            route.getDouble("distance"),
            (0 until line.length()).map { i -> line.getJSONArray(i).let { LatLng(it.getDouble(1), it.getDouble(0)) } },
        )
    }.getOrNull()
}
