/*
 * Enters picture-in-picture through enterPlayerPip, but only when the given Context is an
 * Activity.
 */
package com.normerel.app.navigation

import android.app.Activity
import android.content.Context
import com.normerel.app.player.enterPlayerPip

class EnterPipAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Any other Context turns the action into a silent no-op.
        val act = context as? Activity ?: return
        enterPlayerPip(act)
    }
}
