package com.dranotia.update

import kotlinx.coroutines.flow.StateFlow

interface UpdateGateway {
    /**
     * Current phase of the update flow; UpdateState lists the phases.
     */
    val state: StateFlow<UpdateState>
    /** Best-effort background check for a published update. */
    fun checkInBackground()
    /** Download the advertised APK and launch the system installer. */
    fun startUpdate()
    fun snoozeCurrent()
}
