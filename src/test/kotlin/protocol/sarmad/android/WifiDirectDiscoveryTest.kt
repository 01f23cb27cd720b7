/*
 * Checks that a connection-changed broadcast makes WifiDirectDiscovery report the group owner's
 * address only when this device is a client in the group. Each pass sets the connection info that
 * the shadow WifiP2pManager returns for the discovery's private channel and then fires its
 * receiver. Every reported host is collected for a single check at the end.
 */
package protocol.sarmad.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiDirectDiscoveryTest {

    @Test
    fun onlyAGroupClientReportsTheOwnersAddress() {
        val context = RuntimeEnvironment.getApplication()
        val discovery = WifiDirectDiscovery(context)
        val reported = mutableListOf<String>()
        discovery.onWifiDirectPeerConnected = { host, _ -> reported.add(host) }
        // Robolectric's channel cannot start a peer discovery, so the broadcast goes straight to
        // the discovery's receiver.
        fun <T> field(name: String): T = WifiDirectDiscovery::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(discovery) as T
        val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        val channel = field<WifiP2pManager.Channel>("channel")
        // The owner pass runs first and the client pass second, both with the same address. A
        // single entry at the end therefore shows that the owner pass reported nothing.
        for (owner in listOf(true, false)) {
            shadowOf(manager).setConnectionInfo(channel, WifiP2pInfo().apply {
                groupFormed = true
                isGroupOwner = owner
                groupOwnerAddress = InetAddress.getByName("192.168.49.1")
            })
            field<BroadcastReceiver>("receiver").onReceive(context, Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            // Runs whatever is queued on the main looper before the next pass replaces the
            // connection info, so each pass is answered with its own info.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("192.168.49.1"), reported)
    }
}
