/*
 * Draws the player screen's back button as an IconButton whose click runs a BackButtonAction built
 * from the nav controller. The button is sized to controlSize and attached to backButtonFocus so
 * focus can be requested on it.
 */
package com.normerel.app.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import com.normerel.app.ui.responsive.WindowProfile
import com.normerel.app.ui.responsive.tvFocusRingOnly
import com.normerel.app.ui.responsive.tvNotFocusable

// Кнопка «Назад» экрана плеера.
class PlayerScreenBackButtonContent(
    private val controlSize: Dp,
    private val backButtonFocus: FocusRequester,
    private val profile: WindowProfile,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = BackButtonAction(navController),
            modifier = Modifier
                .size(controlSize)
                .focusRequester(backButtonFocus)
                .tvNotFocusable(profile.preferTvRemote)
                .tvFocusRingOnly(shape = CircleShape),
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
