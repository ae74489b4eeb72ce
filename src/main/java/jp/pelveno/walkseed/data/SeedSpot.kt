package jp.pelveno.walkseed.data

/**
 * ユーザーがタップして種を埋めた地点。
 * 同じ地点 (25m以内) を散歩で再訪した場合は同じSeedSpotが更新される。
 *
 * - [tapCount] : 何回 plant が呼ばれたか
 * - [firstVisit] : 初回に種を植えた時の記録 (時間帯/季節の起点)
 * - [lastVisit] : 直近タップ時の記録
 */
data class SeedSpot(
    val lat: Double,
    val lng: Double,
    val tapCount: Int,
    val firstVisit: VisitMeta,
    val lastVisit: VisitMeta,
    val photoPaths: List<String> = emptyList(),
)
