/*
 * Hosts the whole app screen. On create it reads the saved seed and sends the user to onboarding
 * when there is none; otherwise it rebuilds the wallet, inflates the layout and wires every panel.
 * Starting the node goes through askSyncMode, which checks the coordinator and offers snapshot or
 * full sync. startNode then routes the NodeService callbacks onto the UI thread and, on success,
 * starts the foreground service, Wi-Fi Direct and a one-second tick. The nodeService field is the
 * state every panel reads.
 */
package protocol.sarmad.android

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import protocol.sarmad.android.databinding.ActivityMainBinding
import protocol.sarmad.android.databinding.DialogConfirmBinding
import protocol.sarmad.android.databinding.DialogSyncModeBinding
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.network.CoordinatorClient
import protocol.sarmad.wallet.Wallet

/** The wallet saved by onboarding, its node and the eight panels switched by [TabLayout]. */
class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var wallet: Wallet
    /**
     * Set as soon as startNode begins and cleared when that start fails or the node is stopped;
     * the panels treat null as a stopped node.
     */
    var nodeService: NodeService? = null
    private var wifiDirect: WifiDirectDiscovery? = null
    private var ticker: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val storage = WalletStorage(filesDir.resolve("blockchain"), this)
        val seed = storage.getSeed()
        // Without a seed the activity finishes before binding and wallet are set. onDestroy
        // touches only nullable fields, so it still runs cleanly.
        if (seed == null) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        wallet = Wallet().createFromSeedPhrase(seed, storage.getInviter())
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvAppVersion.text = "v${BuildConfig.VERSION_NAME}"
        binding.panelWallet.tvAddress.text = wallet.getAddress()
        setupTabs()
        setupWalletPanel()
        setupHistoryPanel()
        setupRewardsPanel()
        setupReferralPanel()
        setupBondControls()
        setupBroadcastPanel()
        setupInboxPanel()
        setupNetworkPanel()
        val node = binding.panelNode
        node.btnStartNode.setOnClickListener { askSyncMode() }
        node.btnStopNode.setOnClickListener { stopNode() }
        // Stop stays disabled until a start succeeds.
        node.btnStopNode.isEnabled = false
        binding.tvNodeStatus.text = "Stopped"
        // Either switch re-evaluates mining. While no node runs this does nothing; startNode
        // applies the switches again once a service exists.
        node.switchMining.setOnCheckedChangeListener { _, _ -> applyMiningSwitches() }
        node.switchChargeOnly.setOnCheckedChangeListener { _, _ -> applyMiningSwitches() }
        node.switchKeepScreenOn.setOnCheckedChangeListener { _, on ->
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        node.btnResumeMining.setOnClickListener {
            // Checking a switch that was off fires its listener, which re-applies mining before
            // resumeMining relaunches a production task that has ended.
            node.switchMining.isChecked = true
            nodeService?.resumeMining()
        }
        node.btnConsoleFullScreen.setOnClickListener { binding.consoleFullscreenOverlay.visibility = View.VISIBLE }
        binding.btnConsoleExitFullScreen.setOnClickListener { binding.consoleFullscreenOverlay.visibility = View.GONE }
        node.btnScreenSaver.setOnClickListener {
            showScreenSaverText()
            binding.screenSaverOverlay.visibility = View.VISIBLE
        }
        binding.screenSaverOverlay.setOnClickListener { binding.screenSaverOverlay.visibility = View.GONE }
        node.btnResetNetwork.setOnClickListener { confirmResetNetwork() }
    }

    override fun onDestroy() {
        nodeService?.stop()
        wifiDirect?.stopDiscovery()
        super.onDestroy()
    }

    private fun setupTabs() {
        val panels = listOf(
            "Node" to binding.panelNode.root, "Wallet" to binding.panelWallet.root,
            "History" to binding.panelHistory.root, "Rewards" to binding.panelRewards.root,
            "Referral" to binding.panelReferral.root, "Broadcast" to binding.panelBroadcast.root,
            "Inbox" to binding.panelInbox.root, "Network" to binding.panelNetwork.root,
        )
        // Tabs are added in list order, so a tab's position is also its panel's index below.
        for ((name, _) in panels) binding.tabLayout.addTab(binding.tabLayout.newTab().setText(name))
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Exactly one panel is visible at a time. Inbox and Network reload their data
                // every time they are selected.
                panels.forEachIndexed { i, (_, v) -> v.visibility = if (i == tab.position) View.VISIBLE else View.GONE }
                if (panels[tab.position].first == "Inbox") refreshInbox()
                if (panels[tab.position].first == "Network") refreshNetworkPanel()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
    }

    /** Asks the coordinator for the two sync plans and offers them; an unreachable coordinator is shown as an error. */
    private fun askSyncMode() {
        val node = binding.panelNode
        // Start stays disabled while the coordinator is asked. stopNodeViews enables it again on
        // an error, or when the dialog closes without a start.
        node.btnStartNode.isEnabled = false
        binding.tvNodeStatus.text = "Checking the coordinator…"
        // Each attempt gets a fresh NodeService, which enters nodeService only once a sync mode is
        // chosen.
        val service = NodeService(filesDir.resolve("blockchain"), wallet)
        lifecycleScope.launch {
            if (!startNodeReachable(service)) {
                showStartError("Coordinator unreachable")
                return@launch
            }
            val local = startNodeDiskHeight(service)
            val full = startNodeSyncPlanResult(service)
            // The snapshot plan's failure is caught into a Result, so the dialog shows its message
            // instead of the whole launch failing.
            val snap = runCatching { startNodeSnapPlan(service) }
            val d = DialogSyncModeBinding.inflate(layoutInflater)
            d.tvSyncBody.text = "Local chain: #$local\n" +
                "Full: ${planText(full)}\n" +
                "Snapshot: ${planText(snap)}"
            val dialog = AlertDialog.Builder(this@MainActivity).setView(d.root).setCancelable(true).create()
            d.btnSyncFast.setOnClickListener { dialog.dismiss(); startNode(service, "snapshot") }
            d.btnSyncFull.setOnClickListener { dialog.dismiss(); startNode(service, "full") }
            d.btnSyncCancel.setOnClickListener { dialog.dismiss() }
            // A sync button leaves nodeService as this service, so the views stay as startNode set
            // them. Any other dismissal resets them to Stopped.
            dialog.setOnDismissListener { if (nodeService !== service) stopNodeViews("Stopped") }
            dialog.show()
        }
    }

    /**
     * A fetched plan shows its summary, marked not available when needed. A failed fetch shows the
     * exception's message, or "no plan".
     */
    private fun planText(plan: Result<CoordinatorClient.SyncPlanDto>): String =
        plan.fold({ if (it.available) it.summary else "not available (${it.summary})" }, { it.message ?: "no plan" })

    private fun startNode(service: NodeService, syncMode: String) {
        val node = binding.panelNode
        node.btnStartNode.isEnabled = false
        binding.tvNodeStatus.text = "Starting ($syncMode)"
        nodeService = service
        // Every callback hops to the UI thread, because NodeService may call it from a background
        // thread.
        service.onLog = { line -> runOnUiThread { appendConsole(line) } }
        service.onHeightUpdate = { h -> runOnUiThread { node.tvBlockHeight.text = h.toString(); refreshNetworkPanel() } }
        service.onBalanceUpdate = { b -> runOnUiThread { showBalance(b) } }
        service.onMempoolUpdate = { n -> runOnUiThread { node.tvPending.text = "Pending: $n" } }
        service.onPeers = { n -> runOnUiThread { node.tvPeerCount.text = n.toString() } }
        // The identity check drops a status from a service that has since been replaced or
        // stopped.
        service.onStatus = { s -> runOnUiThread { if (nodeService === service) binding.tvNodeStatus.text = "Running (network #${s.chainHeight})" } }
        applyMiningSwitches()
        lifecycleScope.launch {
            val result = startNodeService(service, wallet.getPublicKeyHex(), syncMode)
            node.startProgressView.visibility = View.GONE
            if (result.isSuccess) {
                binding.tvNodeStatus.text = "Running"
                node.btnStopNode.isEnabled = true
                // Shows the stored height and balance right away; a null result leaves both fields
                // as they were.
                loadPersistedState(this@MainActivity)?.let { (height, balance) ->
                    node.tvBlockHeight.text = height.toString()
                    showBalance(balance)
                }
                startService(Intent(this@MainActivity, NodeForegroundService::class.java))
                startWifiDirect()
                // The ticker exists only after a successful start and is cancelled in stopNode.
                ticker = lifecycleScope.launch { while (isActive) { tick(); delay(1000L) } }
                checkSoftUpdateOnNodeStart()
            } else {
                // The failed service is detached and stopped before the error is shown, so no
                // callback or panel keeps using it.
                nodeService = null
                service.stop()
                showStartError(result.exceptionOrNull()?.message ?: "Node failed to start")
            }
        }
    }

    private fun showStartError(msg: String) {
        stopNodeViews("Error: $msg")
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun stopNode() {
        nodeService?.stop()
        nodeService = null
        ticker?.cancel()
        wifiDirect?.stopDiscovery()
        stopService(Intent(this, NodeForegroundService::class.java))
        stopNodeViews("Stopped")
    }

    private fun stopNodeViews(status: String) {
        binding.tvNodeStatus.text = status
        binding.panelNode.btnStartNode.isEnabled = true
        binding.panelNode.btnStopNode.isEnabled = false
    }

    /** Wi-Fi Direct peers become P2P peers of the running node. */
    private fun startWifiDirect() {
        // One discovery object is created on first use and reused across starts; its peer callback
        // is replaced on each start.
        val discovery = wifiDirect ?: WifiDirectDiscovery(this).also { wifiDirect = it }
        discovery.onWifiDirectPeerConnected = { host, port -> lifecycleScope.launch { addWifiPeer(this@MainActivity, host, port) } }
        // A failing startDiscovery is only logged to the console; it does not fail the node start.
        runCatching { discovery.startDiscovery() }.onFailure { appendConsole("Wi-Fi Direct unavailable: ${it.message}") }
    }

    /** Once a second while the node runs: the network clock, the mining switches against the battery, the screen saver. */
    private suspend fun tick() {
        // The clock falls back in turn: positive network time, then a positive genesis epoch, then
        // refreshGenesisAnchor. If all of them give null, the clock keeps its last text.
        val seconds = fetchNetworkTimeSeconds(this).takeIf { it > 0L }
            ?: genesisEpochSecondsOrNull()?.takeIf { it > 0L } ?: refreshGenesisAnchor()
        if (seconds != null) {
            val date = Date(seconds * 1000L)
            binding.panelNode.tvNetworkClock.text = utc("HH:mm:ss").format(date)
            binding.panelNode.tvNetworkDate.text = utc("yyyy-MM-dd").format(date)
        }
        // Re-checked every second, so with charge-only on, unplugging pauses mining within about a
        // second.
        applyMiningSwitches()
        showScreenSaverText()
    }

    /**
     * Always formats in UTC with US formatting, whatever the device settings, and builds a new
     * formatter on every call.
     */
    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Mining runs when its switch is on and, with "only while charging", the battery is charging. */
    private fun applyMiningSwitches() {
        val node = binding.panelNode
        // Wanted when the switch is on and charge-only is off or the battery is charging. For
        // example, switch on, charge-only on and unplugged gives false.
        val on = node.switchMining.isChecked && (!node.switchChargeOnly.isChecked || isCharging())
        val service = nodeService ?: return
        // Only a change is passed on and logged, so the one-second tick does not flood the
        // console.
        if (service.miningEnabled != on) {
            service.setMiningEnabled(on)
            appendConsole(if (on) "Mining on" else "Mining paused")
        }
    }

    /** The battery state from the sticky ACTION_BATTERY_CHANGED intent: plugged in to any source. */
    private fun isCharging(): Boolean {
        // A null receiver with this sticky action returns the last battery broadcast without
        // subscribing. No broadcast counts as not charging.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    private fun showScreenSaverText() {
        val service = nodeService
        binding.tvScreenSaverMining.text = when {
            service == null -> "Node stopped"
            // The height is read back from the panel's text, so it shows whatever the last height
            // callback wrote.
            service.miningEnabled -> "Mining · #${binding.panelNode.tvBlockHeight.text}"
            else -> "Mining paused · #${binding.panelNode.tvBlockHeight.text}"
        }
    }

    /** Reset Network: confirmed through dialog_confirm, whose Yes unlocks after a countdown. */
    private fun confirmResetNetwork() {
        lifecycleScope.launch {
            val d = DialogConfirmBinding.inflate(layoutInflater)
            d.tvConfirmTitle.text = "Reset network"
            d.tvConfirmMessage.text = "The chain at #${resetNetworkHeight(this@MainActivity)} is replaced by a new genesis."
            val dialog = AlertDialog.Builder(this@MainActivity).setView(d.root).setCancelable(true).create()
            d.btnConfirmNo.setOnClickListener { dialog.dismiss() }
            // Yes starts disabled. ResetCountdownTick is handed the dialog, the starting count of
            // 3 and the Yes button, and is posted on a main-looper handler.
            d.btnConfirmYes.isEnabled = false
            d.btnConfirmYes.setOnClickListener { dialog.dismiss(); resetNetwork() }
            dialog.setMessage(getString(R.string.reset_network_countdown, 3))
            dialog.show()
            val handler = Handler(Looper.getMainLooper())
            handler.post(ResetCountdownTick(dialog, 3, this@MainActivity, d.btnConfirmYes, handler))
        }
    }

    private fun resetNetwork() {
        lifecycleScope.launch {
            val result = resetNetworkResult(this@MainActivity)
            val msg = when {
                // A null result means no node was running. A success shows the new genesis hash
                // cut to 12 characters.
                result == null -> "Start the node first"
                result.isSuccess -> "Network reset; new genesis ${result.getOrThrow().blockHash().take(12)}…"
                else -> "Reset refused: ${result.exceptionOrNull()?.message}"
            }
            appendConsole(msg)
            Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    private fun showBalance(balance: Long) {
        // The same text goes to the Node and Wallet panels, so the two balances never disagree.
        val text = "${SarmadAmount.format(balance)} SRMD"
        binding.panelNode.tvUserBalance.text = text
        binding.panelWallet.tvWalletBalance.text = text
    }

    private fun appendConsole(line: String) {
        val log = binding.panelNode.tvConsoleLog
        log.append(line + "\n")
        // The full-screen console copies the whole log after every line, so both views hold the
        // same text.
        binding.tvConsoleLogFullscreen.text = log.text
    }

    fun showStartProgressUi(percent: Int, current: Long, total: Long) {
        binding.panelNode.startProgressView.visibility = View.VISIBLE
        binding.panelNode.startProgressView.setProgress(percent, current, total)
    }

    /** Logs a newer release when the signed manifest names one; throws when it does not verify. */
    suspend fun checkSoftUpdateFromManifest() {
        // A manifest that does not verify throws out to the caller. A missing version becomes an
        // empty string before the comparison.
        val manifest = loadVerifiedManifest()
        val version = manifest.version.orEmpty()
        if (ReleaseVersion.isOutdated(BuildConfig.VERSION_NAME, version)) appendConsole("Update available: $version")
    }

    fun refreshInbox() {
        // Each refresh launches its own coroutine; with two quick refreshes, the one that finishes
        // last decides what is shown.
        lifecycleScope.launch { showInbox(refreshInboxPosts()) }
    }

    fun refreshBroadcastManageList() {
        lifecycleScope.launch { showBroadcastManageList(refreshBroadcastManageListPosts()) }
    }
}
