package com.dranotia.provision

import com.dranotia.util.has
import com.dranotia.util.optInt
import com.dranotia.util.optJsonArray
import com.dranotia.util.optJsonObject
import com.dranotia.util.optLong
import com.dranotia.util.optString
import com.dranotia.util.parseJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.zip.GZIPInputStream

/**
 * Parses a scanned/pasted `lt-provision://v1/...` or `lt2:...` token into a
 * [Provisioning] config bundle WITHOUT any UI/platform deps (pure kotlinx +
 * java.security + java.util.zip).
 *
 * NOTE: this verifies CONSISTENCY (cert↔key match) + VALIDITY WINDOW, not the
 * certificate chain.
 */
object Provisioner {

    private const val PREFIX = "lt-provision://v1/"
    private const val SCHEME = "lt-provision://"
    private const val PASTE_V2 = "lt2:"
    private const val FORMAT_TAG_V2 = 2
    private const val TAG_CERT = 1
    private const val TAG_KEY = 2
    private const val TAG_META = 3
    private const val MAX_RAW = 4096
    private const val MAX_DECODED = 16384

    private val KEYCHECK = "lesha-provision-keycheck".toByteArray(Charsets.UTF_8)

    /**
     * Parse a raw scanned/pasted string. [nowEpoch] injected for deterministic
     * tests. Never throws — returns a [ProvisionResult]. Callers that hold the
     * pre-decoded wire bytes should prefer [parse]`(ByteArray)` so non-UTF-8 v2
     * payloads are not mangled by a lossy String conversion.
     */
    fun parse(raw: String, nowEpoch: Long): ProvisionResult =
        result { parseTextOrThrow(raw, nowEpoch) }

    /**
     * Bytes entry point. A v2 binary token may contain non-UTF-8 bytes;
     * converting it to a String first is lossy. When the blob's first byte carries
     * the binary version tag (0x02) it is parsed straight on the bytes; anything
     * else is parsed via an ISO-8859-1 view, which preserves every byte 1:1, then
     * routed through the same text path. So either entry point handles both versions.
     */
    fun parse(scanned: ByteArray, nowEpoch: Long): ProvisionResult =
        result { parseBytesOrThrow(scanned, nowEpoch) }

    /** Map a parse-or-throw result to the public [ProvisionResult] channel. */
    private fun result(block: () -> Provisioning): ProvisionResult = try {
        // ProvisionException must be caught before the generic Exception, or every specific error
        // would collapse to CORRUPTED.
        ProvisionResult.Success(block())
    } catch (e: ProvisionException) {
        ProvisionResult.Failure(e.error)
    } catch (e: Exception) {
        // Catches anything else thrown while parsing, such as gzip, JSON or cast errors, which
        // keeps parse free of exceptions.
        ProvisionResult.Failure(ProvisionError.CORRUPTED)
    }

    /**
     * Byte-faithful routing. If the first byte is the v2 binary tag, hand the raw
     * bytes to the v2 decoder (no String conversion). Anything else is treated as
     * text: a 1:1 ISO-8859-1 view recovers the original token losslessly for the
     * text parser.
     */
    private fun parseBytesOrThrow(blob: ByteArray, now: Long): Provisioning {
        // Text tokens start with 'l' (0x6C), so a leading 0x02 can only be a binary v2 blob.
        if (blob.isNotEmpty() && (blob[0].toInt() and 0xFF) == FORMAT_TAG_V2) {
            return parseV2OrThrow(blob, now)
        }
        return parseTextOrThrow(String(blob, Charsets.ISO_8859_1), now)
    }

    /** Throwing core (used via [result]). Splits v2 vs v1 by prefix, then shared tail. */
    private fun parseTextOrThrow(raw: String, now: Long): Provisioning {
        val s = raw.trim()
        // v2 (textual `lt2:`) tried first — an unambiguous prefix no v1 blob can
        // start with (v1 text is always `lt-provision://`).
        if (s.startsWith(PASTE_V2)) {
            if (s.length > MAX_RAW) fail(ProvisionError.CORRUPTED) // before decode
            val blob = try {
                Base64.getUrlDecoder().decode(s.substring(PASTE_V2.length))
            } catch (e: IllegalArgumentException) {
                fail(ProvisionError.CORRUPTED)
            }
            return parseV2OrThrow(blob, now)
        }
        return parseV1OrThrow(s, now)
    }

