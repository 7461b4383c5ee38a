package com.dranotia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dranotia.ui.PathSeries
import com.dranotia.ui.ScanState
import com.dranotia.ui.TunnelState
import com.dranotia.ui.TunnelTopBarActions
import com.dranotia.ui.formatBytes
import com.dranotia.ui.label
import com.dranotia.update.UpdateState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One colour per [PathSeries.colorIndex], repeating past the last. */
private val SERIES_COLORS = listOf(Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00))

private fun seriesColor(index: Int) = SERIES_COLORS[index % SERIES_COLORS.size]

/**
 * The window: the setup screen while nothing is provisioned (or after Rescan), else the tunnel
 * screen, with the update banner above both.
 */
@Composable
fun DesktopApp(tunnel: DesktopTunnelViewModel, provision: ProvisionViewModel, scope: CoroutineScope) {
    val provisionStatus by tunnel.provision.collectAsState()
    var rescanning by remember { mutableStateOf(false) }
    val showSetup = {
        provision.reset()
        rescanning = true
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column {
                UpdateBanner(tunnel)
                if (rescanning || provisionStatus?.provisioned == false) {
                    SetupScreen(provision) {
                        rescanning = false
                        tunnel.refreshProvision()
                    }
                } else {
                    TunnelScreen(tunnel, scope, onRescan = showSetup, onDeprovisioned = showSetup)
                }
            }
        }
    }
}

@Composable
private fun UpdateBanner(tunnel: DesktopTunnelViewModel) {
    val update by tunnel.updateState.collectAsState()
    when (val u = update) {
        is UpdateState.Available -> Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Update ${u.info.versionName} is available", style = MaterialTheme.typography.titleSmall)
                Text(u.info.releaseNotes)
            }
            Button(onClick = tunnel::onUpdateClicked) { Text("Update") }
            OutlinedButton(onClick = tunnel::onUpdateDismissed) { Text("Later") }
        }
        is UpdateState.Downloading -> Text("Downloading update… ${u.pct}%", Modifier.padding(8.dp))
        is UpdateState.Failed -> Text(u.reason, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        else -> {}
    }
}

