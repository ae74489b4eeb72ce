/*
 * Pins where each band starts, for hours and for months, and shows that values past the usual
 * range (hour 24, month 13) still give Night and Winter.
 */
package jp.pelveno.walkseed

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeContextTest {
    @Test
    fun hoursChangeTheTimeOfDayAtTheirEdges() {
        val expected = mapOf(4 to TimeOfDay.Night, 5 to TimeOfDay.Morning, 9 to TimeOfDay.Morning, 10 to TimeOfDay.Noon,
            15 to TimeOfDay.Noon, 16 to TimeOfDay.Evening, 18 to TimeOfDay.Evening, 19 to TimeOfDay.Night, 24 to TimeOfDay.Night)
        assertEquals(expected, expected.keys.associateWith { TimeContext(it, 1).getTimeOfDay() })
    }

    @Test
    fun monthsChangeTheSeasonAtTheirEdges() {
        val expected = mapOf(2 to Season.Winter, 3 to Season.Spring, 5 to Season.Spring, 6 to Season.Summer, 8 to Season.Summer,
            9 to Season.Autumn, 11 to Season.Autumn, 12 to Season.Winter, 13 to Season.Winter)
        assertEquals(expected, expected.keys.associateWith { TimeContext(12, it).getSeason() })
    }
}
