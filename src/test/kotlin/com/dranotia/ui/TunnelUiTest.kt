package com.dranotia.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dranotia.FakeTransport
import com.dranotia.desktop.DaemonClient
import com.dranotia.desktop.DesktopTelemetry
import com.dranotia.eventually
import com.dranotia.telemetry.Telemetry
import com.dranotia.util.optInt
import com.dranotia.util.optJsonObject
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class TunnelUiTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun menuRescanDisconnectsFirstAndDeprovisionOnlyAsks() {
        val calls = mutableListOf<String>()
        val menuOpen = mutableStateOf(false)
        val showInfo = mutableStateOf(false)
        val confirmDeprovision = mutableStateOf(false)
        compose.setContent {
            Row {
                TunnelTopBarActions(
                    connected = true,
                    onDisconnect = { calls += "disconnect" },
                    onRescan = { calls += "rescan" },
                    extraMenuItems = {},
                    menuOpen = menuOpen,
                    showInfo = showInfo,
                    confirmDeprovision = confirmDeprovision,
                )(this)
            }
        }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Rescan").performClick()
        assertEquals(listOf("disconnect", "rescan"), calls)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Deprovision").performClick()
        compose.waitForIdle()
        assertTrue(confirmDeprovision.value)
        assertFalse(showInfo.value || menuOpen.value)
        assertEquals(2, calls.size)
    }

    @Test
    fun stateTransitionsReachTheDaemonOnlyOnALabelChange() {
        val transport = FakeTransport("HTTP/1.1 200 OK\r\n\r\n")
        val scope = CoroutineScope(Dispatchers.Default)
        DesktopTelemetry.install(DaemonClient(transport), scope)
        try {
            // Connected first, so that the Error below is a change whatever an earlier test left.
            TunnelStatus.update(TunnelState.Connected())
            TunnelStatus.update(TunnelState.Error("first"))
            TunnelStatus.update(TunnelState.Error("second"))
            TunnelStatus.update(TunnelState.Disconnected)
            TunnelStatus.update(TunnelState.Disconnected)
            TunnelStatus.update(TunnelState.Connecting, "user", "user_requested")
            val events = {
                transport.requests.toList().map { parseJsonObject(it.substringAfter("\r\n\r\n")) }
                    .filter { it.optString("event") == "app.state_transition" }
                    .map { it.optJsonObject("fields")!! }
                    .map { listOf(it.optString("from"), it.optString("to"), it.optInt("from_repushes")) }
                    .toSet()
            }
            eventually { listOf("Disconnected", "Connecting", 1) in events() }
            assertTrue(events().toString(), listOf("Error", "Disconnected", 1) in events())
            assertTrue(events().none { it[0] == it[1] })
        } finally {
            Telemetry.sink = null
            scope.cancel()
        }
    }

    @Test
    fun rttHistoryAndByteFormatting() {
        fun path(name: String, rtt: Double) = PathInfo(name, "", "", "", "", false, rtt, 0.0, 0, 0, 0, false, 0, 0, 0, 0)
        val history = RttHistory(capacity = 2)
        history.record(listOf(path("a", 1.0), path("b", 5.0)))
        history.record(listOf(path("b", 6.0)))
        val series = history.record(listOf(path("b", 7.0), path("a", 2.0)))
        assertEquals(listOf(PathSeries("b", 0, listOf(6f, 7f)), PathSeries("a", 1, listOf(2f))), series)

        Locale.setDefault(Locale.ROOT)
        assertEquals(
            listOf("1023B", "1.0KB", "1024.0KB", "1.0MB", "1.5GB"),
            listOf(1023L, 1024L, 1_048_575L, 1_048_576L, 1_610_612_736L).map(::formatBytes),
        )
    }
}
