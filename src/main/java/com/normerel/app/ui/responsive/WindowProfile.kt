package com.normerel.app.ui.responsive

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sizes of the lounge UI for one window. Screens get it from [rememberWindowProfile] and hand it
 * down, so every component of a screen picks the same tier.
 */
data class WindowProfile(
    /** Window width in dp, the only input of [isCompact]. */
    val widthDp: Int,
    /** Windows lower than 480 dp (phones in landscape) get the tightest spacing. */
    val isShortHeight: Boolean,
    /** True on a TV: the D-pad drives focus, so focus rings and D-pad escapes are turned on. */
    val preferTvRemote: Boolean,
) {
    /** Narrower than 600 dp, i.e. a phone in portrait. */
    fun isCompact(): Boolean = widthDp < 600

    val screenPadding: Dp get() = if (isCompact()) 12.dp else 24.dp
    val headerHeight: Dp get() = if (isShortHeight) 48.dp else if (isCompact()) 56.dp else 64.dp
    val ctaHeight: Dp get() = if (isShortHeight) 44.dp else if (isCompact()) 48.dp else 52.dp
    val bodyFont: TextUnit get() = if (isCompact()) 14.sp else 16.sp
    val labelFont: TextUnit get() = if (isCompact()) 12.sp else 13.sp
    val titleFont: TextUnit get() = if (isCompact()) 18.sp else 22.sp
}

/**
 * The [WindowProfile] of the current window. It follows LocalConfiguration, so a rotation or a
 * resized window recomposes with the new tier.
 */
@Composable
fun rememberWindowProfile(): WindowProfile {
    val config = LocalConfiguration.current
    return remember(config.screenWidthDp, config.screenHeightDp, config.uiMode) {
        WindowProfile(
            widthDp = config.screenWidthDp,
            isShortHeight = config.screenHeightDp < 480,
            preferTvRemote = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION,
        )
    }
}
