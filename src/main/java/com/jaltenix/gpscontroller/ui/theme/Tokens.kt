/*
 * Holds the four fixed color palettes, the downloadable font families, and the lookups that turn a
 * style and a dark flag into theme tokens. colorsFor picks one of four palettes from both axes,
 * while shapesFor reads only the style, so light and dark variants of one style always share the
 * same shapes. The two composition locals fall back to the cartoon light set whenever no value has
 * been provided above the reader.
 */
package com.jaltenix.gpscontroller.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.unit.dp

import com.jaltenix.gpscontroller.R

// Font families, token data, and the theme providers. Two independent axes:
//  - ThemeStyle (CARTOON / INS)  — color set and shape tokens
//  - dark/light                  — which JaltenixColors palette to use

val CartoonLight = JaltenixColors(
    ThemeStyle.CARTOON, false,
    Color(0xFFFBFAF4), Color(0xFFCFE0F2), Color(0x66E4572E),
    Color(0xFFFFFFFF), Color(0xFF2A2730), Color(0xFF6B6870),
    Color(0xFF2A2730), Color(0xFF2A2730), Color(0xFFFF8DB5),
    Color(0xFF6CB6FF), Color(0xFF7FD8A1), Color(0xFFFFD95E),
    Color(0xFF2A2730), Color(0xFF2A2730), Color(0xFFFFD95E),
    Color(0xFFFF8DB5), Color(0xFFFFD95E),
    MapPalette("#fff6dc", "#9fd6f7", "#b6e8b0", "#fff0c8", "#ffe08a", "#2a2730", "#ffffff", "#2a2730", "#ffffff", "#2a2730", "#2a2730", "#ffffff", 0.55f),
)

/**
 * Differs from CartoonLight in its third slot, which is fully transparent. Its last color carries
 * partial alpha (0x8C, about 55% opacity) where the light set uses an opaque yellow.
 */
val CartoonDark = JaltenixColors(
    ThemeStyle.CARTOON, true,
    Color(0xFF23212A), Color(0x0EF3EAD7), Color.Transparent,
    Color(0xFF2E2B36), Color(0xFFF3EAD7), Color(0xFFB9B2A3),
    Color(0xFFF3EAD7), Color(0xFF0F0E13), Color(0xFFF08AAE),
    Color(0xFF69AEF5), Color(0xFF73CF98), Color(0xFFF5CF55),
    Color(0xFF23212A), Color(0xFFF5CF55), Color(0xFF23212A),
    Color(0xFFF08AAE), Color(0x8CF5CF55),
    MapPalette("#24222b", "#35577a", "#2c4a37", "#292731", "#3a3545", "#8c8577", "#3a3743", "#cfc6b3", "#33303b", "#8c8577", "#efe7d6", "#24222b", 0.45f),
)

/**
 * Several slots are Color.Transparent, so whatever draws with them shows nothing in INS style.
 * MapPalette gets twelve strings and no trailing float, so its own value for that parameter
 * applies.
 */
val InsLight = JaltenixColors(
    ThemeStyle.INS, false,
    Color(0xFFF6F1EA), Color.Transparent, Color.Transparent,
    Color(0xFFFFFDF9), Color(0xFF2B2623), Color(0xFF645953),
    Color(0xFFDDD2C4), Color(0x1A785F46), Color(0xFFDCAAA2),
    Color(0xFFA9B79E), Color(0xFFC4AD93), Color(0xFFEBE2D6),
    Color(0xFFFFFFFF), Color(0xFF2B2623), Color(0xFFF6F1EA),
    Color.Transparent, Color(0xFFEBE2D6),
    MapPalette("#f3ece2", "#d5dde0", "#dfe4d4", "#efe7dc", "#ebe2d6", "#e2d7c9", "#fbf8f3", "#e3d8ca", "#f8f3ec", "#d9cdbd", "#5f554f", "#f8f4ee"),
)

/**
 * Keeps the same transparent slots as InsLight, so switching dark or light within INS changes
 * tints but never makes those layers appear.
 */
val InsDark = JaltenixColors(
    ThemeStyle.INS, true,
    Color(0xFF1F1A17), Color.Transparent, Color.Transparent,
    Color(0xFF2B2420), Color(0xFFF1E8DC), Color(0xFFBFB0A0),
    Color(0xFF3D342E), Color(0x59000000), Color(0xFFD69C93),
    Color(0xFF93A68C), Color(0xFF8D7763), Color(0xFF3A322C),
    Color(0xFF1F1A17), Color(0xFFF1E8DC), Color(0xFF1F1A17),
    Color.Transparent, Color(0xFF3A322C),
    MapPalette("#211c19", "#2c373b", "#2a3026", "#241f1b", "#2c2622", "#2c2622", "#3a322c", "#2e2722", "#302a25", "#3a322c", "#b9ab9b", "#211c19"),
)

// Font families via the Google Fonts provider (GMS fonts). Provider certificates
// come from the com_google_android_gms_fonts_certs array resource.
private val fontProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

/**
 * Binds every family name to the one shared fontProvider. The defaults give Normal weight and
 * style, so a call with only a name registers the regular face.
 */
private fun gFont(name: String, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal) =
    Font(GoogleFont(name), fontProvider, weight, style)

// Hand-written style family.
val HandFont = FontFamily(
    gFont("LXGW WenKai TC"),
    gFont("LXGW WenKai TC", FontWeight.Bold),
)

/**
 * Registers only a Normal-weight entry, unlike the other families, which list several weights.
 */
val RoundFont = FontFamily(gFont("Huninn"))

// Traditional Chinese sans body font.
val SansTc = FontFamily(
    gFont("Noto Sans TC"),
    gFont("Noto Sans TC", FontWeight.Medium),
    gFont("Noto Sans TC", FontWeight.Bold),
)

// Serif italic family.
val SerifItalic = FontFamily(
    gFont("Cormorant Garamond", FontWeight.Medium, FontStyle.Italic),
    gFont("Cormorant Garamond", FontWeight.SemiBold, FontStyle.Italic),
)

/** Shape tokens per style. */
fun shapesFor(style: ThemeStyle): JaltenixShapes = when (style) {
    // Cartoon gives nonzero values in all four positional slots of JaltenixShapes.
    ThemeStyle.CARTOON -> JaltenixShapes(16.dp, 2.6.dp, 3.dp, 4.dp)
    // Zeroes the last two slots, so anything sized by them collapses to nothing in INS style.
    ThemeStyle.INS -> JaltenixShapes(18.dp, 1.dp, 0.dp, 0.dp)
}

/**
 * The when is exhaustive over ThemeStyle with no else, so a new style fails to compile until it is
 * mapped here and in shapesFor. Example: (INS, true) returns InsDark.
 */
fun colorsFor(style: ThemeStyle, dark: Boolean): JaltenixColors = when (style) {
    ThemeStyle.CARTOON -> if (dark) CartoonDark else CartoonLight
    ThemeStyle.INS -> if (dark) InsDark else InsLight
}

/**
 * A static local recomposes the whole provided subtree when its value changes instead of tracking
 * individual reads, which suits theme values that rarely change.
 */
val LocalJaltenixColors = staticCompositionLocalOf { CartoonLight }
val LocalJaltenixShapes = staticCompositionLocalOf { shapesFor(ThemeStyle.CARTOON) }
