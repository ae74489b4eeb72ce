/*
 * Lists the screen states as a sealed set, so a `when` over `AppUiState` must cover every state,
 * with or without an `else` branch.
 */
package jp.pelveno.walkseed

internal sealed interface AppUiState {
    object Home : AppUiState
    object PermissionDenied : AppUiState
    object LocationServicesOff : AppUiState
    object FetchingLocation : AppUiState
    data class GeneratingRoute(val origin: LatLng, val excludedBearings: List<Double> = emptyList()) : AppUiState
    /**
     * Carries `origin` and `excludedBearings` over from `GeneratingRoute`, and `regenerating`
     * defaults to false.
     */
    data class ShowingMap(
        val origin: LatLng,
        val routeSet: RouteSet,
        val durationMinutes: Int,
        val excludedBearings: List<Double>,
        val regenerating: Boolean = false,
    ) : AppUiState
    data class ErrorState(val message: String) : AppUiState
}
