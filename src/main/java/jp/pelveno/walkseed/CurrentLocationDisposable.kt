/*
 * Provides a Compose disposable effect result whose dispose does nothing.
 */
package jp.pelveno.walkseed

import androidx.compose.runtime.DisposableEffectResult

class CurrentLocationDisposable : DisposableEffectResult {
  override fun dispose() {
  }
}
