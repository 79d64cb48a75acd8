package com.sytevel.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's start command (`mvn -B test -Dtest=StartApp`). Starts the stub server and
 * MainActivity under Robolectric, prints the texts of each screen it passes and saves each as
 * target/screen-N.png. Without steps it skips the welcome carousel if shown; with
 * -Dsteps="tap:TEXT|type:LABEL=VALUE|code:LABEL=EMAIL|wait:TEXT|back" it does those steps instead,
 * one screen after each (code: types the code the stub e-mailed to EMAIL; {stub} stands for the
 * stub server's address).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val stub = StubBackend.server
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var shot = 0

    @Test
    fun start() {
        show()
        println("stub server: ${stub.baseUrl} (its sample site: ${stub.baseUrl}/site/)")
        val steps = System.getProperty("steps").orEmpty().replace("{stub}", stub.baseUrl).split("|").filter { it.isNotBlank() }
        if (steps.isEmpty() && rule.onAllNodes(hasText("Skip")).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("Skip").performClick()
            show()
        }
        for (step in steps) {
            val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val (target, value) = arg.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (verb != "back") rule.waitForText(target)
            val node = rule.onAllNodes(hasText(target))[0].also { runCatching { it.performScrollTo() } }
            when (verb) {
                "tap" -> node.performClick()
                "type" -> node.performTextInput(value)
                "code" -> node.performTextInput(stub.codeFor(value) ?: error("no code for $value"))
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            }
            Thread.sleep(1500)
            show()
        }
    }

    private fun show() {
        rule.waitForIdle()
        shot++
        println("==== screen $shot ====")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        // Every window (the activity's and any dialog's), drawn one over the other.
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        val main = views.first()
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rule.runOnUiThread {
            for (view in views) {
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat())
                if (view !== main) canvas.drawColor(0x99000000.toInt())
                view.draw(canvas); canvas.restore()
            }
        }
        val file = File("target/screen-$shot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot: ${file.path})")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
