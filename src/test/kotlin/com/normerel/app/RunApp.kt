package com.normerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.normerel.vpn.bindStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: tools/run-app.sh runs this class to start the app as its users run it on these
 * machines, MainActivity under Robolectric. After each command read from the file named by
 * -Drun.input (a pipe fed by the script's standard input) it prints the texts on screen and saves
 * a screenshot, with a toast shown since. Commands: `click TEXT`, `longclick TEXT` (both scroll the
 * item into view first), `type LABEL=TEXT`, `back`, `quit`. The default test run leaves this class
 * out: its name matches none of surefire's test patterns.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var shots = 0
    private var lastToast: android.widget.Toast? = null

    @Test fun run() {
        // The host's part of a VPN connect, which Robolectric leaves undone: the permission granted as
        // after the user allows, and the stand-in service bound.
        bindStandIn(rule.activity.application)
        println("Panel stand-in: ${System.getProperty("run.server")} (sample account demo / demo)")
        show()
        File(System.getProperty("run.input") ?: return).bufferedReader().useLines { lines ->
            for (line in lines) {
                val cmd = line.trim().substringBefore(' ')
                val arg = line.trim().substringAfter(' ', "")
                runCatching {
                    when (cmd) {
                        "click" -> node(arg).performClick()
                        "longclick" -> node(arg).performTouchInput { longClick() }
                        "type" -> rule.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('=')))[0]
                            .performTextReplacement(arg.substringAfter('='))
                        "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                        "quit" -> return
                        else -> println("commands: click TEXT | longclick TEXT | type LABEL=TEXT | back | quit")
                    }
                }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
                // Lets coroutines and the panel's answers land: replies resume on the main looper,
                // which Robolectric runs only while the test idles it.
                repeat(30) { rule.waitForIdle(); Thread.sleep(100) }
                show()
            }
        }
    }

    /** The first node showing [text]; a lazy list composes only what it shows, so each is scrolled to it. */
    private fun node(text: String): SemanticsNodeInteraction {
        val match = hasText(text) or hasContentDescription(text)
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            if (rule.onAllNodes(match).fetchSemanticsNodes().isEmpty()) runCatching { lists[i].performScrollToNode(match) }
        }
        return rule.onAllNodes(match)[0].apply { runCatching { performScrollTo() } }
    }

    private fun show() {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text) +
                    node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "[$it]" }
            }.filter { it.isNotBlank() }
        println("---- screen ----\n" + texts.joinToString("\n"))
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        val file = File(dir, "run-app-${shots++}.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file\n> ")
    }
}
