package protocol.sarmad.android

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import protocol.sarmad.android.databinding.ActivityMainBinding
import protocol.sarmad.android.databinding.DialogSyncModeBinding
import protocol.sarmad.core.SarmadAmount
import protocol.sarmad.wallet.Wallet

/** The wallet saved by onboarding, its node and the eight panels switched by [TabLayout]. */
class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var wallet: Wallet
    var nodeService: NodeService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val storage = WalletStorage(filesDir.resolve("blockchain"), this)
        val seed = storage.getSeed()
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
        node.btnStopNode.isEnabled = false
        binding.tvNodeStatus.text = "Stopped"
    }

    override fun onDestroy() {
        nodeService?.stop()
        super.onDestroy()
    }

    private fun setupTabs() {
        val panels = listOf(
            "Node" to binding.panelNode.root, "Wallet" to binding.panelWallet.root,
            "History" to binding.panelHistory.root, "Rewards" to binding.panelRewards.root,
            "Referral" to binding.panelReferral.root, "Broadcast" to binding.panelBroadcast.root,
            "Inbox" to binding.panelInbox.root, "Network" to binding.panelNetwork.root,
        )
        for ((name, _) in panels) binding.tabLayout.addTab(binding.tabLayout.newTab().setText(name))
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                panels.forEachIndexed { i, (_, v) -> v.visibility = if (i == tab.position) View.VISIBLE else View.GONE }
                if (panels[tab.position].first == "Inbox") refreshInbox()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
    }

    private fun askSyncMode() {
        val d = DialogSyncModeBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(d.root).setCancelable(true).create()
        d.btnSyncFast.setOnClickListener { dialog.dismiss(); startNode("snapshot") }
        d.btnSyncFull.setOnClickListener { dialog.dismiss(); startNode("full") }
        d.btnSyncCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun startNode(syncMode: String) {
        val node = binding.panelNode
        node.btnStartNode.isEnabled = false
        binding.tvNodeStatus.text = "Starting ($syncMode)"
        val service = NodeService(filesDir.resolve("blockchain"), wallet).also { nodeService = it }
        service.onLog = { line -> runOnUiThread { appendConsole(line) } }
        service.onHeightUpdate = { h -> runOnUiThread { node.tvBlockHeight.text = h.toString() } }
        service.onBalanceUpdate = { b -> runOnUiThread { showBalance(b) } }
        lifecycleScope.launch {
            val result = startNodeService(service, wallet.getPublicKeyHex(), syncMode)
            if (result.isSuccess) {
                binding.tvNodeStatus.text = "Running"
                node.btnStopNode.isEnabled = true
                node.tvBlockHeight.text = service.getBlockHeight().toString()
                startService(Intent(this@MainActivity, NodeForegroundService::class.java))
                checkSoftUpdateOnNodeStart()
            } else {
                nodeService = null
                service.stop()
                val msg = result.exceptionOrNull()?.message ?: "Node failed to start"
                binding.tvNodeStatus.text = "Error: $msg"
                node.btnStartNode.isEnabled = true
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun stopNode() {
        nodeService?.stop()
        nodeService = null
        stopService(Intent(this, NodeForegroundService::class.java))
        binding.tvNodeStatus.text = "Stopped"
        binding.panelNode.btnStartNode.isEnabled = true
        binding.panelNode.btnStopNode.isEnabled = false
    }

    private fun showBalance(balance: Long) {
        val text = "${SarmadAmount.format(balance)} SRMD"
        binding.panelNode.tvUserBalance.text = text
        binding.panelWallet.tvWalletBalance.text = text
    }

    private fun appendConsole(line: String) {
        val log = binding.panelNode.tvConsoleLog
        log.append(line + "\n")
        binding.tvConsoleLogFullscreen.text = log.text
    }

    fun showStartProgressUi(percent: Int, current: Long, total: Long) {
        binding.panelNode.startProgressView.visibility = View.VISIBLE
        binding.panelNode.startProgressView.setProgress(percent, current, total)
    }

    /** Logs a newer release when the signed manifest names one; throws when it does not verify. */
    suspend fun checkSoftUpdateFromManifest() {
        val manifest = loadVerifiedManifest()
        val version = manifest.version.orEmpty()
        if (ReleaseVersion.isOutdated(BuildConfig.VERSION_NAME, version)) appendConsole("Update available: $version")
    }

    fun refreshInbox() {
        lifecycleScope.launch { showInbox(refreshInboxPosts()) }
    }

    fun refreshBroadcastManageList() {
        lifecycleScope.launch { showBroadcastManageList(refreshBroadcastManageListPosts()) }
    }
}
