/*
 * Hands a Wi-Fi Direct peer's address and port to the node service, and does nothing when no
 * service exists.
 */
package protocol.sarmad.android

suspend fun addWifiPeer(activity: MainActivity, address: String, port: Int) {
    val svc = activity.nodeService ?: return
    svc.addWifiDirectPeer(address, port)
}
