/*
 * Derives time of day and season from an hour and month using fixed ranges.
 */
package jp.pelveno.walkseed

/**
 * 生成時点の時刻(時)と月. 時間帯と季節を導く.
 */
internal data class TimeContext(val hour: Int, val month: Int) {
    /**
     * Any hour outside 5..18, even an invalid one, gives Night.
     */
    fun getTimeOfDay(): TimeOfDay = when (hour) {
        in 5..9 -> TimeOfDay.Morning
        in 10..15 -> TimeOfDay.Noon
        in 16..18 -> TimeOfDay.Evening
        else -> TimeOfDay.Night
    }
    fun getSeason(): Season = when (month) {
        in 3..5 -> Season.Spring
        in 6..8 -> Season.Summer
        in 9..11 -> Season.Autumn
        else -> Season.Winter
    }
}
