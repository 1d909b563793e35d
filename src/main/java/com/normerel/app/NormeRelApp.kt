package com.normerel.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * The manifest's application. Its hand-kept base Hilt_NormeRelApp builds the Dagger graph, because
 * Hilt's own processor and Gradle plugin do not run in this build.
 */
@HiltAndroidApp(Application::class)
class NormeRelApp : Hilt_NormeRelApp()
