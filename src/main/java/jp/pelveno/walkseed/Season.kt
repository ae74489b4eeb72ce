package jp.pelveno.walkseed

/** 季節. */
internal enum class Season { Spring, Summer, Autumn, Winter }
