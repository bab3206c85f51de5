// The start command's host part (README: "Start the app"). Robolectric stands in for the Android
// device: it starts the app as Android would (NUMiApplication, then the launcher MainActivity)
// with the lottery API stand-in serving stubs/lottery-api/sample-draws.json, lets the splash pass
// and the first sync end, writes a screenshot to target/app-start.png and prints the texts that
// the screen shows. Run with `mvn test -Dtest=AppStart`; a plain `mvn test` leaves it out.
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import be.meldavo.app.MainActivity
import be.meldavo.app.MainViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.lotteryapi.LotteryApiStub

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    private val server = LotteryApiStub.fromFile(File("stubs/lottery-api/sample-draws.json")).start()
        .also { System.setProperty("numi.api.base", it.baseUrl) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitUntil(60_000) { viewModel.syncStatus.value != "Synchronisation…" }
        compose.waitForIdle()
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val screenshot = File("target/app-start.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        server.stop()
    }
}
