/*
 * Exception carrying a device job error code alongside its message.
 */
package ai.tornenix.shell

import tornenix.protocol.DeviceJobEventErrorCode

class JobFailure(
    val code: DeviceJobEventErrorCode,
    message: String,
) : Exception(message)
