/*
 * Launches SplashActivity against the coordinator URL from the system property, or against a local
 * test server when none is set. It then advances the main looper until a dialog appears and checks
 * that the dialog reports a release manifest that does not verify. The message is also printed, so
 * the run shows what the splash displayed.
 */
package protocol.sarmad.android

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import coordinator.CoordinatorStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app from its launcher, SplashActivity, against the coordinator stand-in (or the URL
 * given in -Dsarmad.coordinator.url) and prints what the splash shows. Also the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun splashBlocksWhenReleaseManifestDoesNotVerify() {
        // A server is started only when no URL was given, so an external coordinator can be used
        // instead.
        val server = if (System.getProperty("sarmad.coordinator.url") == null) CoordinatorStandIn.start(0, "t") else null
        server?.let { System.setProperty("sarmad.coordinator.url", "http://127.0.0.1:${it.address.port}") }
        try {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            var dialog: Dialog? = null
            // Each of up to 100 passes advances the looper 200 ms and sleeps 100 ms, which is
            // about 10 seconds of real time in total.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                dialog = ShadowDialog.getLatestDialog()
                if (dialog != null) break
                Thread.sleep(100)
            }
            assertNotNull("the splash shows no dialog", dialog)
            val message = dialog!!.findViewById<TextView>(R.id.tvUpdateMessage).text.toString()
            println("Splash: ${RuntimeEnvironment.getApplication().getString(R.string.update_required_title)}: $message")
            // Compares against the string resource, so a change to the resource text does not
            // break the test.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.release_manifest_invalid), message)
        } finally {
            // Only a server started here is stopped and its property cleared, which leaves a URL
            // given from outside untouched.
            server?.let { it.stop(0); System.clearProperty("sarmad.coordinator.url") }
        }
    }
}
