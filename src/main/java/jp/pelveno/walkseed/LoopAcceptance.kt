/*
 * Holds the limits a generated loop route is checked against. `Strict` uses the defaults, and
 * `Relaxed` loosens every limit.
 */
package jp.pelveno.walkseed

// Thresholds for accepting a generated loop route.
internal data class LoopAcceptance(
    val maxOverlapRatio: Double = 0.14,
    val maxHistoryOverlapRatio: Double = 0.45,
    val distanceMaxRatio: Double = 2.0,
    val distanceMinRatio: Double = 0.65,
    val minLoopiness: Double = 3.0,
    val minAreaCoef: Double = 0.004,
    val originReturnMaxM: Double = 350.0,
) {
    companion object {
        val Strict = LoopAcceptance()

        /**
         * For example, the distance ratio bounds widen from 0.65–2.0 to 0.55–2.6, and the
         * return-to-origin limit grows from 350 to 500.
         */
        val Relaxed = LoopAcceptance(
            maxOverlapRatio = 0.32,
            maxHistoryOverlapRatio = 0.65,
            distanceMaxRatio = 2.6,
            distanceMinRatio = 0.55,
            minLoopiness = 2.2,
            minAreaCoef = 0.0015,
            originReturnMaxM = 500.0,
        )
    }
}
