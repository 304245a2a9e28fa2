// The host's part of starting the app here: Robolectric plays the device. It starts the
// stand-in server, launches MainActivity, lets it run through the splash, prints the texts on
// the screen and saves a screenshot (target/launch/screen.png). Run by stubs/launch/run.
package stubs.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.melmevan.translator.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The splash plays, then the first screen shows its texts.
        rule.mainClock.advanceTimeBy(3_000)
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        rule.waitUntil(20_000) { rule.onAllNodes(hasText).fetchSemanticsNodes().size > 1 }
        rule.onAllNodes(hasText).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val file = File("target/launch/screen.png").apply { parentFile.mkdirs() }
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.path}")
        }
    }
}
