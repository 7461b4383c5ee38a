package com.dranotia.update

/**
 * Pure decision logic for whether a published update should be surfaced at all.
 */
object UpdatePolicy {
    /**
     * Show the update only when it is strictly newer than what's installed AND strictly newer than the
     * version the user snoozed:
     *  - same/older versionCode  → false (we already have it)
     *  - [snoozedVersionCode]    → false (user chose "Later" until the next release, which bumps it)
     */
    fun isActionable(info: UpdateInfo, currentVersionCode: Int, snoozedVersionCode: Int): Boolean =
        info.versionCode > currentVersionCode && info.versionCode > snoozedVersionCode
}
