/*
 * Pins down HttpFraming's rules for where an HTTP/1.x message body ends and whether a connection
 * may be reused. copy runs a wire string through copyBody and returns what was copied alongside
 * what was left unread, so each case shows the body and that the next message stayed untouched.
 * Malformed input must throw MalformedMessage with an exact message.
 */
package org.seldetec.theoden8.webspace.proxy

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpFramingTest {
    private fun rejected(why: String, block: () -> Unit) =
        assertEquals(why, assertThrows(MalformedMessage::class.java, block).message)

    private fun copy(length: BodyLength, wire: String): Pair<String, String> {
        // ISO-8859-1 maps each byte to one char and back, so any byte sequence survives the round
        // trip through strings.
        val input = ByteArrayInputStream(wire.toByteArray(Charsets.ISO_8859_1))
        val output = ByteArrayOutputStream()
        HttpFraming.copyBody(length, input, output)
        return output.toString(Charsets.ISO_8859_1) to String(input.readBytes(), Charsets.ISO_8859_1)
    }

    @Test
    fun requestBodyFraming() {
        // With no length header there is no request body, and Content-Length 0 also gives None
        // rather than Fixed(0).
        assertEquals(BodyLength.None, HttpFraming.requestBody(listOf("Host: a")))
        assertEquals(BodyLength.None, HttpFraming.requestBody(listOf("Content-Length: 0")))
        // Header names match in any case, and repeated or comma-listed Content-Length values are
        // accepted when they all agree, giving Fixed(5).
        assertEquals(BodyLength.Fixed(5), HttpFraming.requestBody(listOf("content-length: 5, 5", "Content-Length: 5")))
        assertEquals(BodyLength.Chunked, HttpFraming.requestBody(listOf("Transfer-Encoding: gzip, Chunked")))
        rejected("conflicting Content-Length") { HttpFraming.requestBody(listOf("Content-Length: 5", "Content-Length: 6")) }
        rejected("bad Content-Length") { HttpFraming.requestBody(listOf("Content-Length: -1")) }
        // A value beyond Long's range is rejected instead of wrapping around.
        rejected("bad Content-Length") { HttpFraming.requestBody(listOf("Content-Length: 99999999999999999999")) }
        // A request carrying both Transfer-Encoding and Content-Length is refused instead of
        // letting one of them win.
        rejected("request has both lengths") {
            HttpFraming.requestBody(listOf("Transfer-Encoding: chunked", "Content-Length: 3"))
        }
        rejected("request not chunked last") { HttpFraming.requestBody(listOf("Transfer-Encoding: chunked, gzip")) }
    }

    @Test
    fun responseBodyFraming() {
        val sized = listOf("Content-Length: 7")
        // A HEAD response and statuses 100, 204 and 304 never carry a body, whatever
        // Content-Length says.
        assertEquals(BodyLength.None, HttpFraming.responseBody("HEAD", 200, sized))
        for (status in listOf(100, 204, 304)) assertEquals(BodyLength.None, HttpFraming.responseBody("GET", status, sized))
        // The method comparison is case-sensitive: lowercase head is not HEAD, so the
        // Content-Length of 7 applies.
        assertEquals(BodyLength.Fixed(7), HttpFraming.responseBody("head", 200, sized))
        assertEquals(BodyLength.None, HttpFraming.responseBody("GET", 200, listOf("Content-Length: 0")))
        assertEquals(BodyLength.Chunked, HttpFraming.responseBody("GET", 200, listOf("Transfer-Encoding: chunked")))
        // In a response, codings that do not end in chunked are accepted rather than rejected as
        // in a request, and the body runs until the server closes.
        assertEquals(BodyLength.UntilClose, HttpFraming.responseBody("GET", 200, listOf("Transfer-Encoding: chunked, gzip")))
        assertEquals(BodyLength.UntilClose, HttpFraming.responseBody("GET", 200, emptyList()))
        rejected("bad Content-Length") { HttpFraming.responseBody("GET", 200, listOf("Content-Length: x")) }
    }

    @Test
    fun copiesOneBodyAndLeavesTheNextMessage() {
        // The chunk extension and the trailer field are copied verbatim, and copying stops right
        // after the final empty line, leaving GET /next unread.
        val chunked = "3;ext=1\r\nabc\r\n0\r\nX-Sum: 9\r\n\r\n"
        assertEquals(chunked to "GET /next", copy(BodyLength.Chunked, chunked + "GET /next"))
        // Bare LF line ends are accepted on input but written out as CRLF.
        assertEquals("3\r\nabc\r\n0\r\n\r\n" to "", copy(BodyLength.Chunked, "3\nabc\n0\n\n"))
        assertEquals("hello" to " next", copy(BodyLength.Fixed(5), "hello next"))
        assertEquals("all of it" to "", copy(BodyLength.UntilClose, "all of it"))
        assertEquals("" to "rest", copy(BodyLength.None, "rest"))
    }

    @Test
    fun rejectsBodiesThatBreakTheirFraming() {
        // Fixed(5) given three bytes reports the shortfall: 5 - 3 = 2, hence 2B short.
        rejected("body ended 2B short") { copy(BodyLength.Fixed(5), "abc") }
        rejected("bad chunk size") { copy(BodyLength.Chunked, "zz\r\n") }
        // After the three data bytes abc the next two bytes must be CRLF, and the extra d breaks
        // that.
        rejected("chunk not followed by CRLF") { copy(BodyLength.Chunked, "3\r\nabcd\r\n0\r\n\r\n") }
        rejected("message ended mid-line") { copy(BodyLength.Chunked, "3\r\nabc\r\n0\r\n") }
        rejected("line too long") { copy(BodyLength.Chunked, "1".repeat(9000) + "\r\n") }
    }

    @Test
    fun keepAlive() {
        assertTrue(HttpFraming.keepsAlive("HTTP/1.1", emptyList()))
        // A close token in any case ends the connection, even when keep-alive is also listed.
        assertFalse(HttpFraming.keepsAlive("HTTP/1.1", listOf("Connection: keep-alive, Close")))
        assertFalse(HttpFraming.keepsAlive("HTTP/1.1", listOf("Proxy-Connection: close")))
        // HTTP/1.0 closes by default and stays open only with an explicit keep-alive token,
        // matched in any case.
        assertFalse(HttpFraming.keepsAlive("HTTP/1.0", emptyList()))
        assertTrue(HttpFraming.keepsAlive("HTTP/1.0", listOf("Connection: Keep-Alive")))
    }

    @Test
    fun startLinesAndHeaders() {
        assertEquals("HTTP/1.0", HttpFraming.requestVersion("GET http://a/ HTTP/1.0"))
        assertEquals("HTTP/1.1", HttpFraming.responseVersion("HTTP/1.1 200 OK"))
        assertEquals(200, HttpFraming.status("HTTP/1.1 200 OK"))
        // A status must be three digits: 20, or no status at all, gives null.
        assertNull(HttpFraming.status("HTTP/1.1 20 OK"))
        assertNull(HttpFraming.status("HTTP/1.1"))
        // header matches names in any case, with or without a space after the colon, and trims
        // outer spaces while keeping inner ones.
        assertEquals("a b", HttpFraming.header(listOf("Host:x", "X-Y:  a b "), "x-y"))
        assertNull(HttpFraming.header(listOf("X-Yz: 1"), "X-Y"))
    }
}
