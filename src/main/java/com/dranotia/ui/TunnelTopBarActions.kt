/*
 * Shows an overflow icon button that opens a dropdown of tunnel actions for a top bar. The caller
 * holds the MutableState flags for whether the menu is open and for the info and deprovision
 * dialogs. Each item closes the menu and then sets a flag or runs a callback, so the caller must
 * read those flags to show any dialog.
 */
package com.dranotia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * connected is fixed when the instance is built, so Rescan only sees a new connection state
 * through a new instance.
 */
class TunnelTopBarActions(
    private val connected: Boolean,
    private val onDisconnect: () -> Unit,
    private val onRescan: () -> Unit,
    private val extraMenuItems: @Composable (dismiss: () -> Unit) -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val showInfo: MutableState<Boolean>,
    private val confirmDeprovision: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // This only sets the shared flag, and the DropdownMenu below reads it when it recomposes.
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "Menu")
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
        ) {
            DropdownMenuItem(
                text = { Text("Rescan") },
                onClick = {
                    menuOpen.value = false
                    // An active tunnel is torn down before rescanning
                    if (connected) {
                        onDisconnect()
                    }
                    onRescan()
                },
            )
            DropdownMenuItem(
                text = { Text("Info") },
                onClick = {
                    menuOpen.value = false
                    showInfo.value = true
                },
            )
            // Nothing is deprovisioned here; the item only asks the caller for confirmation.
            DropdownMenuItem(
                text = { Text("Deprovision") },
                onClick = {
                    menuOpen.value = false
                    confirmDeprovision.value = true
                },
            )
            // Caller-supplied items go after Deprovision and receive a lambda that closes the menu
            // like the built-in items do.
            extraMenuItems { menuOpen.value = false }
        }
    }
}
