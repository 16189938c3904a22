/*
 * The README's start command: starts the backend stand-in (CourierServer) and opens the launcher, StartUpActivity,
 * under Robolectric. It plays the host's part only: it grants the permissions the user would grant, starts each
 * activity the app asks for and hands results back to the activity that waits for them. It prints the screen the
 * app reaches: its activity and visible texts.
 */
package stubs.server

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanlazo.jjt_courier.kotlin.activity.StartUpActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = CourierServer(0).start()
        System.setProperty("courier.server", server.baseUri)
        println("Backend stand-in at ${server.baseUri}")
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var activity: Activity = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        for (step in 0 until 10) {
            settle()
            val next = shadowOf(application).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        settle()
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        server.stop()
    }

    /** Lets the app's HTTP replies and posted work run on the main looper. */
    private fun settle() {
        for (i in 0 until 40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.exit(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