    private fun parseV2OrThrow(blob: ByteArray, now: Long): Provisioning {
        if (blob.size > MAX_DECODED) fail(ProvisionError.CORRUPTED) // before parse
        // Reached from the `lt2:` path too, so decoded text whose first byte is not 0x02 reports
        // BAD_VERSION rather than CORRUPTED.
        if (blob.isEmpty() || (blob[0].toInt() and 0xFF) != FORMAT_TAG_V2)
            fail(ProvisionError.BAD_VERSION)
        val recs = readTlv(blob)
        val certDer = recs[TAG_CERT] ?: fail(ProvisionError.CORRUPTED)
        val keyDer = recs[TAG_KEY] ?: fail(ProvisionError.CORRUPTED)
        val metaBytes = recs[TAG_META] ?: fail(ProvisionError.CORRUPTED)
        val o = try {
            parseJsonObject(String(metaBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            fail(ProvisionError.CORRUPTED)
        }
        return finish(
            version = 2,
            o = o,
            cert = certFromDer(certDer),
            key = keyFromDer(keyDer),
            certPem = derToPem(certDer, "CERTIFICATE"),
            keyPem = derToPem(keyDer, "PRIVATE KEY"),
            now = now,
        )
    }

    /**
     * Unpack the binary TLV body after the 1-byte format tag. Each record is
     * `[tag u8][len u16 BE][bytes]`. Unknown tags are kept but ignored;
     * a truncated header or an overrunning length fails CLOSED to CORRUPTED.
     */
    private fun readTlv(blob: ByteArray): Map<Int, ByteArray> {
        val out = HashMap<Int, ByteArray>()
        // Starts at 1 to skip the format tag; a blob holding only the tag yields an empty map,
        // which then fails CORRUPTED as a missing cert.
        var i = 1
        while (i < blob.size) {
            if (i + 3 > blob.size) fail(ProvisionError.CORRUPTED) // truncated header
            val tag = blob[i].toInt() and 0xFF
            // Length is big-endian u16, so bytes 0x01 0x2C give 300 and one record body is at most
            // 65535 bytes; the 16384-byte cap on the blob keeps start + len far from Int overflow.
            val len = ((blob[i + 1].toInt() and 0xFF) shl 8) or (blob[i + 2].toInt() and 0xFF)
            val start = i + 3
            // start + len equal to blob.size is allowed: that is a final record ending exactly at
            // the end of the blob.
            if (start + len > blob.size) fail(ProvisionError.CORRUPTED) // length overrun
            // A repeated tag overwrites the earlier record, so the last occurrence of a tag wins.
            out[tag] = blob.copyOfRange(start, start + len)
            i = start + len
        }
        return out
    }

    private fun certFromDer(der: ByteArray): X509Certificate = try {
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    } catch (e: Exception) {
        fail(ProvisionError.CORRUPTED)
    }

    private fun keyFromDer(der: ByteArray): PrivateKey = try {
        // The DER is PKCS#8.
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
    } catch (e: Exception) {
        fail(ProvisionError.CORRUPTED)
    }

    /** Wrap DER in a PEM block. MIME (RFC 2045) 64-col wrapping is canonical PEM,
     *  so it round-trips through [pemBody] on any DER length. */
    private fun derToPem(der: ByteArray, label: String): String {
        // With 64-char lines, a 100-byte DER gives 136 chars split 64/64/8, and the encoder adds
        // no trailing newline, so the template supplies it.
        val body = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.US_ASCII))
            .encodeToString(der)
        return "-----BEGIN $label-----\n$body\n-----END $label-----\n"
    }

