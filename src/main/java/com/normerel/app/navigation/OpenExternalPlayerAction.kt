/*
 * Passes the current stream URL to openExternalPlayer. It reads the State when invoked, so the
 * latest value is used.
 */
package com.normerel.app.navigation

import android.content.Context
import androidx.compose.runtime.State
import com.normerel.app.player.openExternalPlayer

class OpenExternalPlayerAction(
    private val context: Context,
    private val url: State<String?>,
) : () -> Unit {
    override fun invoke() {
        // When no URL is set, the action does nothing.
        val u = url.value ?: return
        openExternalPlayer(context, u)
    }
}
