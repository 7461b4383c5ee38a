package com.dranotia.provision

import com.dranotia.SetupCodes
import com.dranotia.SetupCodes.meta
import com.dranotia.SetupCodes.spoke
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class ProvisionerTest {
    private val now = SetupCodes.now

    private fun errorOf(raw: String, at: Long = now) = (Provisioner.parse(raw, at) as ProvisionResult.Failure).error

    @Test
    fun v1AndV2CodesGiveTheSameProvisioning() {
        val exp = now + 3_600
        val blob = SetupCodes.v2Blob(meta(exp = exp))
        for (result in listOf(
            Provisioner.parse(SetupCodes.v1(meta(exp = exp)), now),
            Provisioner.parse(SetupCodes.v2(blob), now),
            Provisioner.parse(blob, now),
        )) {
            val p = (result as ProvisionResult.Success).provisioning
            assertEquals(listOf("dev-1", "alice", exp), listOf(p.id, p.sub, p.expEpoch))
            assertEquals(Spoke("eu", Masque("eu.spoke.test:443", ""), Vless("eu.spoke.test:8443", "u-1", null, null)), p.spokes.single())
        }
        assertEquals(1, (Provisioner.parse(SetupCodes.v1(), now) as ProvisionResult.Success).provisioning.version)
        assertEquals(2, (Provisioner.parse(blob, now) as ProvisionResult.Success).provisioning.version)
    }

    @Test
    fun formatFailures() {
        assertEquals(ProvisionError.NOT_LESHA, errorOf("https://example.test/"))
        assertEquals(ProvisionError.BAD_VERSION, errorOf("lt-provision://v9/abc"))
        assertEquals(ProvisionError.BAD_VERSION, errorOf(SetupCodes.v2(SetupCodes.v2Blob(formatTag = 3))))
        // A record header that claims 256 bytes with none behind it.
        assertEquals(ProvisionError.CORRUPTED, errorOf(SetupCodes.v2(byteArrayOf(2, 1, 1, 0))))
        assertEquals(ProvisionError.CORRUPTED, errorOf("lt-provision://v1/not*base64"))
    }

    @Test
    fun identityAndSchemaFailuresAreCorrupted() {
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        val otherPem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(otherKey.encoded) + "\n-----END PRIVATE KEY-----\n"
        for (code in listOf(
            SetupCodes.v1(key = otherPem),
            SetupCodes.v1(meta(id = "dev-2")),
            SetupCodes.v1(meta(sub = "bob")),
            SetupCodes.v1(meta(spokes = listOf(spoke(masque = "eu.spoke.test")))),
            SetupCodes.v1(meta(spokes = listOf(spoke(vless = "eu.spoke.test:70000")))),
            SetupCodes.v1(meta(spokes = listOf(spoke(masque = null, vless = null)))),
            SetupCodes.v1(meta(spokes = emptyList())),
        )) {
            assertEquals(ProvisionError.CORRUPTED, errorOf(code))
        }
    }

    @Test
    fun timeFailuresAreExpired() {
        // Before the certificate's notBefore (it was made in December 2026).
        assertEquals(ProvisionError.EXPIRED, errorOf(SetupCodes.v1(meta(exp = 1_600_000_000)), at = 1_500_000_000))
        assertEquals(ProvisionError.EXPIRED, errorOf(SetupCodes.v1(meta(exp = now))))
        assertEquals(ProvisionError.CORRUPTED, errorOf(SetupCodes.v1(meta(exp = 0))))
    }
}