    /** Throwing v1 tail: token shape, gunzip, JSON, then the shared cert/key/schema. */
    private fun parseV1OrThrow(s: String, now: Long): Provisioning {
        if (!s.startsWith(PREFIX))
            fail(if (s.startsWith(SCHEME)) ProvisionError.BAD_VERSION else ProvisionError.NOT_LESHA)
        if (s.length > MAX_RAW) fail(ProvisionError.CORRUPTED) // before decode
        val gz = try {
            Base64.getUrlDecoder().decode(s.substring(PREFIX.length))
        } catch (e: IllegalArgumentException) {
            fail(ProvisionError.CORRUPTED)
        }
        // A payload that is not gzip throws from GZIPInputStream and becomes CORRUPTED through
        // result.
        val json = String(boundedGunzip(gz), Charsets.UTF_8)

        val o = try {
            parseJsonObject(json)
        } catch (e: Exception) {
            fail(ProvisionError.CORRUPTED)
        }
        // A missing or non-numeric "v" falls back to -1 and is reported as BAD_VERSION.
        if (o.optInt("v", -1) != 1) fail(ProvisionError.BAD_VERSION)
        val certPem = reqString(o, "cert")
        val keyPem = reqString(o, "key")
        return finish(
            version = 1,
            o = o,
            cert = parseCert(certPem),
            key = parseKey(keyPem),
            certPem = certPem.trim(),
            keyPem = keyPem.trim(),
            now = now,
        )
    }

    /**
     * Shared schema + window + key↔cert tail common to BOTH the v1 (JSON/PEM) and
     * v2 (DER/TLV) paths. Validates id/sub/exp/spokes, the X.509 validity window,
     * that the private key pairs with the cert's public key, that the cert subject
     * CN/OU match id/sub, the now<exp window, then builds [Provisioning] from the
     * already-realized cert/key plus their canonical PEM strings.
     */
    private fun finish(
        version: Int,
        o: JsonObject,
        cert: X509Certificate,
        key: PrivateKey,
        certPem: String,
        keyPem: String,
        now: Long,
    ): Provisioning {
        val id = reqString(o, "id")
        val sub = reqString(o, "sub")
        // Distinguish absent "exp" (CORRUPTED — bad schema) from expired (EXPIRED
        // below): key PRESENCE, not just value>0, so a missing exp fails closed.
        if (!o.has("exp")) fail(ProvisionError.CORRUPTED)
        val exp = o.optLong("exp", -1L)
        // A zero or negative exp is rejected as bad schema, not as expired.
        if (exp <= 0) fail(ProvisionError.CORRUPTED)
        val spokesArr = o.optJsonArray("spokes") ?: fail(ProvisionError.CORRUPTED)
        if (spokesArr.isEmpty()) fail(ProvisionError.CORRUPTED)

        // -- Consistency: the token IS self-contained; verify it hangs together. --
        //   1) cert validity window now (X509Certificate.checkValidity) →
        //      EXPIRED if it has expired or is not yet valid.
        //   2) the private key actually pairs with the cert's public key
        //      (Signature round-trip) — rules out a mismatched/garbled key.
        //   3) the cert subject CN/OU match id/sub — a cert for a different
        //      identity is CORRUPTED.
        try {
            // now is in epoch seconds while Date takes milliseconds; for example 1000 becomes
            // 1000000.
            cert.checkValidity(Date(now * 1000L))
        } catch (e: CertificateExpiredException) {
            fail(ProvisionError.EXPIRED)
        } catch (e: CertificateNotYetValidException) {
            fail(ProvisionError.EXPIRED)
        }
        // Failures inside keyMatchesCert, such as a cert public key of another algorithm, come
        // back as false and end here as CORRUPTED.
        if (!keyMatchesCert(key, cert)) fail(ProvisionError.CORRUPTED)
        // Cert claims must match the self-declared id/sub from the envelope.
        val cn = dnField(cert, "CN")
        val ou = dnField(cert, "OU")
        // A subject without a CN or OU gives null, and that never equals the non-empty id or sub.
        if (cn != id || ou != sub) fail(ProvisionError.CORRUPTED)

        // An element that is not a JSON object throws from jsonObject and ends up CORRUPTED.
        val spokes = spokesArr.map { parseSpoke(it.jsonObject) }
        // Reject an already-expired token even if its cert-pair is valid.
        if (now >= exp) fail(ProvisionError.EXPIRED)

        // exp and now are in the same unit; now equal to exp already counts as expired.
        return Provisioning(
            version = version, id = id, sub = sub, certPem = certPem, keyPem = keyPem, spokes = spokes, expEpoch = exp
        )
    }

