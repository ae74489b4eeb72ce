/*
 * Lists where a route came from; OSRM is the only value.
 */
package jp.pelveno.walkseed

/** ルートの生成元. */
enum class RouteSource {
    OSRM,
}
