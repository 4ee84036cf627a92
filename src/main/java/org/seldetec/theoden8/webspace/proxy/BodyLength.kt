package org.seldetec.theoden8.webspace.proxy

/**
 * How a message's body is framed.
 */
internal sealed class BodyLength {
    /** No body. */
    object None : BodyLength()

    /** Exactly this many bytes. */
    data class Fixed(val bytes: Long) : BodyLength()

    /** Chunked framing, terminated by a zero-size chunk. */
    object Chunked : BodyLength()

    /** Length unknown: the body runs until the peer closes the connection. Response only. */
    object UntilClose : BodyLength()
}
