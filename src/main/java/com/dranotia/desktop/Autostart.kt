package com.dranotia.desktop

import java.util.prefs.Preferences

/**
 * Автозапуск Lesha Tunnel вместе с Windows — через per-user ключ
 * HKCU\...\Run, без прав администратора. Только Windows;
 * на других ОС методы no-op / false. При ошибке запроса к реестру
 * возвращаем false. Один раз (флаг в Preferences) включаем автозапуск
 * по умолчанию.
 */
object Autostart {
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val VALUE_NAME = "DranoTia"
    private const val KEY_INITIALIZED = "autostartInitialized"
    private val prefs = Preferences.userRoot().node("com/dranotia/desktop")

    /** По умолчанию включить автозапуск один раз; дальше уважаем выбор пользователя. */
    fun ensureDefault() {
        if (!isWindows()) return
        // The flag is stored even if set(true) did nothing (no native launcher, or reg failed), so
        // the default is tried only once and a later user choice is never overwritten.
        if (!prefs.getBoolean(KEY_INITIALIZED, false)) {
            set(true)
            prefs.putBoolean(KEY_INITIALIZED, true)
        }
    }

    fun isEnabled(): Boolean {
        if (!isWindows()) return false
        return runCatching {
            // reg query exits with 0 only when the value exists.
            ProcessBuilder("reg", "query", RUN_KEY, "/v", VALUE_NAME)
                .redirectErrorStream(true).start().waitFor() == 0
        }.getOrDefault(false)
    }

    fun set(enabled: Boolean) {
        if (!isWindows()) return
        runCatching {
            if (enabled) {
                val exe = launcherPath() ?: return
                ProcessBuilder(
                    "reg", "add", RUN_KEY, "/v", VALUE_NAME,
                    "/t", "REG_SZ", "/d", "\"$exe\"", "/f",
                ).start().waitFor()
            } else {
                ProcessBuilder(
                    "reg", "delete", RUN_KEY, "/v", VALUE_NAME, "/f",
                ).start().waitFor()
            }
        }
    }

    /** Путь к нативному лаунчеру (не java.exe) текущего процесса. */
    private fun launcherPath(): String? {
        val cmd = ProcessHandle.current().info().command().orElse(null) ?: return null
        // When run through java.exe or javaw.exe there is no launcher to register, so enabling is
        // skipped.
        if (cmd.endsWith("java.exe") || cmd.endsWith("javaw.exe")) return null // dev java
        return cmd
    }

    private fun isWindows() = System.getProperty("os.name").lowercase().contains("win")
}
