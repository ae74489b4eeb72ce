package jp.pelveno.walkseed

import android.util.Log

/** A debug log line; release builds print nothing. */
internal fun simLog(message: String) {
    if (BuildConfig.DEBUG) Log.d("WalkSeed", message)
}