    /** gunzip with a 16 KiB cap (zip-bomb guard). */
    private fun boundedGunzip(data: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(data)).use { gz ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        var total = 0
        while (true) {
            val n = gz.read(buf)
            if (n < 0) break
            total += n
            // The check runs before the write, so the output never exceeds 16384 bytes; the read
            // that would bring the total to 16385 or more fails instead.
            if (total > MAX_DECODED) fail(ProvisionError.CORRUPTED)
            out.write(buf, 0, n)
        }
        out.toByteArray()
    }

    private fun parseCert(pem: String): X509Certificate = try {
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(pem.toByteArray(Charsets.UTF_8))) as X509Certificate
    } catch (e: Exception) {
        fail(ProvisionError.CORRUPTED)
    }

    private fun parseKey(pem: String): PrivateKey = try {
        val der = Base64.getDecoder().decode(pemBody(pem))
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
    } catch (e: Exception) {
        fail(ProvisionError.CORRUPTED)
    }

    /** Extract the base64 body of a single-block PEM: strip the header/footer
     *  lines and all whitespace, then contiguous base64 remains. Works for any
     *  line break and line length. */
    private fun pemBody(pem: String): String = pem.lineSequence().filterNot { "-----" in it }.joinToString("")
        .filterNot { it.isWhitespace() }

    /** True iff [key] is the private half of [cert]'s public key. */
    private fun keyMatchesCert(key: PrivateKey, cert: X509Certificate): Boolean = try {
        val signed = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(KEYCHECK)
            sign()
        }
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(cert.publicKey)
            update(KEYCHECK)
            verify(signed)
        }
    } catch (e: Exception) {
        false
    }

    /** Pull a single Distinguished-Name component (e.g. "CN") from the cert subject. */
    private fun dnField(cert: X509Certificate, field: String): String? {
        // The first component whose name matches, ignoring case, wins, and its value is compared
        // in its RFC 2253 string form.
        val dn = cert.subjectX500Principal.getName("RFC2253") // CN=…,OU=…,O=…
        for (rdn in dn.split(",")) {
            val eq = rdn.indexOf('=')
            if (eq <= 0) continue
            if (rdn.substring(0, eq).trim().equals(field, ignoreCase = true))
                return rdn.substring(eq + 1).trim()
        }
        return null
    }

    /** Returns [hp] if it is a `host:port` with a valid port (1..65535), else fails CORRUPTED. */
    private fun validHostPort(hp: String): String {
        // Uses the last colon so a host that itself contains colons still yields the port; for
        // "h:x:443" the port is 443.
        val i = hp.lastIndexOf(':')
        // Rejects an empty host (":443") and an empty port ("h:").
        if (i <= 0 || i == hp.length - 1) fail(ProvisionError.CORRUPTED)
        val port = hp.substring(i + 1).toIntOrNull() ?: fail(ProvisionError.CORRUPTED)
        if (port !in 1..65535) fail(ProvisionError.CORRUPTED)
        return hp
    }

    private fun parseSpoke(o: JsonObject): Spoke {
        val name = reqString(o, "name")
        val masque = o.optJsonObject("masque")?.let { m ->
            Masque(validHostPort(reqString(m, "server")), m.optString("obfs_password", ""))
        }
        val vless = o.optJsonObject("vless")?.let { v ->
            val reality = v.optJsonObject("reality")?.let { r ->
                Reality(
                    reqString(r, "public_key"),
                    r.optString("short_id", ""),
                    r.optString("server_name", ""),
                    r.optString("fingerprint", "chrome"),
                )
            }
            // An absent or empty flow is stored as null.
            Vless(validHostPort(reqString(v, "server")), reqString(v, "uuid"), v.optString("flow").ifEmpty { null }, reality)
        }
        // Each spoke needs at least one of masque or vless.
        if (masque == null && vless == null) fail(ProvisionError.CORRUPTED) // no protocol config at all
        return Spoke(name, masque, vless)
    }

    /** Required string field: missing or empty → CORRUPTED. */
    private fun reqString(o: JsonObject, key: String): String =
        o.optString(key, "").ifEmpty { fail(ProvisionError.CORRUPTED) }

    /**
     * Returning Nothing lets fail be used after ?: and as a try or catch branch value.
     */
    private fun fail(error: ProvisionError): Nothing {
        throw ProvisionException(error)
    }
}
