/*
 * Defines the app's fixed colors as ARGB constants, where the top byte is alpha and 0xFF means
 * opaque. Most entries come in pairs under Light and Dark suffixes, so the two schemes can pick
 * matching roles. The object holds no state or logic, and its values are read directly.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.ui.graphics.Color

object CytoPalette {
    /**
     * Teal900, Amber500 and OnInverse have no Light or Dark variant, so both schemes share the
     * same value.
     */
    val Teal900 = Color(0xFF0B3B39)
    val Teal800Light = Color(0xFF0F4B48)
    val Teal800Dark = Color(0xFF4CC2B6)
    val Teal700Light = Color(0xFF135E5A)
    val Teal700Dark = Color(0xFF38B0A4)
    val Teal600Light = Color(0xFF17756F)
    val Teal600Dark = Color(0xFF279C90)
    val Teal500Light = Color(0xFF1E8C84)
    val Teal500Dark = Color(0xFF45BDB1)
    val Teal300Light = Color(0xFF7FBFBA)
    val Teal300Dark = Color(0xFF3E6B66)
    val Teal100Light = Color(0xFFDCEEEC)
    val Teal100Dark = Color(0xFF1E3733)
    val Teal50Light = Color(0xFFEFF7F6)
    val Teal50Dark = Color(0xFF152623)
    val InkLight = Color(0xFF1E2423)
    val InkDark = Color(0xFFEDF2F1)
    val Gray700Light = Color(0xFF45514F)
    val Gray700Dark = Color(0xFFC2CDCA)
    val Gray500Light = Color(0xFF5C6A68)
    val Gray500Dark = Color(0xFF8CA09B)
    val Gray300Light = Color(0xFFB7C2C0)
    val Gray300Dark = Color(0xFF435350)
    val Gray200Light = Color(0xFFDCE3E1)
    val Gray200Dark = Color(0xFF2B3734)
    val Gray100Light = Color(0xFFECF0EF)
    val Gray100Dark = Color(0xFF232D2A)
    val Gray50Light = Color(0xFFF6F8F7)
    val Gray50Dark = Color(0xFF121A18)
    val WhiteLight = Color(0xFFFFFFFF)
    val WhiteDark = Color(0xFF1A2422)
    val Amber500 = Color(0xFFE8A33D)
    val Amber100Light = Color(0xFFFBF0DC)
    val Amber100Dark = Color(0xFF3A2E17)
    val AccentTextLight = Color(0xFF8F5E15)
    val AccentTextDark = Color(0xFFF0B457)
    val SuccessLight = Color(0xFF23664A)
    val SuccessDark = Color(0xFF5BBF93)
    val SuccessBgLight = Color(0xFFE4F2EB)
    val SuccessBgDark = Color(0xFF1B2F26)
    val WarningLight = Color(0xFF96600F)
    val WarningDark = Color(0xFFE0A247)
    /**
     * This has the same value as Amber100Light, so changing one does not change the other.
     */
    val WarningBgLight = Color(0xFFFBF0DC)
    val WarningBgDark = Color(0xFF332918)
    val DangerLight = Color(0xFFA84437)
    val DangerDark = Color(0xFFE07B6C)
    val DangerBgLight = Color(0xFFF9E9E6)
    val DangerBgDark = Color(0xFF33201C)
    val OnFillLight = Color(0xFFFFFFFF)
    val OnFillDark = Color(0xFF0E1917)
    /**
     * This has the same value as Teal100Light.
     */
    val OnInverse = Color(0xFFDCEEEC)
    /**
     * The alpha byte 0x66 is about 40 percent, applied over InkLight's color channels.
     */
    val ScrimLight = Color(0x661E2423)
    /**
     * Dark mode uses black with a stronger alpha, 0x8C, which is about 55 percent.
     */
    val ScrimDark = Color(0x8C000000)
}
