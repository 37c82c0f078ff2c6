package dev.dralazo.cyto.core

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * `GZIP` compression.
 */
object Gzip {

    /**
     * Compresses [bytes] into a `GZIP` stream.
     */
    fun compress(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing via use writes the GZIP trailer; reading out before close would give a truncated
        // stream.
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }
}
