package com.example.p1registro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.p1registro.stubs.PrinterStub
import com.example.p1registro.stubs.RaceServerStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (not a test: no Surefire pattern matches its name). Starts the race server
 * and printer stand-ins of stubs/, points the app at the server, launches MainActivity, waits for
 * Pag1, prints the texts on screen and writes target/start-screenshot.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val server = RaceServerStub.start().also { it.useForApp() }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        PrinterStub.install()
        println("Servidor de carrera (stand-in): ${ServerConfig.baseUrl}")
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Buscar").fetchSemanticsNodes().isNotEmpty() }
        val texts = composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("En pantalla: " + texts.joinToString(" | "))
        val file = File("target/start-screenshot.png").absoluteFile
        composeRule.runOnUiThread {
            val view = composeRule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Captura: $file")
        server.stop()
    }
}
