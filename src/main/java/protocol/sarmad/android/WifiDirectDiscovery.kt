/*
 * Scans for Wi-Fi Direct peers and publishes each new peer list through devices. When this device
 * joins a group as a client, it passes the group owner's address and NodeService.P2P_PORT to
 * onWifiDirectPeerConnected. If the platform has no P2P service, manager and channel are null and
 * every call through them does nothing, including callbacks. startDiscovery both starts a scan and
 * registers the receiver, so it must run before any broadcasts are seen. stopDiscovery only
 * unregisters the receiver.
 */
package protocol.sarmad.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WifiDirectDiscovery(private val context: Context) {

    private val manager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager

    private val channel: WifiP2pManager.Channel? =
        manager?.initialize(context, context.mainLooper) { }

    private val intentFilter = IntentFilter().apply {
        addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
    }

    private val _devices = MutableStateFlow<List<WifiP2pDevice>>(emptyList())
    val devices: StateFlow<List<WifiP2pDevice>> = _devices

    var onWifiDirectPeerConnected: ((String, Int) -> Unit)? = null

    private val defaultP2pPort = NodeService.P2P_PORT

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    // Each peers-changed broadcast replaces the whole list; a null result empties
                    // it.
                    manager?.requestPeers(channel) { peers: WifiP2pDeviceList? ->
                        _devices.value = peers?.deviceList?.toList() ?: emptyList()
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    // A group client reports the group owner's address; the owner itself reports
                    // nothing, since that address is its own. It can fire once per connection
                    // broadcast, so more than once per group.
                    manager?.requestConnectionInfo(channel) { info ->
                        if (info != null && !info.isGroupOwner && info.groupOwnerAddress != null) {
                            // groupOwnerAddress was null-checked above, and hostAddress can still
                            // be null, so both checks are needed.
                            val hostAddress = info.groupOwnerAddress!!.hostAddress
                            if (hostAddress != null) {
                                onWifiDirectPeerConnected?.invoke(hostAddress, defaultP2pPort)
                            }
                        }
                    }
                }
            }
        }
    }

    fun startDiscovery() {
        manager?.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            // Discovery failures are ignored, so devices keeps its previous list.
            override fun onSuccess() {}
            override fun onFailure(reason: Int) {}
        })
        // Calling this twice registers the same receiver twice.
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    }

    fun stopDiscovery() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // swallowing it makes repeated or early calls harmless.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {}
    }

    fun connect(device: WifiP2pDevice, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
        }
        // Only the device address is set; the failure reason code is not passed on to onFailure.
        manager?.connect(channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                onSuccess.invoke()
            }
            override fun onFailure(reason: Int) {
                onFailure.invoke()
            }
        })
    }
}
