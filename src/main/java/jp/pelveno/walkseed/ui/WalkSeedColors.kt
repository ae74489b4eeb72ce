/*
 * Holds the app's color tokens as fixed ARGB constants in one singleton, and routeAccents exposes
 * the four route colors as an ordered list.
 */
package jp.pelveno.walkseed.ui

import androidx.compose.ui.graphics.Color

// WalkSeed のカラートークン。Theme.kt で Material の ColorScheme に流し込む。
object WalkSeedColors {
    val Coral = Color(0xFFFF6B3C)

    val Path = Color(0xFF0E8B6A)
    val PathDeep = Color(0xFF0A6850)
    val PathSoft = Color(0xFFB7E2CE)

    val Ink = Color(0xFF15211C)
    val InkSoft = Color(0xFF53625A)
    val Paper = Color(0xFFFCFAF3)

    val CoralDeep = Color(0xFFCC4A1F)
    val Sky = Color(0xFF206FD8)
    val NightBg = Color(0xFF0E1612)
    val NightSurface = Color(0xFF182520)
    val CreamSoft = Color(0xFFEEEAD9) // Secondary text on the night background.
    val Cream = Color(0xFFF7F4EC)

    // Route accents.
    val RouteAccentA = Color(0xFFFF6B3C)
    val RouteAccentB = Color(0xFF1F77E0)
    val RouteAccentC = Color(0xFF9C3FCC)
    /**
     * RouteAccentA equals Coral and RouteAccentD equals Path, but each is its own val, so changing
     * one leaves its twin unchanged.
     */
    val RouteAccentD = Color(0xFF0E8B6A)

    /**
     * A getter, so each read builds a new list in A, B, C, D order: index 0 gives RouteAccentA and
     * index 3 gives RouteAccentD.
     */
    val routeAccents: List<Color>
        get() = listOf(RouteAccentA, RouteAccentB, RouteAccentC, RouteAccentD)
}
