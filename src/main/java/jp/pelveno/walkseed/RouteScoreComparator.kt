package jp.pelveno.walkseed

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders route candidates by ascending score. */
internal class RouteScoreComparator : Comparator<RouteCandidate> {
  /**
   * Lowest score sorts first; equal scores compare as 0.
   */
  override fun compare(a: RouteCandidate, b: RouteCandidate): Int =
    compareValues(a.score, b.score)
}
