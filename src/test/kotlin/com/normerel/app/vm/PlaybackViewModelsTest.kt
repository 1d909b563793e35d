package com.normerel.app.vm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.normerel.domain.model.LiveStream
import com.normerel.player.NormeRelController
import com.normerel.player.pump
import com.normerel.testing.TestGraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackViewModelsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val graph = TestGraph(context).apply { signIn() }
    private val controller = NormeRelController(context, graph.appPrefs)
    private val base = graph.creds.serverUrl.trimEnd('/')

    @After fun tearDown() {
        controller.stop(release = true)
        graph.close()
    }

    private fun playing() = controller.obtain().currentMediaItem?.localConfiguration?.uri?.toString()

    @Test fun livePreviewPlaysTheChannelUrl() {
        val vm = LiveStreamsViewModel(
            graph.xtream, graph.profiles, graph.favorites, graph.parental, graph.appPrefs, controller,
        )
        vm.selectPreview(LiveStream(101, "News One", null, "1", 1, 3, "news.one", ""))
        pump(5_000) { vm.previewUrl.value != null }
        assertEquals("$base/live/demo/demo/101.ts", vm.previewUrl.value)
        assertEquals(vm.previewUrl.value, playing())
    }
}
