package com.normerel.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.normerel.domain.repository.AppPreferencesRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Owns the app's single ExoPlayer, so the live preview and the player screen share one decoder
 * and one connection to the panel. Every member is called on the main thread, the player's
 * application thread.
 */
@Singleton
class NormeRelController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: AppPreferencesRepository,
) {
    private var player: ExoPlayer? = null
    private var currentUrl: String? = null
    private val handler = Handler(Looper.getMainLooper())

    // No retries until a player screen applies the settings through updateRetryConfig.
    private var retryCount = 0
    private var retryDelayMs = 0L
    private var retriesLeft = 0

    private val retry = Runnable { player?.prepare() }

    private val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            if (retriesLeft <= 0 || currentUrl == null) return
            retriesLeft--
            // After an error the player is idle but keeps its item, so prepare() loads it again.
            handler.postDelayed(retry, retryDelayMs)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // A stream that played gets its retries back, so a live channel that drops an hour
            // later is retried as often as at its start.
            if (playbackState == Player.STATE_READY) retriesLeft = retryCount
        }
    }

    fun obtain(): ExoPlayer = player ?: build().also { player = it }

    private fun build(): ExoPlayer {
        // The factory runs on the playback thread for each stream, so blocking there for the
        // stored agent is safe and a changed agent applies to the next stream.
        val dataSources = DataSource.Factory {
            val userAgent = runBlocking { prefs.observeUserAgent().first() }
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                // Panels often redirect http streams to https load balancers.
                .setAllowCrossProtocolRedirects(true)
                .createDataSource()
        }
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
            .build()
            .also { it.addListener(listener) }
    }

    fun playUrl(url: String) {
        handler.removeCallbacks(retry)
        currentUrl = url
        retriesLeft = retryCount
        obtain().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    /**
     * Leaves a stream that is already loading or playing alone, so a recomposition or a lifecycle
     * resume does not restart it; a stopped or failed one starts again.
     */
    fun playIfDifferent(url: String) {
        val active = player?.let { it.playbackState != Player.STATE_IDLE } ?: false
        if (url == currentUrl && active) return
        playUrl(url)
    }

    /**
     * [release] frees the player (obtain() builds a new one); [clearUrl] also forgets the stream,
     * so playIfDifferent with the same URL is then a new start.
     */
    fun stop(release: Boolean = false, clearUrl: Boolean = false) {
        handler.removeCallbacks(retry)
        player?.stop()
        if (clearUrl) {
            player?.clearMediaItems()
            currentUrl = null
        }
        if (release) {
            player?.release()
            player = null
        }
    }

    fun detachSurface() {
        player?.clearVideoSurface()
    }

    /**
     * Applies to the current stream too, since the settings may arrive after playback started.
     */
    fun updateRetryConfig(retryCount: Int, retryDelayMs: Int) {
        this.retryCount = retryCount
        this.retryDelayMs = retryDelayMs.toLong()
        retriesLeft = retryCount
    }
}
