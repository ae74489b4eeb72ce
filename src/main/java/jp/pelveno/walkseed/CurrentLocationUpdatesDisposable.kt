/*
 * Removes a location listener from the location manager when its Compose disposable effect is
 * disposed.
 */
package jp.pelveno.walkseed

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class CurrentLocationUpdatesDisposable(
  private val scope: DisposableEffectScope,
  private val locationManager: LocationManager,
  private val listener: LocationListener
) : DisposableEffectResult {
  override fun dispose() {
    // Exceptions from removeUpdates are caught and dropped, so dispose never throws.
    runCatching {
      locationManager.removeUpdates(listener)
    }
  }
}
