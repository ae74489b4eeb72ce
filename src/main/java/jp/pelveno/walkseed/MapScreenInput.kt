/*
 * Bundles the map screen's origin, optional route set, duration and regenerating flag with its
 * action callbacks into one immutable value.
 */
package jp.pelveno.walkseed

internal data class MapScreenInput(
  val origin: LatLng,
  val routeSet: RouteSet?,
  val durationMinutes: Int,
  val regenerating: Boolean,
  val onRegenerate: () -> Unit,
  val onExtend: () -> Unit,
  val onTurnBack: () -> Unit,
  val onSelectRoute: (Int) -> Unit,
  val onSaveAndExit: (Boolean) -> Unit,
  val onReportBlocked: (Double, Double) -> Unit,
)
