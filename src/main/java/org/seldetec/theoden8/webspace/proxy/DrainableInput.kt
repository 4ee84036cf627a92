package org.seldetec.theoden8.webspace.proxy

import java.io.BufferedInputStream
import java.io.InputStream

/**
 * An input buffer whose read-ahead can be taken out.
 */
internal class DrainableInput(source: InputStream) : BufferedInputStream(source) {
    /** The unread bytes already buffered, marked as read; nothing more is pulled from the source. */
    fun drainBuffered(): ByteArray {
        // Only buf[pos, count) is unread, so moving pos to count keeps those bytes from being read
        // twice.
        val pending = buf.copyOfRange(pos, count)
        pos = count
        return pending
    }
}
