/*
 * Starts MainActivity in three situations and waits until an expected text shows in the Compose
 * semantics tree. It then draws the window into a PNG file. Logged out, the app opens login. With
 * a stored session and a chosen subscription it opens the cabinet. With the leanback feature on a
 * TV configuration it opens QR login. Robolectric's native graphics mode lets the drawn bitmap
 * hold real pixels.
 */
package ru.belvilio.android

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (README): MainActivity on the stand-in server, with a PNG of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartTest {
    @Test
    fun loggedOutOpensLogin() = start("start-login.png", "Войти через Telegram")

    @Test
    fun storedSessionOpensCabinet() {
        val app = (RuntimeEnvironment.getApplication() as PrimeApplication).container
        logInAlice()
        // Loads the account, chooses subscription 11 and refreshes again, so a session and a
        // bundle are stored before the activity starts.
        runBlocking {
            app.account.refresh()
            app.account.choose(11)
            app.account.refresh()
        }
        start("start-cabinet.png", "Подключить")
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-television-mdpi")
    fun televisionOpensQrLogin() {
        // The leanback feature is set on the shadow package manager before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        start("start-tv.png", "Отсканируйте код телефоном или введите его в боте")
    }

    private fun start(png: String, expected: String) {
        // setup() takes the activity through create, start and resume, so the window is laid out.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.window.decorView
        // waitUntil runs the main looper, so the composition can load and show its text.
        waitUntil { texts(view).contains(expected) }
        // The bitmap takes the decor view's laid-out size, for example 800 × 1600 px for
        // w400dp-h800dp at xhdpi.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The folder comes from the screenshot.dir system property, with target/screenshots as the
        // default. Missing parent folders are created.
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), png).apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
        println("start: ${out.absolutePath}")
    }

    private fun texts(view: View): List<String> {
        // Depth-first search for the first view that is a Compose root, meaning the host view of
        // the composition.
        fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // The unmerged tree keeps the text of children inside merged nodes such as buttons. Before
        // Compose is attached the list is empty and waitUntil keeps polling.
        val node = root(view)?.semanticsOwner?.unmergedRootSemanticsNode ?: return emptyList()
        // The Text property holds a list of annotated strings per node; all of them are flattened
        // into plain strings.
        return all(node).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    }
}
