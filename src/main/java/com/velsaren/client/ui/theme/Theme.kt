/*
 * Sets up the app's Compose theme: two fixed custom palettes, a type scale, corner shapes and a
 * helper that turns hex strings into colors. CodeflowTheme reads the system dark-mode flag and
 * picks one palette. It derives the Material color scheme from that palette and publishes the
 * palette itself through LocalCodeflowColors. Composables below it then read the custom tokens via
 * cf and the standard tokens via MaterialTheme, and both always come from the same palette.
 */
package com.velsaren.client.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Codeflow Color Palette ──────────────────────────────────────────

// Default DARK palette (isLight keeps its default value)
private val DarkColors = CodeflowColors(
    Color(0xFF0F1424),
    Color(0xFF070A14),
    Color(0xFF16203A),
    Color(0xFF131A2E),
    Color(0xFF1A2338),
    Color(0x2EA3E635),
    Color(0x57A3E635),
    Color(0xFFF1F5F9),
    Color(0xFF94A3B8),
    Color(0xFF7C8AA0),
    Color(0xFFA3E635),
    Color(0xFFC6F432),
    Color(0x29A3E635),
    Color(0xFFFF2D6F),
    Color(0xFF22D3EE),
    Color(0xFF34D399),
    Color(0xFF60A5FA),
    Color(0xFFA3E635),
)

// Default LIGHT palette
private val LightColors = CodeflowColors(
    Color(0xFFE9EDF6),
    Color(0xFFDDE3EF),
    Color(0xFFF2F5FB),
    Color(0xFFFFFFFF),
    Color(0xFFF4F7FC),
    Color(0x33A3E635),
    Color(0x59A3E635),
    Color(0xFF0B1120),
    Color(0xFF3E4A5F),
    Color(0xFF64748B),
    Color(0xFF65A30D),
    Color(0xFF84CC16),
    Color(0x1AA3E635),
    Color(0xFFE11D63),
    Color(0xFF0891B2),
    Color(0xFF16A34A),
    Color(0xFF2563EB),
    Color(0xFF65A30D),
    true,
)

// ─── CompositionLocal for custom tokens ──────────────────────────────

val LocalCodeflowColors = staticCompositionLocalOf { DarkColors }

// ─── Typography ──────────────────────────────────────────────────────

private val VchType = Typography(
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 27.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 23.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        lineHeight = 23.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.5.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
    ),
)

// Monospace for code
val monoFamily = FontFamily.Monospace

// ─── Public access to custom tokens ──────────────────────────────────

val cf: CodeflowColors
    /**
     * Reads the nearest provided palette, so it only works during composition. Outside any
     * CodeflowTheme it returns the local's default, DarkColors.
     */
    @Composable
    get() = LocalCodeflowColors.current

// ─── Theme composable ────────────────────────────────────────────────

@Composable
fun CodeflowTheme(
    content: @Composable () -> Unit,
) {
    // This is read during composition, so a system dark-mode change recomposes the theme and swaps
    // both the palette and the scheme together.
    val dark = isSystemInDarkTheme()
    val palette = if (dark) DarkColors else LightColors

    // Built on every recomposition of the theme; the values are constants, so each pass produces
    // equal shapes.
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(18.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

    // The two schemes map the same palette slots to the same roles and differ only in onPrimary
    // and error. Roles not listed here keep Material's defaults.
    val scheme = if (dark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = Color(0xFF0B1120),
            secondary = palette.accent2,
            onSecondary = Color(0xFF0B1120),
            background = palette.bg,
            onBackground = palette.textPri,
            surface = palette.surface,
            onSurface = palette.textPri,
            surfaceVariant = palette.surfaceHi,
            onSurfaceVariant = palette.textSec,
            error = Color(0xFFFF5C7A),
            outline = palette.line,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            secondary = palette.accent2,
            onSecondary = Color(0xFF0B1120),
            background = palette.bg,
            onBackground = palette.textPri,
            surface = palette.surface,
            onSurface = palette.textPri,
            surfaceVariant = palette.surfaceHi,
            onSurfaceVariant = palette.textSec,
            error = Color(0xFFD1435B),
            outline = palette.line,
        )
    }

    // A static local makes every reader below recompose when the palette changes. That is
    // acceptable here because the palette only changes with the system dark-mode setting.
    CompositionLocalProvider(LocalCodeflowColors provides palette) {
        // MaterialTheme is nested inside the provider so that content sees both cf and
        // MaterialTheme.colorScheme.
        MaterialTheme(
            colorScheme = scheme,
            shapes = shapes,
            typography = VchType,
            content = content,
        )
    }
}

// ─── Utility ─────────────────────────────────────────────────────────

/**
 * Parse a hex color string ("#RRGGBB" or "#AARRGGBB") into a
 * Compose [Color]. Returns [fallback] on null/blank/invalid input.
 */
fun parseHexColor(hex: String?, fallback: Color = Color(0xFFA3E635)): Color {
    // Null, empty and whitespace-only input all return fallback before any parsing.
    if (hex.isNullOrBlank()) return fallback
    return try {
        // Surrounding spaces and one leading '#' are removed, so "  #112233 " and "112233" give
        // the same result.
        val cleaned = hex.trim().removePrefix("#")
        when (cleaned.length) {
            // Six digits carry no alpha, so full opacity is ORed in: "112233" becomes 0xFF112233.
            6 -> Color(0xFF000000L or cleaned.toLong(16))
            // Eight digits are read as alpha first, so "80112233" gives a color with alpha 0x80
            // over the RGB value 112233.
            8 -> Color(cleaned.toLong(16))
            else -> fallback
        }
    } catch (_: Exception) {
        // Non-hex characters make toLong throw NumberFormatException, which lands here; any length
        // other than 6 or 8 falls to the else branch instead.
        fallback
    }
}
