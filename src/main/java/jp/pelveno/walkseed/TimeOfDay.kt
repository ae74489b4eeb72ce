package jp.pelveno.walkseed

/** 時間帯. */
internal enum class TimeOfDay { Morning, Noon, Evening, Night }
