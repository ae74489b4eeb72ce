/*
 * Derives an angular jitter and a total attempt count from its inputs, then passes them with the
 * other arguments to generateLoopRouteCandidates for one pass.
 */
package jp.pelveno.walkseed

import jp.pelveno.walkseed.data.BlockedSpot

internal suspend fun generateLoopCandidatesPass(
  origin: LatLng,
  durationMinutes: Int,
  excludedBearings: List<Double>,
  pastPolylines: List<List<LatLng>>,
  band: Double,
  n: Int,
  perBandAttempts: Int,
  attemptsBoost: Int,
  acceptance: LoopAcceptance,
  blockedSpots: List<BlockedSpot>
): List<RouteCandidate> {
  // Example: n = 8 gives step 45.0 and jitter 18.9 degrees; step itself is not forwarded.
  val step = 360.0 / n
  val jitter = step * 0.42
  val attempts = perBandAttempts + attemptsBoost
  return generateLoopRouteCandidates(
    origin,
    durationMinutes,
    excludedBearings,
    pastPolylines,
    band,
    jitter,
    attempts,
    acceptance,
    blockedSpots
  )
}