@Composable
private fun SetupScreen(provision: ProvisionViewModel, onDone: () -> Unit) {
    val state by provision.state.collectAsState()
    var code by remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Set up this device", style = MaterialTheme.typography.headlineSmall)
        when (val s = state) {
            is ScanState.Scanning -> {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Setup code (lt-provision://v1/… or lt2:…)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(onClick = { provision.onDecoded(code) }, enabled = code.isNotBlank()) { Text("Use setup code") }
            }
            is ScanState.Confirm -> {
                Text("Device ID: ${s.prov.id}")
                Text("Subject: ${s.prov.sub}")
                Text("Expires: ${Instant.ofEpochSecond(s.prov.expEpoch)}")
                for (spoke in s.prov.spokes) {
                    Text("Spoke ${spoke.name}", style = MaterialTheme.typography.titleSmall)
                    spoke.masque?.let { Text("  masque ${it.server}") }
                    spoke.vless?.let { Text("  vless ${it.server}") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { provision.confirm(onDone) }) { Text("Confirm") }
                    OutlinedButton(onClick = provision::cancel) { Text("Cancel") }
                }
            }
            is ScanState.Error -> {
                Text(s.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = provision::retry) { Text("Retry") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TunnelScreen(
    tunnel: DesktopTunnelViewModel,
    scope: CoroutineScope,
    onRescan: () -> Unit,
    onDeprovisioned: () -> Unit,
) {
    val state by tunnel.state.collectAsState()
    val history by tunnel.rttHistory.collectAsState()
    val version by tunnel.daemonVersion.collectAsState()
    val menuOpen = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val confirmDeprovision = remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    val actions = TunnelTopBarActions(
        connected = state is TunnelState.Connected,
        onDisconnect = tunnel::disconnect,
        onRescan = onRescan,
        extraMenuItems = { dismiss ->
            var autostart by remember { mutableStateOf(Autostart.isEnabled()) }
            DropdownMenuItem(
                text = { Text("Check for updates") },
                onClick = {
                    dismiss()
                    tunnel.checkForUpdate()
                },
            )
            DropdownMenuItem(
                text = { Text("Start with Windows") },
                leadingIcon = { Checkbox(checked = autostart, onCheckedChange = null) },
                onClick = {
                    dismiss()
                    Autostart.set(!autostart)
                    autostart = Autostart.isEnabled()
                },
            )
        },
        menuOpen = menuOpen,
        showInfo = showInfo,
        confirmDeprovision = confirmDeprovision,
    )
    Scaffold(topBar = { TopAppBar(title = { Text("DranoTia") }, actions = { actions(this) }) }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(state.label(), style = MaterialTheme.typography.headlineSmall)
            (state as? TunnelState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
            val connected = state as? TunnelState.Connected
            if (connected != null) {
                Button(onClick = tunnel::disconnect) { Text("Disconnect") }
                with(connected.status) { Text("Mode: $mode · Flows: $flowCount · Active path: $activePath") }
                connected.paths.forEachIndexed { i, p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.name, Modifier.weight(1f), color = seriesColor(i))
                        Text(
                            "${p.spoke} ${p.protocol} ${p.state} · rtt ${"%.1f".format(p.rttMs)} ±${"%.1f".format(p.jitterMs)} ms" +
                                " · ↑${formatBytes(p.bytesTx)} ↓${formatBytes(p.bytesRx)} · ${p.flows} flows" +
                                if (p.active) " · active" else "",
                            Modifier.weight(3f),
                        )
                        Text("Cordoned", Modifier.padding(horizontal = 8.dp))
                        Switch(checked = p.cordoned, onCheckedChange = { tunnel.toggleCordoned(p) })
                    }
                }
                RttChart(history)
            } else {
                Button(onClick = tunnel::connect, enabled = state !is TunnelState.Connecting) { Text("Connect") }
            }
            Text("Daemon version: ${version.ifEmpty { "unknown" }}")
        }
    }
    if (showInfo.value) {
        val info = tunnel.provisioningInfo()
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("OK") } },
            title = { Text("Info") },
            text = {
                Text(
                    if (info == null) {
                        "Not provisioned"
                    } else {
                        "Subject: ${info.sub}\nDevice ID: ${info.deviceId}\nCertificate expires: ${info.certExpiry}"
                    },
                )
            },
        )
    }
    if (confirmDeprovision.value) {
        AlertDialog(
            onDismissRequest = { confirmDeprovision.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDeprovision.value = false
                        scope.launch {
                            try {
                                tunnel.deprovision()
                                onDeprovisioned()
                            } catch (e: Exception) {
                                failure = "Couldn't deprovision: ${e.message}"
                            }
                        }
                    },
                ) { Text("Deprovision") }
            },
            dismissButton = { TextButton(onClick = { confirmDeprovision.value = false }) { Text("Cancel") } },
            title = { Text("Deprovision this device?") },
            text = { Text("The setup is removed from the daemon and the tunnel stops.") },
        )
    }
    failure?.let { message ->
        AlertDialog(
            onDismissRequest = { failure = null },
            confirmButton = { TextButton(onClick = { failure = null }) { Text("OK") } },
            text = { Text(message) },
        )
    }
}

/** Each path's RTT history as a line, scaled to the largest sample shown. */
@Composable
private fun RttChart(history: List<PathSeries>) {
    Canvas(Modifier.fillMaxWidth().height(160.dp)) {
        val max = history.flatMap { it.rttMs }.maxOrNull()?.takeIf { it > 0f } ?: return@Canvas
        for (series in history) {
            val step = size.width / (series.rttMs.size - 1).coerceAtLeast(1)
            val path = Path()
            series.rttMs.forEachIndexed { i, rtt ->
                val point = Offset(i * step, size.height * (1f - rtt / max))
                if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            drawPath(path, seriesColor(series.colorIndex), style = Stroke(width = 2f))
        }
    }
}
