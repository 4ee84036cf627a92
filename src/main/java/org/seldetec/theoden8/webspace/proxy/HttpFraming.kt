package org.seldetec.theoden8.webspace.proxy

import java.io.InputStream
import java.io.OutputStream

/**
 * Wire-level framing of HTTP/1.1 messages: the Content-Length and chunked decoders, and the
 * request/response body-length rules.
 *
 * A request and a response on one connection are framed differently (the request is not bound by
 * the status-code exceptions, and cannot read-until-close), which is why the two have entry
 * points of their own instead of choosing a side with a boolean.
 */
internal object HttpFraming {
    /** The single Content-Length value across repeated lines and list members, or null when absent. */
    private fun contentLength(headers: List<String>): Long? {
        // Repeated lines and comma lists are merged after trimming, so "5, 5" reads as 5 while "5,
        // 6" is a conflict.
        val values = headers.filter { it.startsWith("Content-Length:", ignoreCase = true) }
            .flatMap { it.substringAfter(':').split(',') }.map { it.trim() }.distinct()
        if (values.isEmpty()) return null
        val only = values.singleOrNull() ?: throw MalformedMessage("conflicting Content-Length")
        // A negative, non-numeric or overflowing value is rejected, never treated as absent.
        return only.toLongOrNull()?.takeIf { it >= 0 } ?: throw MalformedMessage("bad Content-Length")
    }

    private fun copyChunked(input: InputStream, output: OutputStream) {
        while (true) {
            val sizeLine = readLine(input)
            // The size line is forwarded as received, chunk extensions after ';' included.
            output.write(sizeLine.toByteArray(Charsets.ISO_8859_1))
            output.write(CRLF)
            // Hex, extensions ignored: "1a;x=y" gives 26. A value too large for Long parses as
            // null and is rejected.
            val size = sizeLine.substringBefore(';').trim().toLongOrNull(16)?.takeIf { it >= 0 }
                ?: throw MalformedMessage("bad chunk size")
            if (size == 0L) {
                // The trailer section: zero or more header lines, then a bare CRLF. Trailer
                // fields are not interpreted, only forwarded.
                while (true) {
                    val trailer = readLine(input)
                    output.write(trailer.toByteArray(Charsets.ISO_8859_1))
                    output.write(CRLF)
                    // The bare line that ends the trailers has already been written with its CRLF.
                    if (trailer.isEmpty()) return
                }
            }
            copyExactly(size, input, output)
            // Anything between a chunk's data and its line end is rejected.
            if (readLine(input).isNotEmpty()) throw MalformedMessage("chunk not followed by CRLF")
            output.write(CRLF)
        }
    }

    private fun copyExactly(bytes: Long, input: InputStream, output: OutputStream) {
        val buffer = ByteArray(BUFFER)
        var remaining = bytes
        while (remaining > 0) {
            // Never asks for more than remains, so bytes of the next message stay in the input.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) throw MalformedMessage("body ended ${remaining}B short")
            output.write(buffer, 0, read)
            remaining -= read
        }
    }

    /**
     * One line, ended by LF with an optional CR before it. Bounded, because a peer that never
     * sends a line end otherwise buffers unbounded memory.
     */
    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) throw MalformedMessage("message ended mid-line")
            if (byte == '\n'.code) break
            // Checked before appending, so a line holds at most MAX_LINE characters, a trailing CR
            // included.
            if (line.length >= MAX_LINE) throw MalformedMessage("line too long")
            line.append(byte.toChar())
        }
        // A bare LF also ends a line; only one CR before it is stripped.
        if (line.isNotEmpty() && line.last() == '\r') line.setLength(line.length - 1)
        return line.toString()
    }

    /**
     * Copies one message body in the given framing, then flushes.
     */
    fun copyBody(length: BodyLength, from: InputStream, to: OutputStream) {
        when (length) {
            BodyLength.None -> {}
            is BodyLength.Fixed -> copyExactly(length.bytes, from, to)
            BodyLength.Chunked -> copyChunked(from, to)
            BodyLength.UntilClose -> {
                val buffer = ByteArray(BUFFER)
                while (true) {
                    val read = from.read(buffer)
                    if (read < 0) break
                    to.write(buffer, 0, read)
                }
            }
        }
        // Flushed even for BodyLength.None, so a head written earlier reaches the peer.
        to.flush()
    }

    /** The value of one header, without the name. */
    fun header(headers: List<String>, name: String): String? =
        headers.firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.substringAfter(':')?.trim()

    /** Whether this message, versioned as given, keeps the connection open. */
    fun keepsAlive(version: String, headers: List<String>): Boolean {
        val tokens = tokens(headers, "Connection") + tokens(headers, "Proxy-Connection")
        // "close" wins over "keep-alive"; other versions stay open only with an explicit
        // "keep-alive".
        if ("close" in tokens) return false
        return version.equals("HTTP/1.1", ignoreCase = true) || "keep-alive" in tokens
    }

    /**
     * The framing of a request body, which is not bound by the status-code exceptions of a
     * response's and cannot read-until-close: an unframed request body is a zero-length one.
     */
    fun requestBody(headers: List<String>): BodyLength {
        val codings = tokens(headers, "Transfer-Encoding")
        if (codings.isNotEmpty()) {
            // With another coding last, the request's end could not be found.
            if (codings.last() != "chunked") throw MalformedMessage("request not chunked last")
            // A request carrying both framings is rejected.
            if (header(headers, "Content-Length") != null) throw MalformedMessage("request has both lengths")
            return BodyLength.Chunked
        }
        val length = contentLength(headers) ?: return BodyLength.None
        // A zero Content-Length copies nothing, the same as no body.
        return if (length == 0L) BodyLength.None else BodyLength.Fixed(length)
    }

    /** The `HTTP-version` half of a request line (`HTTP/1.1` in `GET / HTTP/1.1`). */
    fun requestVersion(requestLine: String): String =
        requestLine.substringAfterLast(' ', requestLine)

    /**
     * The framing of a response body, from the request method, the status code and the headers.
     * A response to HEAD, a 1xx, 204 or 304 carries no body whatever its headers say.
     */
    fun responseBody(method: String, status: Int, headers: List<String>): BodyLength {
        // The method is compared case-sensitively, so only "HEAD" matches.
        if (method == "HEAD" || status in 100..199 || status == 204 || status == 304) {
            return BodyLength.None
        }
        val codings = tokens(headers, "Transfer-Encoding")
        if (codings.isNotEmpty()) {
            return if (codings.last() == "chunked") BodyLength.Chunked else BodyLength.UntilClose
        }
        // A response without any length header runs until the peer closes.
        val length = contentLength(headers) ?: return BodyLength.UntilClose
        return if (length == 0L) BodyLength.None else BodyLength.Fixed(length)
    }

    /**
     * The `HTTP-version` half of a status line. A line without a space is returned whole.
     */
    fun responseVersion(startLine: String): String = startLine.substringBefore(' ')

    /** The status code of a response's status line, or null when there is none. */
    fun status(startLine: String): Int? =
        startLine.split(' ').getOrNull(1)?.toIntOrNull()?.takeIf { it in 100..999 }

    /** The tokens of a comma-separated header, lowercased, across repeated lines. */
    fun tokens(headers: List<String>, name: String): Set<String> =
        headers.filter { it.startsWith("$name:", ignoreCase = true) }
            .flatMap { it.substringAfter(':').split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    private val CRLF = byteArrayOf(13, 10)
    private const val BUFFER = 16 * 1024
    private const val MAX_LINE = 8 * 1024
}
