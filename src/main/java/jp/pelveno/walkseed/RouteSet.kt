/*
 * Holds routes from one origin with a parallel novelty list; select returns a clamped copy.
 */
package jp.pelveno.walkseed

/**
 * 同じ出発地から生成された複数ルートと、その中で選択中のルート番号.
 */
data class RouteSet(
    val origin: LatLng,
    val routes: List<Route>,
    val noveltyRatios: List<Double>,
    val selectedIndex: Int = 0,
) {
    init {
        require(routes.isNotEmpty()) { "RouteSet must contain at least one route" }
        require(routes.size == noveltyRatios.size) { "noveltyRatios size must match routes size" }
    }

    /**
     * Clamped on read because the constructor accepts any selectedIndex, so 5 with three routes
     * gives routes[2].
     */
    val current: Route get() = routes[selectedIndex.coerceIn(routes.indices)]
    val currentNovelty: Double get() = noveltyRatios[selectedIndex.coerceIn(routes.indices)]

    fun select(index: Int): RouteSet = copy(selectedIndex = index.coerceIn(routes.indices))
}
