/*
 * Pairs the spot that a tap created or updated with the visit recorded before it.
 */
package jp.pelveno.walkseed.data

data class PlantResult(
    val spot: SeedSpot,
    /** 今回のタップ以前に、前回タップした時の時間帯/季節。初回はnull */
    val priorVisit: VisitMeta?,
)
