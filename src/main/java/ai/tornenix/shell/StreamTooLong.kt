package ai.tornenix.shell

import java.io.IOException

/// A bounded stream read went past its limit.
class StreamTooLong(message: String, val overDeclared: Boolean) : IOException(message)
