package jp.pelveno.walkseed

/**
 * Private to this file, so no other file can use these values.
 */
private enum class TimeOfDay { Morning, Noon, Evening, Night }
