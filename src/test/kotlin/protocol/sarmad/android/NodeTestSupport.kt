/*
 * Gives the instrumented tests a common way to run a coordinator server, save a wallet, launch
 * MainActivity and start its node by clicking through the real dialogs. Robolectric runs the main
 * looper only when told to, so waitUntil and read keep advancing it while the test thread polls or
 * waits on background work. Activities launched here are recorded so that end can stop their nodes
 * along with the server. A test should call startCoordinator and saveWallet before launch, then
 * startNode, and end in a finally block.
 */
package protocol.sarmad.android

import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import coordinator.CoordinatorStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import protocol.sarmad.wallet.Wallet
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async

/**
 * Shared test support: the coordinator stand-in, a wallet saved as onboarding saves it, MainActivity
 * and its node started through the real UI. One node per JVM (P2P port 9333); call [end] in a finally.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object NodeTestSupport {
    /**
     * The running coordinator server, or null before startCoordinator and after end.
     */
    private var server: HttpServer? = null
    /**
     * Every activity from launch, so end can reach the node each one started.
     */
    private val activities = mutableListOf<MainActivity>()

    /** Starts the stand-in and points the app at it (sarmad.coordinator.url); returns its URL. */
    fun startCoordinator(token: String = "test-token"): String {
        // Port 0 lets the system pick a free port.
        val s = CoordinatorStandIn.start(0, token).also { server = it }
        // The app reads this property to find the coordinator, so it must be set before any
        // activity is launched.
        return "http://127.0.0.1:${s.address.port}".also { System.setProperty("sarmad.coordinator.url", it) }
    }

    /** Saves [phrase] (a new one by default) and [inviter] as onboarding does; returns the phrase. */
    fun saveWallet(phrase: String = Wallet().createNew().second, inviter: String? = null): String {
        val context = RuntimeEnvironment.getApplication()
        // Uses the same "blockchain" directory the app uses, so MainActivity finds the wallet as
        // already onboarded.
        WalletStorage(context.filesDir.resolve("blockchain"), context).apply {
            completeOnboarding(phrase)
            setInviter(inviter)
        }
        return phrase
    }

    /**
     * setup runs the full create, start and resume lifecycle before the activity is returned.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activities += it }

    /**
     * Clicks Start and the sync dialog's button for [mode] ("full" or "snapshot") and waits until the
     * start has ended; returns the running node, or null when the start failed (the status says why).
     */
    fun startNode(activity: MainActivity, mode: String = "full", timeoutMs: Long = 120_000): NodeService? {
        activity.binding.panelNode.btnStartNode.performClick()
        // The dialog is shown only after the app's own start checks pass, so a failed check times
        // out here after 30 seconds.
        waitUntil("the sync-mode dialog", 30_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Any mode other than "snapshot" clicks the full-sync button.
        dialog.findViewById<View>(if (mode == "snapshot") R.id.btnSyncFast else R.id.btnSyncFull)!!.performClick()
        // The wait ends on any status that does not start with "Starting", success or error alike,
        // and the caller tells the two apart by whether nodeService is null.
        waitUntil("the node start to end", timeoutMs) { !activity.binding.tvNodeStatus.text.startsWith("Starting") }
        return activity.nodeService
    }

    /** Runs the main looper and sleeps in real time until [condition] holds; fails after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper is advanced before each check, so UI updates posted by background work
            // become visible to the condition.
            idle()
            if (condition()) return
            // The deadline is checked only after a failing condition, so a condition that is
            // already true passes even with a zero timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out after $timeoutMs ms waiting for $what")
            Thread.sleep(100)
        }
    }

    /**
     * Advances 100 ms of simulated time on the main looper and runs whatever tasks come due.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Runs [block] off the main thread while the main looper keeps running: a node lock that was
     * handed to a UI coroutine must be able to come back, so the test thread never blocks on it.
     */
    fun <T> read(block: suspend () -> T): T {
        // A new IO scope per call, so the block never runs on the main thread that the loop below
        // drives.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // Each pass advances the looper 10 ms and sleeps 10 ms in real time, so main-thread work
        // the block depends on can finish.
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        // If the block threw an exception, getCompleted rethrows it in the test thread.
        return result.getCompleted()
    }

    /** Stops every node started here and the stand-in, and clears the coordinator URL. */
    fun end() {
        // Safe on an activity whose node never started, because nodeService is then null.
        activities.forEach { it.nodeService?.stop() }
        activities.clear()
        // Calling end a second time does nothing, since the server is already null and the list is
        // empty.
        server?.stop(0)
        server = null
        System.clearProperty("sarmad.coordinator.url")
    }
}
