/*
 * The app's start here, where Android is Robolectric: starts the stub server, launches MainActivity and writes
 * what it shows to target/start.png. With -Dstart.signin=true it then signs in as a person would (the code from
 * the stub's stand-in sign-in service) and writes target/signed-in.png. Run through Maven (see README).
 */
package wtf.gde.messenger.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import wtf.gde.messenger.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    private val stub = StubServer.shared
    @get:Rule val ui = createEmptyComposeRule()

    private fun shot(sc: ActivityScenario<MainActivity>, name: String) {
        ui.waitForIdle()
        sc.onActivity { a ->
            val v: View = a.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File("target/$name").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("wrote target/$name")
    }

    private fun waitText(t: String) = ui.waitUntil(15_000) { ui.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun start() {
        androidx.camera.video.CircleCameraStandIn.install()   // no camera here
        val sc = ActivityScenario.launch(MainActivity::class.java)
        waitText("Войти")
        shot(sc, "start.png")
        if (System.getProperty("start.signin") != "true") return
        ui.onNode(hasText("Войти")).performClick()
        waitText("Код из шести цифр")
        ui.onNode(hasSetTextAction()).performTextInput(stub.codeFor(stub.lastNonce)!!)
        waitText("Пропустить")
        shot(sc, "signed-in.png")
    }
}
