package com.dranotia.desktop

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dranotia.desktop.update.DesktopUpdateGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Starts the desktop client. `-Ddaemon.address=host:port` talks to the daemon over TCP instead of
 * the named pipe; `-Dupdate.manifestUrl=...` points the update check at another manifest.
 */
fun main() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val address = System.getProperty("daemon.address")
    val client = if (address == null) {
        DaemonClient()
    } else {
        DaemonClient(TcpTransport(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()))
    }
    val updates = DesktopUpdateGateway(
        scope,
        manifestUrl = System.getProperty("update.manifestUrl") ?: DesktopUpdateGateway.MANIFEST_URL,
    )
    DesktopTelemetry.install(client, scope)
    Autostart.ensureDefault()
    val tunnel = DesktopTunnelViewModel(client, scope, updates)
    val provision = ProvisionViewModel(client, scope)
    application {
        Window(onCloseRequest = ::exitApplication, title = "DranoTia") {
            DesktopApp(tunnel, provision, scope)
        }
    }
}
