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
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's start command (`mvn -B test -Dtest=StartApp`). Starts MainActivity under
 * Robolectric, prints the texts of each screen it passes and saves them as target/screen-N.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var shot = 0

    @Test
    fun start() {
        show()
        if (rule.onAllNodes(androidx.compose.ui.test.hasText("Skip")).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("Skip").performClick()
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
