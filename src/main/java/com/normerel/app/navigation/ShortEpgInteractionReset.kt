/*
 * Records the current wall-clock time in milliseconds in the shared last-interaction state on each
 * call.
 */
package com.normerel.app.navigation

import androidx.compose.runtime.MutableState

class ShortEpgInteractionReset(private val lastInteractionMs: MutableState<Long>) : () -> Unit {
    override fun invoke() {
        lastInteractionMs.value = System.currentTimeMillis()
    }
}
