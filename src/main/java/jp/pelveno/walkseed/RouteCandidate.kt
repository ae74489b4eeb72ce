package jp.pelveno.walkseed

/**
 * 生成器が内部で扱うルート候補.
 *
 * @property score 候補のスコア.
 * @property overlapRatio 他候補との重複率.
 * @property historyOverlapRatio 履歴との重複率.
 */
internal data class RouteCandidate(
    val route: Route,
    val score: Double,
    val overlapRatio: Double,
    val historyOverlapRatio: Double,
)
