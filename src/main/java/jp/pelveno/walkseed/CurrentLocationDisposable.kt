package jp.pelveno.walkseed

import androidx.compose.runtime.DisposableEffectResult

class CurrentLocationDisposable1 : DisposableEffectResult {
  /**
   * Nothing to release, so disposal does nothing.
   */
  override fun dispose() {
  }
}
