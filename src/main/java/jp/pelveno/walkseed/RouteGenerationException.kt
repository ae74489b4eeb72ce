package jp.pelveno.walkseed

/** ルート生成に失敗したときの例外. */
internal class RouteGenerationException(message: String) : Exception(message)
