package com.normerel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.normerel.app.R

// The lounge palette. Components that always sit on navy (LoungeHeader, IdentityPanel) use these
// directly; everything else reads them through the colour scheme below.
val navyBg = Color(0xFF0B1426)
val navySurface = Color(0xFF14233D)
val focusGold = Color(0xFFF5C04A)
val loungeTeal = Color(0xFF2EC4B6)
val loungeTextMuted = Color(0xFF9AA7BD)

private val DarkColors = darkColorScheme(
    primary = focusGold,
    onPrimary = navyBg,
    secondary = loungeTeal,
    onSecondary = navyBg,
    background = navyBg,
    onBackground = Color.White,
    surface = navySurface,
    onSurface = Color.White,
    surfaceVariant = navySurface,
    onSurfaceVariant = loungeTextMuted,
)

// Gold is too light for text on white, so the light scheme leads with navy and keeps teal.
private val LightColors = lightColorScheme(
    primary = navySurface,
    onPrimary = Color.White,
    secondary = loungeTeal,
    onSecondary = Color.White,
)

private val Outfit = FontFamily(
    Font(R.font.outfit_regular),
    Font(R.font.outfit_semibold, FontWeight.SemiBold),
    Font(R.font.outfit_bold, FontWeight.Bold),
)

// Material3's Typography has no default family, so each style is copied with Outfit.
private val Base = Typography()
private val LoungeTypography = Typography(
    displayLarge = Base.displayLarge.copy(fontFamily = Outfit),
    displayMedium = Base.displayMedium.copy(fontFamily = Outfit),
    displaySmall = Base.displaySmall.copy(fontFamily = Outfit),
    headlineLarge = Base.headlineLarge.copy(fontFamily = Outfit),
    headlineMedium = Base.headlineMedium.copy(fontFamily = Outfit),
    headlineSmall = Base.headlineSmall.copy(fontFamily = Outfit),
    titleLarge = Base.titleLarge.copy(fontFamily = Outfit),
    titleMedium = Base.titleMedium.copy(fontFamily = Outfit),
    titleSmall = Base.titleSmall.copy(fontFamily = Outfit),
    bodyLarge = Base.bodyLarge.copy(fontFamily = Outfit),
    bodyMedium = Base.bodyMedium.copy(fontFamily = Outfit),
    bodySmall = Base.bodySmall.copy(fontFamily = Outfit),
    labelLarge = Base.labelLarge.copy(fontFamily = Outfit),
    labelMedium = Base.labelMedium.copy(fontFamily = Outfit),
    labelSmall = Base.labelSmall.copy(fontFamily = Outfit),
)

/**
 * The app's Material theme. [darkTheme] comes from the caller (AppPreferencesRepository
 * .observeThemeDark), so the Settings switch applies at once, whatever the system setting is.
 */
@Composable
fun NormeRelTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = LoungeTypography,
        content = content,
    )
}
