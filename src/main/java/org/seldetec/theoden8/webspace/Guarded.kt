/*
 * Wraps a value so that every access runs under one private lock, one thread at a time.
 */
package org.seldetec.theoden8.webspace

/** A value that is reached only under its lock. */
class Guarded<T>(private val value: T) {
    private val lock = Any()

    /** Runs [block] on the value under the lock and returns its result. */
    fun <R> with(block: T.() -> R): R = synchronized(lock) { value.block() }
}
