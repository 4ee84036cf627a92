/*
 * Runs a small forward HTTP proxy that shows how DrainableInput, HttpFraming and Splicer fit
 * together. On CONNECT it opens the target, replies 200 and hands both channels, plus any bytes
 * already read ahead, to the splicer. For other methods it opens one upstream connection per
 * request, forwards the head in origin form and the framed body, and copies the framed response
 * back. A MalformedMessage gets a 400 before the close.
 */
package org.seldetec.theoden8.webspace.proxy

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/**
 * An example, not part of the app: the proxy parts joined as a proxy joins them. Listens on the
 * loopback port given as its argument and serves one connection at a time.
 */
fun main(args: Array<String>) {
    val listener = ServerSocketChannel.open()
        .bind(InetSocketAddress(InetAddress.getLoopbackAddress(), args[0].toInt()))
    val splicer = Splicer { System.err.println(it) }
    while (true) {
        val client = listener.accept()
        val output = Channels.newOutputStream(client)
        try {
            // serve returns true once the splicer owns the channel, so the channel is closed here
            // only on false.
            if (!serve(client, DrainableInput(Channels.newInputStream(client)), output, splicer)) client.close()
        } catch (e: MalformedMessage) {
            // The write is wrapped in runCatching because the client may already be gone, and the
            // close must still happen.
            runCatching { output.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
            client.close()
        } catch (e: Exception) {
            System.err.println("proxy example: $e")
            client.close()
        }
    }
}

/** Serves the client's requests; true once its channel is handed to the splicer. */
private fun serve(client: SocketChannel, input: DrainableInput, output: OutputStream, splicer: Splicer): Boolean {
    while (true) {
        val head = readHead(input) ?: return false
        val (method, target) = head[0].split(' ')
        if (method == "CONNECT") {
            // The target is split at the last colon, so a:b:443 gives host a:b and port 443.
            val upstream = SocketChannel.open(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()))
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // Bytes the client sent after the CONNECT head may already sit in the input's buffer.
            // drainBuffered passes them on so they reach the target first instead of being lost.
            splicer.adopt(client, upstream, input.drainBuffered())
            return true
        }
        val uri = URI(target)
        val headers = head.drop(1)
        val version = HttpFraming.requestVersion(head[0])
        val requestBody = HttpFraming.requestBody(headers)
        // use closes the upstream after each exchange, so every request opens a new server
        // connection.
        val keepAlive = SocketChannel.open(InetSocketAddress(uri.host, if (uri.port < 0) 80 else uri.port)).use { upstream ->
            val toServer = Channels.newOutputStream(upstream)
            val fromServer = DrainableInput(Channels.newInputStream(upstream))
            val path = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
            writeHead(listOf("$method $path $version") + headers, toServer)
            HttpFraming.copyBody(requestBody, input, toServer)
            val response = readHead(fromServer) ?: throw MalformedMessage("no response")
            val status = HttpFraming.status(response[0]) ?: throw MalformedMessage("bad status line")
            val responseBody = HttpFraming.responseBody(method, status, response.drop(1))
            writeHead(response, output)
            HttpFraming.copyBody(responseBody, fromServer, output)
            // An UntilClose body was read to the server's end of stream, so its end can reach the
            // client only through a close as well.
            responseBody != BodyLength.UntilClose &&
                HttpFraming.keepsAlive(version, headers) &&
                HttpFraming.keepsAlive(HttpFraming.responseVersion(response[0]), response.drop(1))
        }
        if (!keepAlive) return false
    }
}

/** The start line and header lines of a message, or null when the peer closed before one. */
private fun readHead(input: InputStream): List<String>? {
    val lines = mutableListOf<String>()
    val line = StringBuilder()
    while (true) {
        val byte = input.read()
        if (byte < 0) {
            if (lines.isEmpty() && line.isEmpty()) return null
            throw MalformedMessage("head ended early")
        }
        // Each byte becomes one char, and the CR before LF is trimmed, so bare-LF lines are
        // accepted too.
        if (byte != '\n'.code) {
            line.append(byte.toChar())
            continue
        }
        val text = line.removeSuffix("\r").toString()
        if (text.isEmpty()) return lines
        lines += text
        line.setLength(0)
    }
}

private fun writeHead(lines: List<String>, output: OutputStream) =
    output.write(lines.joinToString("\r\n", postfix = "\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
