/*
 * Holds captured image bytes with pixel width, height and content type.
 */
package ai.tornenix.shell

public class Captured(
  public val bytes: ByteArray,
  public val width: Int,
  public val height: Int,
  public val contentType: String,
)
