/*
 * Stand-in for androidx.compose.ui:ui-text-google-fonts, which no registry here serves. Only the
 * members the app calls: GoogleFont, GoogleFont.Provider and Font. Instead of asking the Google
 * Fonts provider app for a download, a family resolves to the font file the app ships under the
 * family's own name in assets/fonts/ (copies of fonts this machine has); nothing is fetched.
 */
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

class GoogleFont(val name: String) {
    class Provider(val providerAuthority: String, val providerPackage: String, val certificates: Int)
}

@OptIn(ExperimentalTextApi::class)
fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): androidx.compose.ui.text.font.Font = AssetGoogleFont(googleFont.name, weight, style)

@OptIn(ExperimentalTextApi::class)
private class AssetGoogleFont(val family: String, override val weight: FontWeight, override val style: FontStyle) :
    AndroidFont(FontLoadingStrategy.Blocking, AssetLoader, FontVariation.Settings(weight, style))

@OptIn(ExperimentalTextApi::class)
private object AssetLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface =
        Typeface.createFromAsset(context.assets, "fonts/${(font as AssetGoogleFont).family}.ttf")

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface = loadBlocking(context, font)
}
