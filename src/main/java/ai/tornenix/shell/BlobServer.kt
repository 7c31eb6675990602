package ai.tornenix.shell

import java.io.File

/** Blob HTTP endpoint. */
public interface BlobServer {
  /**
   * Starts the endpoint, serving the files [blob] resolves from names.
   * Returns the endpoint's address.
   */
  public fun start(blob: (String) -> File?): String
}
