package ai.tornenix.shell

import java.io.IOException

/// The store has no room left for a write.
class StorageFull(message: String) : IOException(message)
