package org.seldetec.theoden8.webspace.proxy

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import org.seldetec.theoden8.webspace.Guarded

/**
 * Relays pairs of socket channels reactively in ONE thread (a [Selector] loop)
 * instead of pinning two blocking threads per pair.
 *
 * The thread is started by the first [adopt] and exits once no pair is left and
 * nothing is queued.
 *
 * Half-close is propagated even though one thread carries both directions: a flow
 * half-closes its target with `shutdownOutput()` once its source reached EOF and
 * everything buffered has been written, and the pair is torn down once both
 * flows have.
 */
class Splicer(private val log: (String) -> Unit) {

    /** Hands `a` and `b` to the relay thread, starting it if it isn't running.
     *  `aFirst`/`bFirst` are bytes already read from `a`/`b`; they are delivered
     *  to the other side, in order, before anything from the wire. */
    fun adopt(a: SocketChannel, b: SocketChannel, aFirst: ByteArray = EMPTY, bFirst: ByteArray = EMPTY) {
        val start = inbox.with {
            pending.addLast(Handoff(a, b, aFirst, bFirst))
            if (!running) {
                running = true
                true
            } else {
                // Interrupts a blocked `select` so the loop drains the new handoff; null only
                // before the thread has opened its selector, and it drains the inbox right after.
                selector?.wakeup()
                false
            }
        }
        if (start) {
            Thread({ run() }, "proxy-relay-splice").apply { isDaemon = true }.start()
        }
    }

    /** One half of a pair: `from` bytes flowing out to `to`, with whatever the
     *  caller already read queued in advance. */
    class Flow(val from: SocketChannel, val to: SocketChannel, first: ByteArray) {
        /**
         * Sized to hold the prefetched bytes whole: 40000 bytes of `first` give a 40000-byte
         * buffer, while 10 bytes give 32768.
         */
        val buf: ByteBuffer = ByteBuffer.allocate(maxOf(BUFFER, first.size)).put(first)
        var ended = false
        var shut = false
        /**
         * A flow is done only after its FIN was sent, not merely on EOF.
         */
        val done: Boolean get() = shut
        val holds: Boolean get() = buf.position() > 0
    }

    class Pair(val a: SocketChannel, val b: SocketChannel, aFirst: ByteArray, bFirst: ByteArray) {
        val ab = Flow(a, b, aFirst)
        val ba = Flow(b, a, bFirst)
        lateinit var keyA: SelectionKey
        lateinit var keyB: SelectionKey
    }

    class Handoff(
        val a: SocketChannel, val b: SocketChannel,
        val aFirst: ByteArray, val bFirst: ByteArray,
    )

    class Inbox {
        val pending = ArrayDeque<Handoff>()
        var running = false
        var selector: Selector? = null
    }

    private val inbox = Guarded(Inbox())

