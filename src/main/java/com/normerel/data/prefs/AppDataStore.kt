package com.normerel.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

/** Sent by the player when the user has not set a user agent of their own. */
const val DEFAULT_USER_AGENT = "NormeRel/0.1 (Android)"

/**
 * DataStore allows one instance per file in a process. Keyed by path rather than held in one
 * field, because Robolectric gives each test a new files dir within the same JVM.
 */
private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

fun Context.getAppDataStore(): DataStore<Preferences> {
    val file = applicationContext.preferencesDataStoreFile("app_prefs")
    return stores.computeIfAbsent(file.absolutePath) {
        PreferenceDataStoreFactory.create(produceFile = { file })
    }
}
