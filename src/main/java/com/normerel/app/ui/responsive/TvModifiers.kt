package com.normerel.app.ui.responsive

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.normerel.app.ui.theme.focusGold

// Touch never focuses a clickable control (Compose focuses them only in non-touch input mode), so
// decorations drawn only while focused leave touch screens as they are without testing for a TV.

/** A gold ring around the control, plus a slight zoom, while it or a child holds D-pad focus. */
fun Modifier.tvFocusable(shape: Shape): Modifier = focusDecoration(shape, 2.dp, 1.04f)

/** The gold focus ring alone: for icon buttons, where a zoom would push the neighbours. */
fun Modifier.tvFocusRingOnly(shape: Shape): Modifier = focusDecoration(shape, 2.dp, 1f)

/**
 * Makes a plain element (text, card) clickable and D-pad focusable, with the focus decoration.
 * It clips to [shape], so the touch ripple and any background after it keep the rounded corners.
 */
fun Modifier.tvClickable(
    shape: Shape,
    focusBorderWidth: Dp,
    focusScale: Float,
    onClick: () -> Unit,
): Modifier = focusDecoration(shape, focusBorderWidth, focusScale).clip(shape).clickable(onClick = onClick)

/**
 * Takes the control out of D-pad focus when [preferTvRemote] is true (the remote's own key does
 * the job, e.g. Back); otherwise leaves it unchanged.
 */
fun Modifier.tvNotFocusable(preferTvRemote: Boolean): Modifier =
    if (preferTvRemote) focusProperties { canFocus = false } else this

/**
 * A focused text field keeps the D-pad keys for its cursor, which traps a remote inside it. On a
 * TV, up and down (and left and right while the field is empty, when there is no cursor to move)
 * hide the keyboard and move focus on. Touch screens keep the field as it is.
 */
fun Modifier.dpadEscapeTextField(
    focusManager: FocusManager,
    preferTvRemote: Boolean,
    isEmpty: Boolean,
    keyboard: SoftwareKeyboardController?,
): Modifier = if (!preferTvRemote) this else onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    val direction = when (event.key) {
        Key.DirectionUp -> FocusDirection.Up
        Key.DirectionDown -> FocusDirection.Down
        Key.DirectionLeft -> if (isEmpty) FocusDirection.Left else null
        Key.DirectionRight -> if (isEmpty) FocusDirection.Right else null
        else -> null
    } ?: return@onPreviewKeyEvent false
    keyboard?.hide()
    focusManager.moveFocus(direction)
}

// Placed before the control's own focus target, so hasFocus reports that target's focus.
private fun Modifier.focusDecoration(shape: Shape, width: Dp, scale: Float): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    Modifier
        .onFocusChanged { focused = it.hasFocus }
        .scale(if (focused) scale else 1f)
        .then(if (focused) Modifier.border(width, focusGold, shape) else Modifier)
}
