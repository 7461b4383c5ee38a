/*
 * Tests the desktop update flow against a loopback HTTP server that serves a JSON manifest and
 * fixed installer bytes. Each test registers a manifest with serveManifest, then builds a fresh
 * gateway at a given current version code, runs actions on it and waits for its launched
 * coroutines before reading the final state. The persisted snooze preference and the jpackage
 * version property are cleared before and after every test so no result leaks into the next.
 * Manifest parsing, the actionability policy, SHA-256 matching and version-code derivation are
 * checked directly.
 */
package com.dranotia.update

import com.dranotia.desktop.update.DesktopUpdateGateway
import com.dranotia.eventually
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class UpdatesTest {
    private val installer = "installer bytes".toByteArray()
    /**
     * Port 0 lets the OS pick a free port; JUnit builds a new instance per test method, so each
     * test gets its own server, stopped in stopServer.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/installer.exe") { ex ->
            ex.sendResponseHeaders(200, installer.size.toLong())
            ex.responseBody.use { it.write(installer) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The snooze is stored in user Preferences, which outlive the test process, hence the cleanup
     * in clean.
     */
    private val snoozePrefs = Preferences.userRoot().node("com/dranotia/update")

    private fun serveManifest(json: String) = server.createContext("/update.json") { ex ->
        val bytes = json.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Runs [block] on a gateway at [current] and waits for what it launched. */
    private fun gateway(current: Int, block: DesktopUpdateGateway.() -> Unit): UpdateState {
        val scope = CoroutineScope(Job())
        val gateway = DesktopUpdateGateway(scope, current, "$base/update.json")
        gateway.block()
        // Joining the scope's children makes the returned state reflect finished background work
        // rather than a mid-flight value.
        runBlocking { scope.coroutineContext.job.children.toList().joinAll() }
        return gateway.state.value
    }

    private fun DesktopUpdateGateway.checkAndWait() = apply {
        checkInBackground()
        // checkInBackground is asynchronous, so snoozeCurrent and startUpdate need the Available
        // state to be reached first.
        eventually { state.value is UpdateState.Available }
    }

    @Before
    @After
    fun clean() {
        snoozePrefs.remove("snoozedVersionCode")
        System.clearProperty("jpackage.app-version")
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun checkOffersOnlyANewerUnsnoozedVersion() {
        serveManifest("""{"versionCode":10001,"versionName":"1.0.1","installerUrl":"$base/installer.exe","installerSha256":"00"}""")
        val available = gateway(10000) { checkInBackground() } as UpdateState.Available
        assertEquals("1.0.1", available.info.versionName)
        // An equal version code (10001 against 10001) is not offered.
        assertEquals(UpdateState.Idle, gateway(10001) { checkInBackground() })
        // "Later" hides this version from later checks too.
        assertEquals(UpdateState.Idle, gateway(10000) { checkAndWait().snoozeCurrent() })
        // A new gateway still sees the snooze because it is read back from Preferences.
        assertEquals(UpdateState.Idle, gateway(10000) { checkInBackground() })
    }

    @Test
    fun aDownloadThatFailsVerificationIsNotLaunched() {
        serveManifest("""{"versionCode":2,"installerUrl":"$base/installer.exe","installerSha256":"${"0".repeat(64)}"}""")
        // The manifest's declared digest differs from the served bytes' digest, so the download
        // ends in Failed.
        val state = gateway(1) { checkAndWait().startUpdate() }
        assertEquals(UpdateState.Failed("Downloaded update failed verification"), state)
    }

    @Test
    fun manifestAndVersionRules() {
        val info = UpdateInfo.parse("""{"versionCode":7,"installerUrl":"u","installerSha256":"h","apkUrl":""}""")
        assertEquals(UpdateInfo(7, "", "u", "h", 0, false, ""), info)
        assertEquals("a", UpdateInfo.parse("""{"versionCode":7,"apkUrl":"a","installerUrl":"u"}""").apkUrl)
        // Code 7 is above both current 6 and snoozed 6; a current of 7 or a snooze of 7 makes it
        // not actionable.
        assertTrue(UpdatePolicy.isActionable(info, 6, 6))
        assertFalse(UpdatePolicy.isActionable(info, 7, 0))
        assertFalse(UpdatePolicy.isActionable(info, 0, 7))

        val file = File.createTempFile("sha", ".bin").apply { writeText("abc"); deleteOnExit() }
        // This is the SHA-256 of "abc"; upper-case hex is accepted, while an empty digest never
        // matches.
        assertTrue(Sha256.matches(file, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"))
        assertFalse(Sha256.matches(file, ""))

        System.setProperty("jpackage.app-version", "1.2.34")
        // Here "1.2.34" gives 1·10000 + 2·100 + 34 = 10234.
        assertEquals(10234, DesktopUpdateGateway.versionCode())
    }
}
