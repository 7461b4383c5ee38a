/*
 * Checks an update manifest in the background and publishes the result as a StateFlow of
 * UpdateState. A check moves the state to Available only when UpdatePolicy accepts the manifest
 * against the running version code and the snoozed version kept in user preferences. startUpdate
 * and snoozeCurrent act only from Available. The first moves through Downloading to ReadyToInstall
 * or Failed, and the second records the snooze and returns to Idle.
 */
package com.dranotia.desktop.update

import com.dranotia.update.Sha256
import com.dranotia.update.UpdateChecker
import com.dranotia.update.UpdateGateway
import com.dranotia.update.UpdateInfo
import com.dranotia.update.UpdatePolicy
import com.dranotia.update.UpdateState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.prefs.Preferences
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DesktopUpdateGateway(
    private val scope: CoroutineScope,
    private val currentVersionCode: Int = versionCode(),
    private val manifestUrl: String = MANIFEST_URL,
) : UpdateGateway {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    override val state: StateFlow<UpdateState> = _state

    // user-scoped preference node
    private val prefs: Preferences =
        Preferences.userRoot().node("com/dranotia/update")

    override fun checkInBackground() {
        scope.launch(Dispatchers.IO) {
            // A null fetch ends the check and leaves the state unchanged.
            val info = UpdateChecker(manifestUrl).fetch() ?: return@launch
            // Reads 0 when nothing has been snoozed yet.
            val snoozed = prefs.getInt(KEY_SNOOZED, 0)
            if (UpdatePolicy.isActionable(info, currentVersionCode, snoozed)) {
                _state.value = UpdateState.Available(info)
            }
        }
    }

    override fun startUpdate() {
        // Only acts on an Available state; otherwise a silent no-op.
        val info = (_state.value as? UpdateState.Available)?.info ?: return
        // A second call during a download returns early, because the state is no longer Available.
        scope.launch(Dispatchers.IO) {
            try {
                _state.value = UpdateState.Downloading(0)
                val exe = download(info)
                // The file is removed before failure is reported, so an unverified installer is
                // never launched.
                if (!Sha256.matches(exe, info.apkSha256)) {
                    exe.delete()
                    _state.value = UpdateState.Failed("Downloaded update failed verification")
                    return@launch
                }
                _state.value = UpdateState.ReadyToInstall(exe, info)
                // hand off to the installer, then exit
                ProcessBuilder(exe.absolutePath, "/SILENT").start()
                exitProcess(0)
            } catch (e: Exception) {
                // This handles download, hash and launch errors alike, and a null message falls
                // back to generic text.
                _state.value = UpdateState.Failed("Update failed: ${e.message ?: "download error"}")
            }
        }
    }

    override fun snoozeCurrent() {
        val info = (_state.value as? UpdateState.Available)?.info ?: return
        // This is stored so that later checks pass this version to UpdatePolicy as the snoozed
        // one.
        prefs.putInt(KEY_SNOOZED, info.versionCode)
        _state.value = UpdateState.Idle
    }

    /** Streams the installer to a temp .exe, reporting percent complete. */
    private fun download(info: UpdateInfo): File {
        val dest = File.createTempFile("lesha-tunnel-update-", ".exe")
        val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        try {
            // This is -1 when the server sends no length.
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        // With no known length, progress stays at the initial 0. With 65,536 bytes
                        // in total and 32,768 read, this reports 50.
                        if (total > 0) {
                            _state.value = UpdateState.Downloading(((read * 100) / total).toInt())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed or cut-off download leaves no partial installer behind.
            dest.delete()
            // The error is rethrown so startUpdate reports Failed.
            throw e
        } finally {
            conn.disconnect()
        }
        return dest
    }

    companion object {
        /** Default update manifest URL. */
        const val MANIFEST_URL = "https://dl.updates.example/windows/update.json"
        private const val KEY_SNOOZED = "snoozedVersionCode"

        /**
         * Integer versionCode for whole-number comparison.
         * `jpackage.app-version` is read as `major.minor.patch` (e.g. 1.0.12).
         */
        fun versionCode(): Int {
            val version = System.getProperty("jpackage.app-version") ?: "0.0.0"
            // Non-numeric parts count as 0, so 1.2.beta gives 1, 2 and 0.
            val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
            val major = parts.getOrNull(0) ?: 0
            val minor = parts.getOrNull(1) ?: 0
            val patch = parts.getOrNull(2) ?: 0
            // For 1.0.12 this gives 1*10000 + 0*100 + 12 = 10012, and a missing property gives 0.
            return major * 10_000 + minor * 100 + patch
        }
    }
}
