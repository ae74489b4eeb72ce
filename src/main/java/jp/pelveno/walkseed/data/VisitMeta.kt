package jp.pelveno.walkseed.data

// When a visit happened, with its time-of-day and season keys.
data class VisitMeta(
    val ts: Long,
    val timeOfDayKey: String,
    val seasonKey: String,
)
