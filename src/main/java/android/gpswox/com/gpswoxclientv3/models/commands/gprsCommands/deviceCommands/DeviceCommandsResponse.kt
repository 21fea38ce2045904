package android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.deviceCommands

/** One command a device accepts; type is sent back to fire it (e.g. engineStop, engineResume). */
data class DeviceCommandsResponse(val title: String? = null, val type: String? = null)
