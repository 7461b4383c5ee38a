/*
 * Holds one parsed update manifest and builds it from JSON text through the `parseJsonObject`
 * helpers. `parse` reads the required version code, accepts either the apk or the installer key
 * names for the download link and its hash, and fills each remaining field with a default when it
 * is absent. `UpdateChecker.fetch` uses the result and `UpdatePolicy` compares its codes.
 */
package com.dranotia.update

import com.dranotia.util.getInt
import com.dranotia.util.getString
import com.dranotia.util.optBoolean
import com.dranotia.util.optInt
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject

/**
 * Parsed `update.json`. Every optional field has a default.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val minSupportedVersionCode: Int,
    /** Explicit mandatory flag from the publisher. */
    val mandatory: Boolean,
    val releaseNotes: String,
) {
    companion object {
        /**
         * Parse `update.json`, accepting either `apkUrl`/`apkSha256` or
         * `installerUrl`/`installerSha256`.
         *
         * Example:
         * ```json
         * {
         *   "versionCode": 17,
         *   "versionName": "1.4.9",
         *   "installerUrl": "https://...",
         *   "installerSha256": "hex",
         *   "minSupportedVersionCode": 15,
         *   "mandatory": false,
         *   "releaseNotes": "..."
         * }
         * ```
         */
        fun parse(json: String): UpdateInfo {
            val o = parseJsonObject(json)
            // When `optString` yields an empty `apkUrl`, `installerUrl` is used instead.
            val apkUrl = o.optString("apkUrl").ifEmpty { o.getString("installerUrl") }
            // The hash falls back the same way but defaults to empty, and `Sha256.matches` treats
            // an empty expected hash as a failed check.
            val apkSha256 = o.optString("apkSha256").ifEmpty { o.optString("installerSha256", "") }
            // `versionCode` is read with `getInt` and has no default; every other field here does.
            return UpdateInfo(
                versionCode = o.getInt("versionCode"),
                versionName = o.optString("versionName", ""),
                apkUrl = apkUrl,
                apkSha256 = apkSha256,
                minSupportedVersionCode = o.optInt("minSupportedVersionCode", 0),
                mandatory = o.optBoolean("mandatory", false),
                releaseNotes = o.optString("releaseNotes", ""),
            )
        }
    }
}
