/*
 * Runs the cold-start sequence: inviter data is captured from the launch intent, then a lifecycle
 * coroutine reads the installed version, checks for a required update on the IO dispatcher and
 * pads the screen to at least 1.2 seconds. A non-null UpdateInfo shows a non-cancelable update
 * dialog and stops there. Otherwise the release manifest is checked again, and the app either
 * routes to main or onboarding or shows the hard-block variant of the same dialog.
 */
package protocol.sarmad.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import protocol.sarmad.network.DirectoryResolver

/**
 * Cold-start gate: [InviterCapture], optional forced update, then onboarding vs main.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Describes either a downloadable update (version, URL and optional hash) or, when
     * blockedReason is set, a block with empty version and URL.
     */
    private data class UpdateInfo(
        val remoteVersion: String,
        val downloadUrl: String,
        val expectedSha256: String = "",
        /** Non-null when update shell must be hard-blocked (release gate). */
        val blockedReason: String? = null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val dataDir = filesDir.resolve("blockchain")

        /**
         * Runs before any gate, so it happens even when an update dialog later stops the flow.
         */
        InviterCapture.captureFromIntent(this, dataDir, intent)

        lifecycleScope.launch {
            val start = System.currentTimeMillis()
            val localVersion = try {
                // A null versionName or any lookup failure falls back to "0" as the local version.
                packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
            } catch (_: Throwable) {
                "0"
            }
            val updateInfo = withContext(Dispatchers.IO) {
                checkForUpdate(localVersion)
            }
            val elapsed = System.currentTimeMillis() - start
            // For example, a 300 ms check waits another 900 ms, and a check of 1200 ms or more
            // adds no delay.
            if (elapsed < 1200L) delay(1200L - elapsed)

            if (updateInfo != null) {
                showUpdateRequired(updateInfo, localVersion)
                return@launch
            }

            // Runs even when checkForUpdate returned null because no directory was reachable, so
            // an unverified manifest still blocks in that case.
            val verification = ReleaseGate.loadVerified()
            if (verification != null) {
                routeNext(dataDir)
            } else {
                // Fail closed when the release manifest cannot be verified.
                showUpdateRequired(
                    UpdateInfo(
                        remoteVersion = "",
                        downloadUrl = "",
                        blockedReason = getString(R.string.release_manifest_invalid),
                    ),
                    localVersion,
                )
            }
        }
    }

    /**
     * A null result means no update is needed and the flow continues.
     */
    private suspend fun checkForUpdate(localVersion: String): UpdateInfo? {
        val dirResult = try {
            DirectoryResolver.resolve().first
        } catch (_: Throwable) {
            null
        }
        if (dirResult == null) {
            // No directory reachable — allow normal onboarding.
            return null
        }

        val verification = ReleaseGate.loadVerified()
        if (verification == null) {
            return UpdateInfo(
                remoteVersion = "",
                downloadUrl = "",
                blockedReason = getString(R.string.release_manifest_invalid),
            )
        }

        val manifestVersion = verification.version?.trim()?.takeIf { it.isNotBlank() }
        // Precedence is the manifest version, then the directory status version; if neither
        // exists, no update is required.
        val remoteVersion = manifestVersion ?: dirResult.status?.version?.trim() ?: return null
        val manifestMin = verification.minVersion?.trim()?.takeIf { it.isNotBlank() }
        // When the signed manifest omits min_version, the release version is the enforcement floor.
        val enforcementFloor = manifestMin ?: remoteVersion
        if (remoteVersion.isBlank() || !ReleaseVersion.isOutdated(localVersion, enforcementFloor)) {
            return null
        }

        val manifestUrl = verification.androidUrl
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val statusUrl = dirResult.status?.apkDownloadUrl?.trim()?.takeIf { it.isNotBlank() }
        // Signed manifest is the integrity source; status may hint a different download URL.
        val url = manifestUrl ?: statusUrl ?: "https://downloads.example/downloads/SRMD$remoteVersion.apk"
        // Empty when the manifest carries no Android hash.
        val sha256 = verification.androidSha256.orEmpty()
        return UpdateInfo(
            remoteVersion = remoteVersion,
            downloadUrl = url,
            expectedSha256 = sha256,
        )
    }

    /**
     * Both variants inflate the same layout; the blocked one hides the download button and shows
     * the reason instead of the version message.
     */
    private fun showUpdateRequired(info: UpdateInfo, localVersion: String) {
        // Hard block — no download, exit only.
        if (info.blockedReason != null) {
            val view = layoutInflater.inflate(R.layout.dialog_update_required, null)
            view.findViewById<TextView>(R.id.tvUpdateMessage).text = info.blockedReason
            view.findViewById<MaterialButton>(R.id.btnUpdateDownload).visibility =
                View.GONE

            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.update_required_title)
                .setView(view)
                .setCancelable(false)
                .create()

            view.findViewById<MaterialButton>(R.id.btnUpdateExit).setOnClickListener {
                dialog.dismiss()
                // Closes this activity and those below it in the task.
                finishAffinity()
            }
            dialog.show()
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_update_required, null)
        view.findViewById<TextView>(R.id.tvUpdateMessage).text =
            getString(R.string.update_required_message, localVersion, info.remoteVersion)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_required_title)
            .setView(view)
            .setCancelable(false)
            .create()

        view.findViewById<MaterialButton>(R.id.btnUpdateDownload).setOnClickListener {
            // The dialog is not dismissed, so it stays up after the URL is handed to a viewer app.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
        }
        view.findViewById<MaterialButton>(R.id.btnUpdateExit).setOnClickListener {
            dialog.dismiss()
            finishAffinity()
        }
        dialog.show()
    }

    private fun routeNext(dataDir: File) {
        val nextActivity = if (WalletStorage(dataDir).hasCompletedOnboarding()) {
            MainActivity::class.java
        } else {
            OnboardingActivity::class.java
        }

        val next = Intent(this, nextActivity).apply {
            // Forwards the deep-link data and the inviter extra so the next screen receives them.
            intent?.data?.let { data = it }
            intent?.getStringExtra("inviter")?.let { putExtra("inviter", it) }
        }
        startActivity(next)
        // Removes the splash from the back stack.
        finish()
    }
}
