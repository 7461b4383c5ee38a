/*
 * Holds sub, device id and certificate expiry, all kept as unparsed strings.
 */
package com.dranotia.ui

data class ProvisioningInfo(val sub: String, val deviceId: String, val certExpiry: String)