    private fun run() {
        var count = 0 // number of live pairs
        var selector: Selector? = null
        var cleanedAlready = false
        try {
            val sel = Selector.open()
            selector = sel
            inbox.with { this.selector = sel }
            while (true) {
                // Snapshot and clear under the lock, then register outside it so `adopt` never
                // waits on socket calls.
                for (h in inbox.with { pending.toList().also { pending.clear() } }) {
                    if (register(sel, h)) count++
                }
                if (count == 0) {
                    // Nothing to watch: leave the loop only if nothing arrived
                    // between draining the inbox and here -- atomically with
                    // `adopt`'s own check, so a wakeup can't be lost.
                    if (inbox.with {
                            if (pending.isEmpty()) {
                                running = false
                                this.selector = null
                                true
                            } else {
                                false
                            }
                        }
                    ) {
                        cleanedAlready = true
                        break
                    }
                    continue
                }
                sel.select()
                val keys = sel.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    keys.remove()
                    // A pair owns two keys; if the first key's step closed the pair, the second is
                    // cancelled, and skipping it keeps `count` from dropping twice for one pair.
                    if (!key.isValid) continue
                    if (!step(key.attachment() as Pair)) count--
                }
            }
        } catch (e: IOException) {
            log("splice thread failed: ${e.javaClass.simpleName}")
        } finally {
            // Once `running` is cleared a new `run` may already own the inbox, so
            // the normal exit must not drain it again. The abnormal path clears
            // the flag as part of its own drain in `cleanup`.
            if (!cleanedAlready) cleanup(selector)
            // Closed after `cleanup`, which still walks this selector's keys.
            selector?.let { runCatching { it.close() } }
        }
    }

    private fun register(selector: Selector, h: Handoff): Boolean = try {
        h.a.configureBlocking(false)
        h.b.configureBlocking(false)
        val pair = Pair(h.a, h.b, h.aFirst, h.bFirst)
        // Registered with no interest at first; `step` sets the real ops once both keys exist.
        pair.keyA = h.a.register(selector, 0, pair)
        pair.keyB = h.b.register(selector, 0, pair)
        // Runs a round at once so prefetched bytes go out before any readiness event; false means
        // the pair already closed and is not counted.
        step(pair)
    } catch (_: IOException) {
        closeQuietly(h.a, h.b)
        false
    }

    private fun interest(ab: Flow, ba: Flow): Int {
        var ops = 0
        // Reading stops while the buffer is full, so a slow receiver holds back the sender instead
        // of growing memory.
        if (!ab.ended && ab.buf.hasRemaining()) ops = ops or SelectionKey.OP_READ
        // keyA gets `interest(ab, ba)`: read on `a` for `ab`, and write on `a` when `ba` has bytes
        // waiting for it.
        if (ba.holds) ops = ops or SelectionKey.OP_WRITE
        return ops
    }

    /** Runs one round of both flows, then re-arms. Returns false once the pair has
     *  been torn down (counting down toward the thread's exit). */
    private fun step(pair: Pair): Boolean {
        try {
            move(pair.ab)
            move(pair.ba)
        } catch (_: IOException) {
            close(pair)
            return false
        }
        if (pair.ab.done && pair.ba.done) {
            close(pair)
            return false
        }
        pair.keyA.interestOps(interest(pair.ab, pair.ba))
        pair.keyB.interestOps(interest(pair.ba, pair.ab))
        return true
    }

    /** Reads into `buf` and writes out whatever it can, then propagates a read
     *  EOF as a write-side half-close (once the leg has fully drained, so the
     *  receiver still sees every byte before the FIN). */
    private fun move(flow: Flow) {
        if (!flow.ended && flow.buf.hasRemaining()) {
            if (flow.from.read(flow.buf) < 0) flow.ended = true
        }
        if (flow.holds) {
            flow.buf.flip()
            flow.to.write(flow.buf)
            // Keeps unwritten bytes at the front; a partial write leaves `holds` true and arms
            // OP_WRITE.
            flow.buf.compact()
        }
        if (flow.ended && !flow.holds && !flow.shut) {
            flow.to.socket().shutdownOutput()
            flow.shut = true
        }
    }

    private fun close(pair: Pair) {
        pair.keyA.cancel()
        pair.keyB.cancel()
        closeQuietly(pair.a, pair.b)
    }

    /** Closes every pair still watched plus anything queued but never
     *  registered, and marks the inbox as not running. */
    private fun cleanup(selector: Selector?) {
        selector?.keys()?.forEach { key ->
            (key.attachment() as? Pair)?.let { pair -> closeQuietly(pair.a, pair.b) }
        }
        val leftover = inbox.with {
            val list = pending.toList()
            pending.clear()
            running = false
            this.selector = null
            list
        }
        for (h in leftover) {
            closeQuietly(h.a, h.b)
        }
    }

    private fun closeQuietly(a: SocketChannel, b: SocketChannel) {
        runCatching { a.close() }
        runCatching { b.close() }
    }

    companion object {
        private const val BUFFER = 32768
        private val EMPTY = ByteArray(0)
    }
}
