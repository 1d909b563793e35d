/*
 * Stores each focus change reported for the seek row in shared state, overwriting the previous
 * value.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState

class SeekRowFocusChange(
    private val seekRowFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        seekRowFocused.value = focused
    }
}
