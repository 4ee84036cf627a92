/*
 * Tests DrainableInput's hand-over of read-ahead bytes and Splicer's relay between a client
 * channel and a target channel over real loopback sockets. The relay test reads a CONNECT head as
 * a proxy would, then checks the order of early bytes, the greeting prefix, traffic in both
 * directions, half-closes and the final teardown.
 */
package org.seldetec.theoden8.webspace.proxy

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplicerTest {
    private val loopback = InetAddress.getLoopbackAddress()

    private fun Socket.read(n: Int): String =
        ByteArray(n).also { DataInputStream(getInputStream()).readFully(it) }.toString(Charsets.US_ASCII)

    private fun eventually(what: String, check: () -> Boolean) {
        // Polls every 10 ms for up to 5 seconds (5_000_000_000 ns) and fails with the given
        // message once the deadline passes.
        val end = System.nanoTime() + 5_000_000_000
        while (!check()) {
            assertTrue(what, System.nanoTime() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun drainBufferedTakesTheReadAheadOnce() {
        val input = DrainableInput(ByteArrayInputStream("head|rest".toByteArray()))
        // The read returns the five bytes of head|. drainBuffered then yields rest once, a second
        // call yields an empty array, and the stream is at its end.
        assertEquals("head|".toByteArray().size, input.read(ByteArray(5)))
        assertArrayEquals("rest".toByteArray(), input.drainBuffered())
        assertArrayEquals(ByteArray(0), input.drainBuffered())
        assertEquals(-1, input.read())
    }

    @Test(timeout = 20_000)
    fun relaysBothWaysWithPrefetchedBytesFirstAndHalfClose() {
        val listener = ServerSocketChannel.open().bind(InetSocketAddress(loopback, 0))
        val client = Socket(loopback, listener.socket().localPort).apply { soTimeout = 5000 }
        val fromClient = listener.accept()
        val targetListener = ServerSocket(0, 1, loopback)
        val toTarget = SocketChannel.open(InetSocketAddress(loopback, targetListener.localPort))
        val target = targetListener.accept().apply { soTimeout = 5000 }

        client.getOutputStream().write("CONNECT t:1 HTTP/1.1\r\n\r\nearly".toByteArray())
        // The head is read as a proxy reads it; what came after it is handed on.
        val input = DrainableInput(Channels.newInputStream(fromClient))
        var head = ""
        while (!head.endsWith("\r\n\r\n")) head += input.read().toChar()
        // The fourth argument reaches the client ahead of anything relayed from the target, so the
        // client reads hi there.
        Splicer { }.adopt(fromClient, toTarget, input.drainBuffered(), "hi ".toByteArray())

        client.getOutputStream().write("+more".toByteArray())
        // Bytes drained from the buffer must reach the target before bytes sent later, giving
        // early+more.
        assertEquals("early+more", target.read(10))
        target.getOutputStream().write("there".toByteArray())
        assertEquals("hi there", client.read(8))

        // Half-close: the client's end of stream must reach the target as -1 while the other
        // direction keeps working.
        client.shutdownOutput()
        assertEquals(-1, target.getInputStream().read())
        target.getOutputStream().write("bye".toByteArray())
        assertEquals("bye", client.read(3))
        target.shutdownOutput()
        assertEquals(-1, client.getInputStream().read())

        // Once both directions have ended, both channels must end up closed and the relay thread
        // must exit.
        eventually("pair closed") { !fromClient.isOpen && !toTarget.isOpen }
        eventually("relay thread gone") {
            Thread.getAllStackTraces().keys.none { it.name == "proxy-relay-splice" }
        }
        listOf(client, target, targetListener, listener).forEach { it.close() }
    }
}
