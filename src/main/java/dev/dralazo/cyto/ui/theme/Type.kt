/*
 * Bundles the app's three font families and builds the Material type scale from them. Headline and
 * title roles use Sora through title(), and the remaining roles use Instrument Sans through
 * text(). metric() builds monospaced numeric styles outside that scale, and the metrics
 * composition local is declared here with a default.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import dev.dralazo.cyto.R

val Sora = FontFamily(
    Font(R.font.sora_semibold, FontWeight.SemiBold),
    Font(R.font.sora_bold, FontWeight.Bold),
)

val InstrumentSans = FontFamily(
    Font(R.font.instrument_sans_regular, FontWeight.Normal),
    Font(R.font.instrument_sans_medium, FontWeight.Medium),
    Font(R.font.instrument_sans_semibold, FontWeight.SemiBold),
)

val SplineSansMono = FontFamily(
    Font(R.font.spline_sans_mono_medium, FontWeight.Medium),
)

/**
 * Tracking is in em, so -0.02 at 28sp tightens letters by about 0.56sp.
 */
private fun title(size: Int, line: Int, tracking: Double) = TextStyle(
    fontFamily = Sora,
    fontWeight = FontWeight.SemiBold,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.em,
)

/**
 * Tracking defaults to zero, and in the scale below only labelSmall passes another value.
 */
private fun text(size: Int, line: Int, weight: FontWeight, tracking: Double = 0.0) = TextStyle(
    fontFamily = InstrumentSans,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.em,
)

/**
 * Four display and headline-large roles share the 28/34 style, and titleLarge and titleMedium
 * repeat headlineMedium and headlineSmall.
 */
val CytoTypography = Typography(
    displayLarge = title(28, 34, -0.02),
    displayMedium = title(28, 34, -0.02),
    displaySmall = title(28, 34, -0.02),
    headlineLarge = title(28, 34, -0.02),
    headlineMedium = title(22, 28, -0.02),
    headlineSmall = title(18, 24, -0.01),
    titleLarge = title(22, 28, -0.02),
    titleMedium = title(18, 24, -0.01),
    titleSmall = text(14, 20, FontWeight.SemiBold),
    bodyLarge = text(17, 26, FontWeight.Normal),
    bodyMedium = text(15, 22, FontWeight.Normal),
    bodySmall = text(12, 16, FontWeight.Medium),
    labelLarge = text(14, 20, FontWeight.SemiBold),
    labelMedium = text(12, 16, FontWeight.Medium),
    labelSmall = text(11, 16, FontWeight.SemiBold, tracking = 0.08),
)

/**
 * Static local, so a new provided value recomposes everything under the provider; readers outside
 * any provider get the default.
 */
val LocalCytoMetrics: ProvidableCompositionLocal<CytoMetrics> = staticCompositionLocalOf { CytoMetrics() }

// Tabular figures keep numbers aligned while values change
fun metric(size: Int, line: Int, tracking: Double = 0.0) = TextStyle(
    fontFamily = SplineSansMono,
    fontWeight = FontWeight.Medium,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = tracking.em,
    fontFeatureSettings = "tnum",
)
