/*
 * Provides string helpers for ids and hashes. randomId builds random 24-character ids.
 * generateInfoHash hashes the account code joined with either the video id or the media URL path,
 * through generateHash and sha256.
 */
package com.npaw.p2p.utils

import java.net.URI
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.UUID

object StringUtil {
    fun randomId(): String {
        // A UUID gives 32 hex digits without its dashes, and the first 24 are kept.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24)
    }

    fun generateHash(str: String): String? {
        if (str.isEmpty()) {
            return null
        }
        // Keeps 32 of the 64 hex digits, the first 128 bits of the digest.
        return sha256(str)?.substring(0, 32)
    }

    fun generateInfoHash(accountCode: String, mediaUrl: String, videoID: String? = null): String? {
        return when {
            // An empty video id counts as absent and falls through to the URL. The URL path leaves
            // out host and query, so the same path on two hosts hashes alike.
            videoID != null && videoID.isNotEmpty() -> generateHash(accountCode + videoID)
            mediaUrl.isNotEmpty() -> generateHash(accountCode + getUrlPath(mediaUrl))
            else -> null
        }
    }

    private fun sha256(str: String): String? {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val hash = md.digest(str.toByteArray(Charset.defaultCharset()))
            val hexString = StringBuilder()

            for (i in hash) {
                // Masking turns a signed byte into 0 to 255, so byte -1 gives "ff". Byte 5 gives
                // "5", which is padded to "05".
                val hex = Integer.toHexString(0xFF and i.toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }

            return hexString.toString()
        } catch (ignored: Exception) {}
        return null
    }

    fun getUrlPath(url: String): String {
        // URI.create throws on a malformed URL.
        return URI.create(url).path
    }
}
