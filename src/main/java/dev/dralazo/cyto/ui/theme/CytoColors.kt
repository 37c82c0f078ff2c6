/*
 * Defines the app's colours for light and dark: two CytoColors sets for roles Material lacks and
 * two Material ColorSchemes, all filled from CytoPalette entries. A theme pairs one set with one
 * scheme, serving the scheme through MaterialTheme and the set through LocalCytoColors. The light
 * values and the dark values come from matching Light and Dark palette entries, so one CytoPalette
 * change can move several roles at once.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The Cyto roles that Material's scheme has no slot for, read through [CytoTheme.colors].
 */
data class CytoColors(
    val accent: Color,
    val accentText: Color,
    val accentWash: Color,
    val border: Color,
    val borderStrong: Color,
    val routeEnd: Color,
    val routeLine: Color,
    val routeStart: Color,
    val success: Color,
    val successContainer: Color,
    val surfaceMap: Color,
    val surfaceMembrane: Color,
    val textBody: Color,
    val textMuted: Color,
    val warning: Color,
    val warningContainer: Color,
)

/**
 * Several roles share one palette entry: routeStart and success use the same success entry, and
 * surfaceMap uses the same entry as the scheme's background, so changing that entry shifts all of
 * its users.
 */
val CytoLightColors = CytoColors(
    accent = CytoPalette.Amber500,
    accentText = CytoPalette.AccentTextLight,
    accentWash = CytoPalette.Amber100Light,
    border = CytoPalette.Gray200Light,
    borderStrong = CytoPalette.Gray300Light,
    routeEnd = CytoPalette.DangerLight,
    routeLine = CytoPalette.Teal600Light,
    routeStart = CytoPalette.SuccessLight,
    success = CytoPalette.SuccessLight,
    successContainer = CytoPalette.SuccessBgLight,
    surfaceMap = CytoPalette.Gray50Light,
    surfaceMembrane = CytoPalette.Teal50Light,
    textBody = CytoPalette.Gray700Light,
    textMuted = CytoPalette.Gray500Light,
    warning = CytoPalette.WarningLight,
    warningContainer = CytoPalette.WarningBgLight,
)

/**
 * accent stays Amber500 in dark mode as well; every other role switches to its Dark palette entry.
 */
val CytoDarkColors = CytoColors(
    accent = CytoPalette.Amber500,
    accentText = CytoPalette.AccentTextDark,
    accentWash = CytoPalette.Amber100Dark,
    border = CytoPalette.Gray200Dark,
    borderStrong = CytoPalette.Gray300Dark,
    routeEnd = CytoPalette.DangerDark,
    routeLine = CytoPalette.Teal600Dark,
    routeStart = CytoPalette.SuccessDark,
    success = CytoPalette.SuccessDark,
    successContainer = CytoPalette.SuccessBgDark,
    surfaceMap = CytoPalette.Gray50Dark,
    surfaceMembrane = CytoPalette.Teal50Dark,
    textBody = CytoPalette.Gray700Dark,
    textMuted = CytoPalette.Gray500Dark,
    warning = CytoPalette.WarningDark,
    warningContainer = CytoPalette.WarningBgDark,
)

/**
 * Defaults to the light set, so a read outside any provider gets light colours; because it is
 * static, providing a new value recomposes the whole subtree under the provider, not only the
 * composables that read it.
 */
val LocalCytoColors: ProvidableCompositionLocal<CytoColors> = staticCompositionLocalOf { CytoLightColors }

/**
 * Only the slots named here are set; every other slot keeps lightColorScheme's default.
 */
val CytoLightColorScheme: ColorScheme = lightColorScheme(
    primary = CytoPalette.Teal700Light,
    onPrimary = CytoPalette.OnFillLight,
    background = CytoPalette.Gray50Light,
    surface = CytoPalette.WhiteLight,
    onSurface = CytoPalette.InkLight,
    error = CytoPalette.DangerLight,
    errorContainer = CytoPalette.DangerBgLight,
    surfaceContainerHighest = CytoPalette.Gray100Light,
)

/**
 * error uses the same Danger entry as routeEnd, so in each mode the route's end and error states
 * share a colour.
 */
val CytoDarkColorScheme: ColorScheme = darkColorScheme(
    primary = CytoPalette.Teal700Dark,
    onPrimary = CytoPalette.OnFillDark,
    background = CytoPalette.Gray50Dark,
    surface = CytoPalette.WhiteDark,
    onSurface = CytoPalette.InkDark,
    error = CytoPalette.DangerDark,
    errorContainer = CytoPalette.DangerBgDark,
    surfaceContainerHighest = CytoPalette.Gray100Dark,
)
