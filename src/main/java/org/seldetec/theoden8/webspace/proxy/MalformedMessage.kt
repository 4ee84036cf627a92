package org.seldetec.theoden8.webspace.proxy

import java.io.IOException

/** A message that does not follow its framing, naming what was wrong. */
internal class MalformedMessage(why: String) : IOException(why)
