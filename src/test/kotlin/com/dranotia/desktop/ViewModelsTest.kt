package com.dranotia.desktop

import com.dranotia.FakeTransport
import com.dranotia.SetupCodes
import com.dranotia.desktop.update.DesktopUpdateGateway
import com.dranotia.eventually
import com.dranotia.provision.ProvisionError
import com.dranotia.stubs.DaemonStandIn
import com.dranotia.ui.ScanState
import com.dranotia.ui.TunnelState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewModelsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val daemon = DaemonStandIn().apply { start() }
    private val client = DaemonClient(TcpTransport("127.0.0.1", daemon.port))

    @After
    fun tearDown() {
        scope.cancel()
        daemon.stop()
    }

    private fun tunnelViewModel() =
        DesktopTunnelViewModel(client, scope, DesktopUpdateGateway(scope, manifestUrl = "http://127.0.0.1:1/update.json"))

    private fun <T> awaitState(vm: DesktopTunnelViewModel, predicate: (TunnelState) -> Boolean, action: () -> T): TunnelState =
        runBlocking {
            val seen = async { vm.state.first(predicate) }
            action()
            withTimeout(5_000) { seen.await() }
        }

    @Test
    fun tunnelConnectsShowsPathsDisconnectsAndDeprovisions() {
        runBlocking { client.provision(SetupCodes.v1()) }
        val vm = tunnelViewModel()
        val connected = awaitState(vm, { it is TunnelState.Connected }) { vm.connect() } as TunnelState.Connected
        assertEquals(listOf("eu-masque", "eu-vless"), connected.paths.map { it.name })
        eventually { vm.rttHistory.value.map { it.name } == listOf("eu-masque", "eu-vless") }
        assertEquals(DaemonStandIn.VERSION, vm.daemonVersion.value)

        awaitState(vm, { it == TunnelState.Disconnected }) { vm.disconnect() }
        eventually { vm.provisioningInfo() != null }
        assertEquals("dev-1", vm.provisioningInfo()!!.deviceId)
        runBlocking { vm.deprovision() }
        assertNull(vm.provisioningInfo())
        assertEquals(ProvisionStatus(false), runBlocking { client.provisionStatus() })
    }

    @Test
    fun connectShowsTheDaemonsRefusal() {
        val vm = tunnelViewModel()
        val error = awaitState(vm, { it is TunnelState.Error }) { vm.connect() }
        assertEquals(TunnelState.Error("Nothing is provisioned yet"), error)
    }

    @Test
    fun provisionConfirmHandsTheCodeToTheDaemon() {
        val vm = ProvisionViewModel(client, scope)
        val code = SetupCodes.v2()
        vm.onDecoded(code)
        assertEquals("dev-1", (vm.state.value as ScanState.Confirm).prov.id)
        val done = CountDownLatch(1)
        vm.confirm { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals("alice", runBlocking { client.provisionStatus() }.sub)
    }

    @Test
    fun provisionErrorsShowTheirMessages() {
        val transport = FakeTransport("HTTP/1.1 400 Bad Request\r\n\r\n{\"error\":\"expired\"}")
        val vm = ProvisionViewModel(DaemonClient(transport), scope)
        val code = SetupCodes.v1()
        vm.onDecoded(code)
        vm.confirm { error("not saved") }
        eventually { vm.state.value is ScanState.Error }
        assertEquals(ScanState.Error(ProvisionError.EXPIRED.userMessage), vm.state.value)
        assertTrue(transport.requests.single().endsWith("{\"payload\":\"$code\"}"))

        vm.retry()
        vm.onDecoded("not a setup code")
        assertEquals(ScanState.Error(ProvisionError.NOT_LESHA.userMessage), vm.state.value)
    }
}
