package com.normerel.app.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Rational
import android.widget.Toast
import com.normerel.app.R

/**
 * Shrinks the player into a 16:9 picture-in-picture window (API 26, the app's minimum).
 */
fun enterPlayerPip(activity: Activity) {
    // Devices without PiP (many TVs) or an activity that does not declare it throw; staying full
    // screen is the right fallback then.
    runCatching {
        activity.enterPictureInPictureMode(
            PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build(),
        )
    }
}

/**
 * Hands the stream to another video app. The chooser is shown every time because users pick
 * different players for different streams.
 */
fun openExternalPlayer(context: Context, url: String) {
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
    // A chooser always resolves, so the check is made on the plain intent.
    if (view.resolveActivity(context.packageManager) == null) {
        Toast.makeText(context, R.string.player_external_none, Toast.LENGTH_SHORT).show()
        return
    }
    val chooser = Intent.createChooser(view, context.getString(R.string.player_external))
    // Outside an activity the chooser needs a task of its own.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
